package kd.scmc.pm.enums;

/**
 * Direction in which a material's inventory quantity and aux quantity follow each other.
 */
public enum UnitConvertDirEnum {

    // inventory unit drives the aux unit
    UINV_U2ND("A"),
    // aux unit drives the inventory unit
    U2ND_UINV("B"),
    // both ways
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

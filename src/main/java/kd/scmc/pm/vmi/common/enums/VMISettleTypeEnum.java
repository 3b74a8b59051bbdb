package kd.scmc.pm.vmi.common.enums;

/**
 * How a VMI settlement was started.
 */
public enum VMISettleTypeEnum {

    // by the user on the manual settlement form
    MANUAL("A"),
    // after a transfer bill is audited
    AUDIT("B");

    private final String value;

    VMISettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static VMISettleTypeEnum getByValue(String value) {
        for (VMISettleTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}

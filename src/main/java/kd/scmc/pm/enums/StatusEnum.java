/*
 * Bill status codes; only the audited status "C" is defined.
 */
package kd.scmc.pm.enums;

/**
 * Bill status.
 */
public enum StatusEnum {

    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

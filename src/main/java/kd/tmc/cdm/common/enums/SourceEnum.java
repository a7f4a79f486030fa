/*
 * One draft source constant; getValue returns its stored string.
 */
package kd.tmc.cdm.common.enums;

/**
 * Source of a draft (source).
 */
public enum SourceEnum {

    HANDREGISTER("handregister");

    private final String value;

    SourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

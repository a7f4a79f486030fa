package kd.tmc.cdm.common.enums;

/**
 * Unit of a draft type's validity time (draftbilltype.unit, defaultunit).
 */
public enum BillTypeUnitEnum {

    /**
     * getValue returns the lower-case text stored in unit and defaultunit.
     */
    MONTH("month"),
    DAY("day");

    private final String value;

    BillTypeUnitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

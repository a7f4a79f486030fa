package kd.tmc.cdm.common.enums;

/**
 * Bill status (billstatus): audited "C", paid "D".
 */
public enum BillStatusEnum {

    /**
     * Codes are single letters; tests also use "A" and "B", which have no constant.
     */
    AUDIT("C"),
    PAY("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

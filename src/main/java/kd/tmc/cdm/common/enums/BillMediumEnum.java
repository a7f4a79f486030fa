package kd.tmc.cdm.common.enums;

/**
 * Draft medium (draftbilltype.billmedium): paper is "1", electronic "2".
 */
public enum BillMediumEnum {

    /**
     * Only the electronic value has a constant; paper "1" is not declared here.
     */
    ELECTRIC("2");

    private final String value;

    BillMediumEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

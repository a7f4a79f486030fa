/*
 * Draft status constants, each holding the string stored in draftbillstatus, which getValue
 * returns.
 */
package kd.tmc.cdm.common.enums;

/**
 * Status of a draft (draftbillstatus).
 */
public enum DraftBillStatusEnum {

    REGISTERED("registered"),
    ENDORSED("endorsed"),
    DISCOUNTED("discounted"),
    PLEDGED("pledged");

    private final String value;

    DraftBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Electronic draft statuses; getValue returns each constant's stored string, which is its name in
 * lower case.
 */
package kd.tmc.cdm.common.enums;

/**
 * Status of an electronic draft (ticketstatus, eledraftstatus).
 */
public enum EleDraftBillStatusEnum {

    ACCEPTANCE("acceptance"),
    INVOICE("invoice"),
    INVOICESIGNED("invoicesigned");

    private final String value;

    EleDraftBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.tmc.cdm.common.enums;

/**
 * Transmission status of a draft or trade bill (draftbilltranstatus, transtatus).
 */
public enum DraftTranStatusEnum {

    SUCCESS("success"),
    FAILING("failing"),
    /**
     * getValue gives the exact stored text, so "handleing" and "porsuccess" must match saved rows
     * character for character.
     */
    HANDLEING("handleing"),
    PORSUCCESS("porsuccess");

    private final String value;

    DraftTranStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

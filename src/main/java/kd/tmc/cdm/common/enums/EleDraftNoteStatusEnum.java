package kd.tmc.cdm.common.enums;

/**
 * Note status of an electronic draft (notestatus, eledraftstatusnew): the CS codes themselves.
 */
public enum EleDraftNoteStatusEnum {

    /**
     * Each value equals the constant name, so name() and getValue agree here.
     */
    CS01("CS01"),
    CS02("CS02"),
    CS03("CS03");

    private final String value;

    EleDraftNoteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

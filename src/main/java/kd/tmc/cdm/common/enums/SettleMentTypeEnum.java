package kd.tmc.cdm.common.enums;

/**
 * Settlement type of a draft type (settlementtype): bank "6", business "5", check "1", promissory "2".
 */
public enum SettleMentTypeEnum {

    /**
     * Codes are digit strings, not numbers; compare as text, e.g. "6" for bank as passed to
     * checkDate.
     */
    BANK("6"),
    BUSINESS("5"),
    CHECK("1"),
    PROMISSORY("2");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.tmc.cdm.common.enums;

/**
 * Allocation rule of a transfer bill (dispatchrule): direct or indirect.
 */
public enum DispatchRuleEnum {

    /**
     * Each value is the stored text, equal to the lower-case constant name.
     */
    DIRECT("direct"),
    INDIRECT("indirect");

    private final String value;

    DispatchRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

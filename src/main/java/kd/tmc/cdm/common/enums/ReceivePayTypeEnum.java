package kd.tmc.cdm.common.enums;

/**
 * Receivable or payable draft (rptype): "receivebill" or "paybill".
 */
public enum ReceivePayTypeEnum {

    /**
     * Only paybill has a constant; receivable drafts carry the raw "receivebill".
     */
    PAYBILL("paybill");

    private final String value;

    ReceivePayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

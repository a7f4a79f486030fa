package kd.tmc.cdm.common.constant;

/**
 * Business constants of the draft module: the payable bill's billtype values per settlement
 * type and medium.
 */
public class CdmBizConstant {

    /**
     * Values are the stored billtype text; the _ELECT variants exist only for bank and business,
     * while check and promissory have one value each.
     */
    public static final String PAYABLEBILL_BANK = "payablebill_bank";
    public static final String PAYABLEBILL_BANK_ELECT = "payablebill_bank_elect";
    public static final String PAYABLEBILL_BUSINESS = "payablebill_business";
    public static final String PAYABLEBILL_BUSINESS_ELECT = "payablebill_business_elect";
    public static final String PAYABLEBILL_CHECK = "payablebill_check";
    public static final String PAYABLEBILL_PROMISSORY = "payablebill_promissory";
}

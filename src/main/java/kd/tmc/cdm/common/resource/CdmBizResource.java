/*
 * Supplies the user-facing texts for validation errors and prompts in the cdm bill module. Most
 * getters ask ResManager.loadKDString for one message, using a fixed key in the tmc-cdm-common
 * resource group and passing the Chinese text alongside it. The class holds no fields, so any
 * instance returns the same results and the methods can be called in any order. Most messages are
 * returned unformatted: those carrying %s or %1$s/%2$s placeholders must be filled in by the
 * caller with String.format, while getZeroAmount formats its own row number.
 * getOccupyMessageTipBySourceType is the only method that chooses between other getters, picking
 * an occupancy message by the type of document holding the bill.
 */
package kd.tmc.cdm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 票据通用国际化资源类
 */
public class CdmBizResource {

    /**
     * Message: the bill's due date may not exceed its validity period. The lookup is identified by
     * the key CdmBizResource_0 and the group name, not by the method name. Renaming the method
     * leaves the lookup unchanged, but editing the key points it at a different entry.
     */
    public String getRbDraftBillExpiredateCheck() {
        return ResManager.loadKDString("票据到期日期不允许超过有效期。", "CdmBizResource_0", "tmc-cdm-common");
    }

    /**
     * Message: the due date may not be earlier than the issue date. It pairs with the previous
     * check as the lower bound, while that check is the upper bound.
     */
    public String getRbDraftBillExpiredateCheck2() {
        return ResManager.loadKDString("票据到期日期不允许小于出票日期。", "CdmBizResource_1", "tmc-cdm-common");
    }

    /**
     * Advice text rather than a blocking rule. It marks a second-hand bill and asks the user to
     * register the endorsement copy, and it has no placeholder to fill.
     */
    public String getRbSecondbillCheck() {
        return ResManager.loadKDString("二手票，请及时登记背书联", "CdmBizResource_2", "tmc-cdm-common");
    }

    public String getRbAcceptnoCheck() {
        return ResManager.loadKDString("承兑协议号不允许为空。", "CdmBizResource_3", "tmc-cdm-common");
    }

    public String getRbDraweRaccountCheck() {
        return ResManager.loadKDString("出票人账号不允许为空。", "CdmBizResource_4", "tmc-cdm-common");
    }

    public String getRbDrawerBanktextCheck() {
        return ResManager.loadKDString("出票人开户银行不允许为空。", "CdmBizResource_5", "tmc-cdm-common");
    }

    public String getRbReceiverAccountCheck() {
        return ResManager.loadKDString("收款人账号不允许为空。", "CdmBizResource_6", "tmc-cdm-common");
    }

    public String getRbSourceCheck() {
        // Has one %s for the source-system name and ends as a yes/no question, so it fits a
        // confirmation prompt rather than an error. The caller fills the name with String.format
        // before showing it.
        return ResManager.loadKDString("来源系统是%s，只能进行作废操作，是否继续？", "CdmBizResource_7", "tmc-cdm-common");
    }

    public String getRbTradeCompanyCheck() {
        // Key CdmBizResource_8 is followed below by _8_2 and _8_1. Sub-numbered keys keep
        // identifiers unique between existing numbers. A new message needs a key not used
        // elsewhere in this class, because two methods sharing a key would resolve to the same
        // entry.
        return ResManager.loadKDString("存在不同的资金组织的应收票据不允许进行业务批量处理。", "CdmBizResource_8", "tmc-cdm-common");
    }

    public String getRbTradeStausCheck() {
        return ResManager.loadKDString("只有已审核的票据才能进行业务处理。", "CdmBizResource_8_2", "tmc-cdm-common");
    }

    public String getBillTypeCheck() {
        return ResManager.loadKDString("支票或本票不支持买方付息。", "CdmBizResource_8_1", "tmc-cdm-common");
    }

    public String getRbTradeCurrencyCheck() {
        // Like the company and status checks around it, this text rejects a batch whose selected
        // receivable bills differ in one attribute, here the currency.
        return ResManager.loadKDString("存在不同的币种的应收票据不允许进行业务转让批量处理。", "CdmBizResource_9", "tmc-cdm-common");
    }

    public String getRbTradeDraftbillStatusCheck() {
        return ResManager.loadKDString("存在不同的票据状态的应收票据不允许进行业务转让批量处理。", "CdmBizResource_10", "tmc-cdm-common");
    }

    public String getRbTradeDelivernameCheck() {
        return ResManager.loadKDString("存在不同的交票人不允许进行票据退票批量处理。", "CdmBizResource_11", "tmc-cdm-common");
    }

    public String getRbTradeOccupyCheck() {
        // Generic occupancy text with one %s for the bill. getOccupyMessageTipBySourceType returns
        // it when the source type is neither a payment schedule nor a pay bill.
        return ResManager.loadKDString("票据“%s”被业务处理单引用，请重新选择。", "CdmBizResource_12", "tmc-cdm-common");
    }

    public String getRbTradeOccupyByPayBill() {
        // Returned by getOccupyMessageTipBySourceType for "cas_paybill". Like its siblings it
        // keeps one %s for the bill identifier.
        return ResManager.loadKDString("票据“%s”被付款单引用，请重新选择。", "CdmBizResource_62", "tmc-cdm-common");
    }

    public String getRbTradeOccupyByPaySchedule() {
        return ResManager.loadKDString("票据“%s”被付款排程单引用，请重新选择。", "CdmBizResource_61", "tmc-cdm-common");
    }

    public String getRbTradeUnauditCheck() {
        return ResManager.loadKDString("票据“%s”被业务处理单引用，不允许反审核。", "CdmBizResource_13", "tmc-cdm-common");
    }

    public String getRbTradeCollocatedCheck() {
        // One %s for the bill. The text lists the only operations allowed on a bill held in
        // custody: endorsement and custody retrieval.
        return ResManager.loadKDString("已托管的票据“%s”只能进行票据背书、托管取回。", "CdmBizResource_14", "tmc-cdm-common");
    }

    public String getRbTradePledgedCheck() {
        return ResManager.loadKDString("已质押的票据“%s”只能进行质押解除。", "CdmBizResource_15", "tmc-cdm-common");
    }

    public String getRbTradeReleaseCheck() {
        return ResManager.loadKDString("已登记票据不允许进行托管取回和质押解除。", "CdmBizResource_16", "tmc-cdm-common");
    }

    public String getRbTradeTranserCheck() {
        // This and the following texts each name the single bill status that one operation
        // requires. Registered is required for endorsement, discount, collection, pledge and
        // custody; pledged for pledge release; in custody for retrieval; endorsed for refund or
        // buyer-paid interest.
        return ResManager.loadKDString("只有已登记状态票据才能操作背书转让", "CdmBizResource_118", "tmc-cdm-common");
    }

    public String getDiscountTradeTranserCheck() {
        return ResManager.loadKDString("只有已登记状态票据才能操作票据贴现", "CdmBizResource_153", "tmc-cdm-common");
    }

    public String getCollectTradeTranserCheck() {
        return ResManager.loadKDString("只有已登记状态票据才能操作票据托收", "CdmBizResource_154", "tmc-cdm-common");
    }

    public String getPledgeTradeTranserCheck() {
        return ResManager.loadKDString("只有已登记状态票据才能操作票据质押", "CdmBizResource_155", "tmc-cdm-common");
    }

    public String getRlspledgeTradeTranserCheck() {
        return ResManager.loadKDString("只有已质押状态票据才能操作质押解除", "CdmBizResource_156", "tmc-cdm-common");
    }

    public String getMandatorTradeTranserCheck() {
        return ResManager.loadKDString("只有已登记状态票据才能操作票据托管", "CdmBizResource_157", "tmc-cdm-common");
    }

    public String getRetrieveTradeTranserCheck() {
        return ResManager.loadKDString("只有已托管状态票据才能操作托管取回", "CdmBizResource_158", "tmc-cdm-common");
    }

    public String getRefundTradeTranserCheck() {
        return ResManager.loadKDString("只有已背书状态票据才能操作票据退票或买方付息", "CdmBizResource_159", "tmc-cdm-common");
    }

    /**
     * Carries the same Chinese text as getIsDoWhat but under a different key (17 versus 90), so
     * the two can be translated separately. Callers should pick the getter whose key they mean.
     */
    public String getRbTradeProcessCheck() {
        return ResManager.loadKDString("票据“%s”不允许进行该业务处理。", "CdmBizResource_17", "tmc-cdm-common");
    }
    public String getAviableAmountCheck(){
        // The %s sits inside square brackets instead of the quotation marks used elsewhere. Pass
        // the bill identifier without its own brackets.
        return ResManager.loadKDString("票据[%s]可用金额不足，不能进行业务", "CdmBizResource_17_1", "tmc-cdm-common");
    }
    public String getTipDrafttypeShort() {
        return ResManager.loadKDString("选择票据前，请先选择票据类型。", "CdmBizResource_18", "tmc-cdm-common");
    }

    public String getTipBiztypeShort() {
        return ResManager.loadKDString("选择票据前，请先选择申请业务。", "CdmBizResource_19", "tmc-cdm-common");
    }
    public String getTipCompanyShort() {
        return ResManager.loadKDString("选择票据前，请先选择资金组织。", "CdmBizResource_98", "tmc-cdm-common");
    }
    public String getTipCompany() {
        return ResManager.loadKDString("选择票据前，请先选择申请组织。", "CdmBizResource_134", "tmc-cdm-common");
    }
    public String getTipSelectInquiryShort() {
        return ResManager.loadKDString("请添加询价信息。", "CdmBizResource_135", "tmc-cdm-common");
    }
    public String getTipMustSelectInquiryShort() {
        // Text is nearly identical to getTbDiscountBodyChecknull but uses key CdmBizResource_164,
        // so each can be localized on its own.
        return ResManager.loadKDString("请在询价信息内选择一个报价选择。", "CdmBizResource_164", "tmc-cdm-common");
    }
    public String getTipSelectDraftBillShort() {
        return ResManager.loadKDString("请先选择票据。", "CdmBizResource_136", "tmc-cdm-common");
    }
    public String getTipPayerShort() {
        return ResManager.loadKDString("请先选择被背书人。", "CdmBizResource_20", "tmc-cdm-common");
    }
    public String getTipPledgeShort() {
        return ResManager.loadKDString("请先选择质权人。", "CdmBizResource_100", "tmc-cdm-common");
    }
    public String getTipAgreePayShort() {
        return ResManager.loadKDString("请先选择付息人。", "CdmBizResource_100_1", "tmc-cdm-common");
    }
    public String getTipReceiverShort() {
        return ResManager.loadKDString("请先选择收款人全称。", "CdmBizResource_21", "tmc-cdm-common");
    }
    public String getTipDeliverShort() {
        return ResManager.loadKDString("请先选择交票人全称。", "CdmBizResource_22", "tmc-cdm-common");
    }
    public String getTipExistSourceBill() {
       return ResManager.loadKDString("存在上游单据，不允许删除。", "CdmBizResource_54", "tmc-cdm-common");
    }
    public String getTipOccupyDraft() {
        // Two positional placeholders: %1$s is the bill and %2$s the business document referencing
        // it. Positional form lets a translation reorder them. Example: String.format(text,
        // "P001", "BIZ-01") yields "“P001”被业务处理单“BIZ-01”引用，请重新选择。".
        return ResManager.loadKDString("“%1$s”被业务处理单“%2$s”引用，请重新选择。", "CdmBizResource_23", "tmc-cdm-common");
    }
    public String getDraftReferBypaybill(){
        return ResManager.loadKDString("票据被付款单引用，不能进行操作。", "CdmBizResource_24", "tmc-cdm-common");
    }

    public String getTipCurrencyDiff() {
        // Selection check: the chosen bills must share one currency. The companion texts below
        // apply the same rule to the funding organization and the bill deliverer.
        return ResManager.loadKDString("所选票据币种不一致，请重新选择。", "CdmBizResource_25", "tmc-cdm-common");

    }

    public String getTipCompanyDiff() {
        return ResManager.loadKDString("所选票据资金组织不一致，请重新选择。", "CdmBizResource_26", "tmc-cdm-common");
    }

    public String getTipExistTargetbill() {
        // Blocks unaudit while valid downstream documents exist. getCancelTipExistTargetBill has
        // the same condition for cancel-complete, with key 89 instead of 27.
        return ResManager.loadKDString("存在有效的下游单据，不允许反审核。", "CdmBizResource_27", "tmc-cdm-common");
    }

    public String getCancelTipExistTargetBill() {
        return ResManager.loadKDString("存在有效的下游单据，不允许取消完成。", "CdmBizResource_89", "tmc-cdm-common");
    }

    public String getTipExistSourcebill() {
        return ResManager.loadKDString("存在上游单据，不允许反审核。", "CdmBizResource_28", "tmc-cdm-common");
    }

    public String getTipBizdateLgExpiredate() {
        return ResManager.loadKDString("业务日期不能大于票据到期日期。", "CdmBizResource_29", "tmc-cdm-common");
    }

    public String getTipBizDeliverDiff() {
        return ResManager.loadKDString("所选票据交票人不一致，请重新选择。", "CdmBizResource_30", "tmc-cdm-common");
    }

    public String getPbAmountChecknull() {
        return ResManager.loadKDString("请填写实际授信占用金额。", "CdmBizResource_31", "tmc-cdm-common");
    }

    public String getCreditAmountChecknull() {
        return ResManager.loadKDString("请填写已选票据实际占用授信额度。", "CdmBizResource_31_1", "tmc-cdm-common");
    }

    public String getTbAmountChecknull() {
        return ResManager.loadKDString("请填写合计金额。", "CdmBizResource_32_1", "tmc-cdm-common");
    }

    public String getPbDraftbillexpiredateChecknull() {
        return ResManager.loadKDString("请填写票据到期日。", "CdmBizResource_32", "tmc-cdm-common");
    }

    public String getTbRecBodyChecknull() {
        return ResManager.loadKDString("请填写受理机构。", "CdmBizResource_32_2", "tmc-cdm-common");
    }
    public String getTbDiscountBodyChecknull() {
        // Almost the same wording as getTipMustSelectInquiryShort, with an extra "先" (first),
        // under key CdmBizResource_32_3.
        return ResManager.loadKDString("请先在询价信息内选择一个报价选择。", "CdmBizResource_32_3", "tmc-cdm-common");
    }

    public String getPbDraweraccountChecknull() {
        return ResManager.loadKDString("请填写出票人账号。", "CdmBizResource_33", "tmc-cdm-common");
    }

    public String getPbCurrencyChecknull() {
        return ResManager.loadKDString("请填写币种。", "CdmBizResource_34", "tmc-cdm-common");
    }
    public String getPbDraftChecknull() {
        return ResManager.loadKDString("请选择贴现的票据。", "CdmBizResource_32_4", "tmc-cdm-common");
    }
    public String getTipNewBizHappen() {
        return ResManager.loadKDString("票据已发生新业务，不允许反审核。", "CdmBizResource_35", "tmc-cdm-common");
    }
    public String getPbBillnof7Check() {
        // One %s for the cheque number already in use. The caller supplies the number via
        // String.format.
        return ResManager.loadKDString("支票号码“%s”已使用，请重新选择。", "CdmBizResource_36", "tmc-cdm-common");
    }

    public String getTitlePromissory() {
        // A bare noun without sentence punctuation, suited to a title or label rather than an
        // error line.
        return ResManager.loadKDString("支票", "CdmBizResource_37", "tmc-cdm-common");
    }
    public String getTipSumbtiCheck() {
        // Two positional placeholders: %1$s is the cheque number and %2$s its current status text,
        // in that order.
        return ResManager.loadKDString("支票号码“%1$s”的状态为%2$s，请重新选择。", "CdmBizResource_38", "tmc-cdm-common");
    }
    public String getTipAccountCheck() {
        return ResManager.loadKDString("请先选择出票人账号。", "CdmBizResource_39", "tmc-cdm-common");
    }

    public String getTipCurrCheck() {
        return ResManager.loadKDString("请先选择币种。", "CdmBizResource_40", "tmc-cdm-common");
    }

    public String getTipInvalidCheck() {
        // Void accepts only one document at a time. getTipInvalidStatus adds that only documents
        // in the temporary-save status can be voided.
        return ResManager.loadKDString("作废仅支持对单张单据处理，请修改选择范围。", "CdmBizResource_41", "tmc-cdm-common");
    }

    public String getTipDeleteCheck() {
        return ResManager.loadKDString("票据类型已被引用，不能删除。", "CdmBizResource_42", "tmc-cdm-common");
    }

    public String getTipInvalidCom() {
        return ResManager.loadKDString("作废将影响对应付款单的状态，确认是否继续？", "CdmBizResource_43", "tmc-cdm-common");
    }
    public String getTipInvalidStatus() {
        return ResManager.loadKDString("仅支持对暂存状态的单据进行作废处理，所选单据的单据状态不支持作废操作。", "CdmBizResource_44", "tmc-cdm-common");
    }
    public String getTipInvalidNorow() {
        return ResManager.loadKDString("请选择要执行的数据。", "CdmBizResource_45", "tmc-cdm-common");
    }
    public String getTipInvalidSuccess() {
        return ResManager.loadKDString("作废成功。", "CdmBizResource_46", "tmc-cdm-common");
    }

    public String getTipPayDraft() {
        return ResManager.loadKDString("付款单已进行开票登记，请勿重复开票。", "CdmBizResource_47", "tmc-cdm-common");
    }
    public String getTipRecDrafts() {
        return ResManager.loadKDString("收款单已进行收票登记，请勿重复收票。", "CdmBizResource_48", "tmc-cdm-common");
    }
    public String getTipCsNull() {
        // A setup instruction, not a per-record check. It points the user to maintain customer and
        // supplier master data under the system service cloud base data.
        return ResManager.loadKDString("请在系统服务云-基础资料-主数据内维护客商信息。", "CdmBizResource_49", "tmc-cdm-common");
    }

    public String getRbTradeDraftbillTypeCheck() {
        return ResManager.loadKDString("选中应收票据的“票据类型”不一致，不允许进行“业务转让”批量处理。", "CdmBizResource_50", "tmc-cdm-common");
    }

    public String getRbTradeAccepternameCheck() {
        return ResManager.loadKDString("存在不同的承兑人全称不允许进行商业承兑汇票贴现批量处理。", "CdmBizResource_51", "tmc-cdm-common");
    }

    public String getTipRecbodyDiff() {
        return ResManager.loadKDString("所选票据承兑人全称不一致，请重新选择。", "CdmBizResource_52", "tmc-cdm-common");
    }

    public String getPBTradeRemitCheck() {
        return ResManager.loadKDString("票据状态为已解付，请勿重复操作。", "CdmBizResource_53", "tmc-cdm-common");
    }

    public String getPBTradePayInterestCheck(){
        // Rejects a second buyer-paid-interest action on a bill already flagged for it.
        // getPayInterestWrong states the same rule under key 150.
        return ResManager.loadKDString("“买方付息”标识为“是”的票据不能再进行“买方付息”操作。", "CdmBizResource_53_1", "tmc-cdm-common");
    }

    public String getPBTradeDraftBillStatusRemitCheck(){
        return ResManager.loadKDString("已登记状态的票据才允许解付。", "CdmBizResource_117", "tmc-cdm-common");
    }

    public String getPITradeDraftBillStatusRemitCheck(){
        return ResManager.loadKDString("只有成功交易的已登记应付票据，才能进行买方付息操作。", "CdmBizResource_117_1", "tmc-cdm-common");
    }

    public String getRecTradeDraftBillStatusRemitCheck(){
        return ResManager.loadKDString("只有已背书且交易成功的应收票据才能操作买方付息", "CdmBizResource_117_2", "tmc-cdm-common");
    }

    public String getTipPayerShortEd() {
        return ResManager.loadKDString("请填写被背书人。", "CdmBizResource_55", "tmc-cdm-common");
    }

    public String getTipDeleteClaim() {
        return ResManager.loadKDString("已经发起通知认领，不能进行删除操作，如需操作请先取消通知认领。", "CdmBizResource_56", "tmc-cdm-common");
    }

    public String getTipUnAuditClaim() {
        return ResManager.loadKDString("已经发起通知认领，不能进行反审核操作，如需操作请先取消通知认领。", "CdmBizResource_57", "tmc-cdm-common");
    }

    public String getAmount() {
        return ResManager.loadKDString("票面金额不能大于最大开票金额。", "CdmBizResource_58", "tmc-cdm-common");
    }

    public String getIssuePromiseDateCheck(){
        // The guarantee date for the issuing guarantor must fall between the issue date and the
        // due date. getAcceptPromiseDateCheck states the same range for the accepting guarantor.
        return ResManager.loadKDString("出票保证人类型的保证日期不能早于出票日期，不能晚于票据到期日。", "CdmBizResource_59", "tmc-cdm-common");
    }

    public String getAcceptPromiseDateCheck(){
        return ResManager.loadKDString("承兑保证人类型的保证日期不能早于出票日期，不能晚于票据到期日。", "CdmBizResource_151", "tmc-cdm-common");
    }

    public String getIssueGradeExpireDateCheck(){
        return ResManager.loadKDString("出票人评级机构的评级到期日期不能早于出票日期。", "CdmBizResource_60", "tmc-cdm-common");
    }
    public String geAccDateCheck(){
        return ResManager.loadKDString("承兑日期不能早于出票日期。", "CdmBizResource_60_1", "tmc-cdm-common");
    }

    public String geDraftExpirDateCheck(){
        return ResManager.loadKDString("票据到期日不能早于承兑日期。", "CdmBizResource_60_2", "tmc-cdm-common");
    }

    public String geApplyAccDateCheck(){
        // One %s for the row of the invoicing-application detail entry that failed. The caller
        // decides whether that row number starts at 0 or 1.
        return ResManager.loadKDString("开票申请明细分录第“%s”行：承兑日期不能早于出票日期。", "CdmBizResource_60_3", "tmc-cdm-common");
    }

    public String geApplyDraftExpirDateCheck(){
        return ResManager.loadKDString("开票申请明细分录第“%s”行：票据到期日不能早于承兑日期。", "CdmBizResource_60_4", "tmc-cdm-common");
    }
    public String getPromiseGradeExpireDateCheck(){
        return ResManager.loadKDString("承兑人评级机构的评级到期日期不能早于出票日期。", "CdmBizResource_152", "tmc-cdm-common");
    }
    /**
     * Chooses the occupancy text by which kind of document holds the bill. Example:
     * "psd_schedulebill" gives the payment-schedule text, "cas_paybill" gives the pay-bill text,
     * and any other value gives the generic business-processing text. All three results still
     * contain one %s to fill.
     */
    public String getOccupyMessageTipBySourceType(String sourceType) {
        // equals is called on the literal, so a null sourceType does not throw and simply falls
        // through to the generic message.
        if ("psd_schedulebill".equals(sourceType)) {
            return this.getRbTradeOccupyByPaySchedule();
        }

        if ("cas_paybill".equals(sourceType))
            return this.getRbTradeOccupyByPayBill();

        // The fallback covers null, empty and every unlisted source type.
        return this.getRbTradeOccupyCheck();
    }

    public String getBillLockCheck() {
        // Here the %s follows "票据" directly, without quotes, and the text uses an ASCII comma. The
        // caller inserts the bill number.
        return ResManager.loadKDString("票据%s已被出纳收款单关联,不允许反审核。", "CdmBizResource_63_1", "tmc-cdm-common");
    }

    public String getBillPoolCheck() {
        return ResManager.loadKDString("已入池票据不允许反审核。", "CdmBizResource_63", "tmc-cdm-common");
    }
    public String getSplitBillCheck() {
        return ResManager.loadKDString("该票据属于拆分后的票据，不能反审核。", "CdmBizResource_112", "tmc-cdm-common");
    }
    public String getExistJoinCheck() {
        return ResManager.loadKDString("该票据存在入池申请记录，不能删除。", "CdmBizResource_64", "tmc-cdm-common");
    }
    public String getInPoolCheck() {
        return ResManager.loadKDString("池内票据不允许业务处理。", "CdmBizResource_65","tmc-cdm-common");
    }

    public String getInPoolChangeBankAccountCheck() {
        return ResManager.loadKDString("入池票据不修改银行账户数据。", "CdmBizResource_66","tmc-cdm-common");
    }

    public String getBankAccountCheck() {
        return ResManager.loadKDString("票据介质为电票时，银行账户为必填项。", "CdmBizResource_67","tmc-cdm-common");
    }

    public String getAccepterFinOrgCheck() {
        return ResManager.loadKDString("承兑人全称必须和出票人账号开户行相同。", "CdmBizResource_68","tmc-cdm-common");
    }
    public String getExistTargetBill() {
        return ResManager.loadKDString("该业务处理结果存在下游单据，不能反审核。", "CdmBizResource_69","tmc-cdm-common");
    }

    public String getPayableBillSaveCheck() {
        return ResManager.loadKDString("收款人是公司或内部客商时，只能从银行账号信息内选出收款人账号。", "CdmBizResource_70","tmc-cdm-common");
    }

    public String getTraDraftAllocationCheck() {
        return ResManager.loadKDString("票据调度产生的背书交易不能反审核。", "CdmBizResource_71","tmc-cdm-common");
    }

    public String getRecDraftAllocationCheck() {
        return ResManager.loadKDString("票据调度产生的收票登记不能反审核。", "CdmBizResource_72","tmc-cdm-common");
    }

    public String getLockAmountCheck() {
        // Blocks unaudit while the locked amount is above 0. The next method, under key 175_1,
        // blocks further business on the same condition.
        return ResManager.loadKDString("票据锁定金额大于0，不能反审核。", "CdmBizResource_175","tmc-cdm-common");
    }

    public String getLockAmountTradeCheck() {
        return ResManager.loadKDString("票据锁定金额大于0，不能进行业务。", "CdmBizResource_175_1","tmc-cdm-common");
    }

    public String getRecDraftClaimCheck() {
        return ResManager.loadKDString("票据调度产生的收票登记不能通知认领。", "CdmBizResource_73","tmc-cdm-common");
    }
    public String getDraftBillNoCheck(){
        return ResManager.loadKDString("不能重复维护票据号码相同的已登记票据。", "CdmBizResource_74","tmc-cdm-common");
    }

    public String getPayableBillTradeCheck() {
        return ResManager.loadKDString("已被付款单关联且未确认付款的应付票据不允许操作票据解付。", "CdmBizResource_75", "tmc-cdm-common");
    }
    public String getDepositAccountNonNull() {
        return ResManager.loadKDString("请选择保证金账户。", "CdmBizResource_79","tmc-cdm-common");
    }
    public String getDepositAmountGreaterThanZero() {
        return ResManager.loadKDString("划扣保证金需大于0。", "CdmBizResource_80","tmc-cdm-common");
    }
    public String getDeductAmountThanZero() {
        return ResManager.loadKDString("请填写抵扣保证金的金额", "CdmBizResource_80_1","tmc-cdm-common");
    }
    public String getDepositAmountGreaterThanAmount() {
        return ResManager.loadKDString("划扣保证金金额不能超过票面金额。", "CdmBizResource_81","tmc-cdm-common");
    }

    public String getEntrySizeGreaterThanOne() {
        // Margin deduction during settlement is allowed for a single bill only. Batch settlement
        // with a deduction is refused with this text.
        return ResManager.loadKDString("划扣保证金情况下的解付不支持多张票据批量操作。", "CdmBizResource_82","tmc-cdm-common");
    }
    public String getBillSettlementValidatorMsg() {
        return ResManager.loadKDString("提交电票且状态为电票处理中，不允许解付票据。", "CdmBizResource_83","tmc-cdm-common");
    }
    public String getEleFlagValidatorMsg() {
        return ResManager.loadKDString("已提交电票且状态为电票处理中，不允许买方付息。", "CdmBizResource_150_1","tmc-cdm-common");
    }
    public String getTradeBillUnAuditMsg() {
        // Two versions of the same rule: this one tells the user to cancel completion first, while
        // getTradeBillUnAuditMsgForPay (key 96) tells them to cancel issuance first.
        return ResManager.loadKDString("票据交易状态不为空，不允许反审核，请先取消完成。", "CdmBizResource_84","tmc-cdm-common");
    }

    public String getTradeBillUnAuditMsgForPay() {
        return ResManager.loadKDString("票据交易状态不为空，不允许反审核, 请先取消出票。", "CdmBizResource_96","tmc-cdm-common");
    }
    public String getReceiveBillUnAuditMsg() {
        return ResManager.loadKDString("“提交电票”为“是”的单据不允许反审核。", "CdmBizResource_85","tmc-cdm-common");
    }
    public String getEleReceiveBillUnAuditMsg() {
        return ResManager.loadKDString("已提交电票且电票处理状态为“电票处理中”，不允许反审核。", "CdmBizResource_94","tmc-cdm-common");
    }
    public String getIssuePromiserMsg() {
        return ResManager.loadKDString("请先选择出票保证人名称。", "CdmBizResource_86","tmc-cdm-common");
    }
    public String getAcceptPromiserMsg() {
        return ResManager.loadKDString("请先选择承兑保证人名称。", "CdmBizResource_87","tmc-cdm-common");
    }
    public String getIsSameBankType() {
        return ResManager.loadKDString("出票人开户银行与承兑人必须同行。", "CdmBizResource_88","tmc-cdm-common");
    }
    public String getIsDoWhat() {
        return ResManager.loadKDString("票据“%s”不允许进行该业务处理。", "CdmBizResource_90","tmc-cdm-common");
    }
    public String getExistsDraftBillNo() {
        return ResManager.loadKDString("出票人开户银行下已经存在相同的票据号码。", "CdmBizResource_91","tmc-cdm-common");
    }
    public String getExistCredit() {
        return ResManager.loadKDString("请维护开票占用的授信额度。", "CdmBizResource_91_1","tmc-cdm-common");
    }
    public String getExistGuarantee() {
        return ResManager.loadKDString("请维护开票使用的担保信息。", "CdmBizResource_91_2","tmc-cdm-common");
    }
    public String getMustInputDraftBillNo() {
        return ResManager.loadKDString("请填写“票据号码”。", "CdmBizResource_92","tmc-cdm-common");
    }
    public String getTipAccepterNameDiff() {
        return ResManager.loadKDString("承兑人全称必须相同。", "CdmBizResource_93","tmc-cdm-common");
    }

    public String getDrawerAcctDiff() {
        return ResManager.loadKDString("出票人账号必须相同。", "CdmBizResource_103","tmc-cdm-common");
    }

    public String getSamePayBill() {
        return ResManager.loadKDString("仅支持关联同一个付款单据的票据退票。", "CdmBizResource_95","tmc-cdm-common");
    }
    public String getNoReFund() {
        return ResManager.loadKDString("该票据不支持票据退票。", "CdmBizResource_97","tmc-cdm-common");
    }

    public String getNobatchReFund() {
        return ResManager.loadKDString("票据不支持批量退票。", "CdmBizResource_97_1","tmc-cdm-common");
    }
    public String getNotMulitSelected() {
        return ResManager.loadKDString("“票面信息修正”不支持多选票据，请选择一条数据。", "CdmBizResource_99","tmc-cdm-common");
    }
    public String getSubAmountWrong() {
        return ResManager.loadKDString("子票包金额必须小于等于母票金额。", "CdmBizResource_107","tmc-cdm-common");
    }

    public String getCasSubAmountWrong() {
        // One %s for the received amount, placed after a space. Example: String.format(text,
        // "1000.00") gives "票面金额(子票包金额)必须等于收款金额 1000.00".
        return ResManager.loadKDString("票面金额(子票包金额)必须等于收款金额 %s", "CdmBizResource_107_1","tmc-cdm-common");
    }

    public String getCasBillAmountWrong() {
        return ResManager.loadKDString("票面金额必须等于收款金额 %s", "CdmBizResource_107_4","tmc-cdm-common");
    }

    public String getSubPayAmountWrong() {
        return ResManager.loadKDString("票面金额(子票包金额)必须等于付款金额 %s。", "CdmBizResource_107_2","tmc-cdm-common");
    }

    public String getApplyAmountWrong() {
        // One %s for the face amount of the invoicing application. Either the face amount or the
        // sub-bill package amount of the payable bill must equal it.
        return ResManager.loadKDString("应付票据的“票面金额”或“子票包金额”必须等于开票申请的票面金额“%s”。", "CdmBizResource_107_5","tmc-cdm-common");
    }

    public String getBIllPayAmountWrong() {
        return ResManager.loadKDString("票面金额必须等于付款金额 %s", "CdmBizResource_107_3","tmc-cdm-common");
    }
    public String getSubStartFlagWrong() {
        return ResManager.loadKDString("请填写子票包开始标识。", "CdmBizResource_108","tmc-cdm-common");
    }

    public String getSubEndFlagWrong() {
        return ResManager.loadKDString("请填写子票包结束标识。", "CdmBizResource_109","tmc-cdm-common");
    }

    public String getSplitNumWrong() {
        return ResManager.loadKDString("“拆分票据业务”只能选择一张票据拆分。", "CdmBizResource_110","tmc-cdm-common");
    }
    public String getCannotSplitWrong() {
        return ResManager.loadKDString("不允许票据拆分。", "CdmBizResource_111","tmc-cdm-common");
    }
    public String getPayableBillTradeSplitValidatorMsg() {
        // Lists every condition for splitting a payable bill: registered status, more than one
        // sub-bill package, and not yet used.
        return ResManager.loadKDString("已登记状态且子票包数量大于1的未使用的应付票据才可被拆分", "CdmBizResource_113","tmc-cdm-common");
    }
    public String getOnlyOneSelectedBillSplitValidatorMsg() {
        return ResManager.loadKDString("只能选中一条记录进行票据拆分", "CdmBizResource_114","tmc-cdm-common");
    }

    public String getOnlyOneSelectedTrackDownValidatorMsg() {
        return ResManager.loadKDString("只能选中一条记录进行联查。", "CdmBizResource_165","tmc-cdm-common");
    }
    public String getSubBillQuantityWrong() {
        return ResManager.loadKDString("子票包数量大于1才允许拆分。", "CdmBizResource_113_1","tmc-cdm-common");
    }
    public String getAmountWrong() {
        // Splitting a receivable bill requires its current amount to equal its available amount.
        // Any difference means part of the bill is tied up.
        return ResManager.loadKDString("应收票据的当前票据金额不等于可用金额，无法做拆分业务，请重新选择。", "CdmBizResource_113_2","tmc-cdm-common");
    }
    public String getDraftBillStatusWrong() {
        return ResManager.loadKDString("票据状态不是已登记。", "CdmBizResource_166","tmc-cdm-common");
    }
    public String getPayInterestWrong() {
        return ResManager.loadKDString("买方付息的票据不能再进行买方付息操作。", "CdmBizResource_150","tmc-cdm-common");
    }
    public String getDraftBillTranStatusWrong() {
        return ResManager.loadKDString("状态为交易成功才允许操作。", "CdmBizResource_115","tmc-cdm-common");
    }
    public String getDraftBillSubAmountWrong() {
        return ResManager.loadKDString("已选票据的子票包金额和拆分票据的子票包金额总和不相等。", "CdmBizResource_116","tmc-cdm-common");
    }

    public String getEqualSplitAmountWrong() {
        return ResManager.loadKDString("已选票据的转让金额和拆分票据的拆分金额不相等。", "CdmBizResource_116_2","tmc-cdm-common");
    }

    public String getEqualSplitEntrySizeWrong() {
        // A split must produce exactly 2 bills. Any other entry count is refused with this text.
        return ResManager.loadKDString("拆分票据数量不为2，请重新拆分。", "CdmBizResource_116_1","tmc-cdm-common");
    }
    public String getMustInputDrawerBankNo() {
        return ResManager.loadKDString("请填写“出票人开户行行号”", "CdmBizResource_140","tmc-cdm-common");
    }
    public String getMustInputReceiverBankNo() {
        return ResManager.loadKDString("请填写“收款人开户行行号”。", "CdmBizResource_141","tmc-cdm-common");
    }
    public String getMustInputAccepterBankNo() {
        return ResManager.loadKDString("请填写“承兑人开户行行号”", "CdmBizResource_142","tmc-cdm-common");
    }
    public String getMustInputAccepterAccount() {
        return ResManager.loadKDString("票据介质为电票时，承兑人账号为必填项。", "CdmBizResource_143","tmc-cdm-common");
    }
    public String getBatchAmount() {
        return ResManager.loadKDString("开票金额不能大于最大开票金额", "CdmBizResource_144","tmc-cdm-common");
    }
    /**
     * The only getter that formats its own text. Example: getZeroAmount(3) returns "第3行分录金额不能为0。".
     * The int is converted by %s, and the row is used exactly as passed.
     */
    public String getZeroAmount(int row) {
        return String.format(ResManager.loadKDString("第%s行分录金额不能为0。", "CdmBizResource_77_2","tmc-cdm-common"),row);
    }
    public String getCurrencyNotEqual(){
        return ResManager.loadKDString("选中空白支票币种与票面币种不一致", "CdmBizResource_161","tmc-cdm-common");
    }

    public String getPayStatausCheck(){
        return ResManager.loadKDString("票据上游付款单是暂存或已提交状态，不能进行操作", "CdmBizResource_161_1","tmc-cdm-common");
    }

    public String getCancelSameDraftBillCheck() {
        // Cancelling an endorsement is refused while a receipt registration with the same bill
        // number exists. The user must remove that registration before cancelling completion.
        return ResManager.loadKDString("取消背书的票据已经维护了重复的收票登记，请先清除与背书票据相同号码的收票登记再取消完成。", "CdmBizResource_176","tmc-cdm-common");
    }


    public String getViewSuretyCheck(){
        // Looking up linked margin records is allowed for a single document only. A multi-row
        // selection gets this text.
        return ResManager.loadKDString("仅支持单张单据联查保证金。", "CdmBizResource_177","tmc-cdm-common");
    }

}

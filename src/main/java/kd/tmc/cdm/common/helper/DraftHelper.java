/*
 * Gathers static helpers for draft bills: reading org-level application parameters, finding the
 * cash payment and receipt bills linked to a draft, keeping the related-cash-bill entries on
 * receivable and payable drafts in step with those cash bills, filling identity, sub-bill and
 * expiry fields, and computing rough discount interest and booked amount. getBillIds is the
 * central lookup. existsEntityBill and isRefund call it, and it falls back in turn through
 * endorsement trade bills, BOTP links, direct pay-bill queries, a draft-log search and
 * isRefundTradeBill. The class keeps no mutable state beyond its logger and code constants.
 * Several helpers only change the DynamicObjects they receive or return and leave saving to the
 * caller, while deleteRation runs a delete and callIfmTransBillPayStatus saves or calls a remote
 * service itself.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.BillTypeUnitEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.bean.TransBillUpdatePaidInfo;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据公共服务类
 */
public class DraftHelper{

    /**
     * Shared by every method for info-level traces of which lookup branch ran and whether its
     * result was empty.
     */
    private final static Log logger = LogFactory.getLog(DraftHelper.class);

    /**
     * These three codes are compared only in the two isNeedContorlApply overloads: a configured
     * code "3" also enables control for codes "6" and "5", but not the other way round.
     */
    private static final String BANKBILLTYPE = "6";//银票
    private static final String BUSINESSBILLTYPE = "5";//商票
    private static final String BILLTYPE = "3";//票据


    /**
     * Returns true only when the argument is a DynamicObject whose settlementtype equals the
     * PROMISSORY value; null or any other object type fails the instanceof test and gives false.
     */
    public static boolean isPromissory(Object draftType) {
        if (draftType instanceof DynamicObject && StringUtils.equals(SettleMentTypeEnum.PROMISSORY.getValue(), ((DynamicObject) draftType).getString("settlementtype"))){
            return true;
        }
        return false;
    }

    /**
     * Removes the BOTP tracker rows that link exactly this source bill id to this target bill id,
     * so a later link lookup no longer sees the pair. The delete runs inside its own requires-new
     * transaction scope, separate from any transaction the caller has open.
     */
    public static void deleteRation(String sBillId,String tBillId) {
        List<SqlParameter> params = new ArrayList<>();
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("delete from T_BOTP_BillTracker where FSBillId= ? and FTBillId= ?");
        // The ids are passed as strings under the JDBC BIGINT type.
        params.add(new SqlParameter(":FSBillId", Types.BIGINT, sBillId));
        params.add(new SqlParameter(":FTBillId", Types.BIGINT, tBillId));
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(DBRoute.basedata, sBuilder.toString(), params.toArray(new SqlParameter[params.size()]));
        }
    }

    /**
     * Reads a boolean-like parameter for the given org and key, with a fixed application argument.
     * A missing value gives false, a Boolean is returned as is, and any other value is true only
     * when it equals the String "true" exactly, so "TRUE" or a non-String object gives false.
     */
    public static boolean getCdmParameterBoolean(long orgId, String key){

        Object value = SystemParamServiceHelper.getAppParameter("0=GV6L3QZ3D+", "08", orgId, key);
        if (value == null) {
            return false;
        }else if (value instanceof Boolean){
            return (Boolean)value;
        }else {
            return "true".equals(value);
        }
    }



    /**
     * 判断票据是否是电子票据
     * @param draftBillType
     * @return
     */
    public static boolean isElectricDraft(DynamicObject draftBillType){
        // Precondition: draftBillType must be non-null, because its billmedium is read directly;
        // the result is true only when that medium equals the ELECTRIC value.
        if (BillMediumEnum.ELECTRIC.getValue().equals(draftBillType.getString("billmedium"))){
            return true;
        }
        return false;
    }

    /*
     *存在此票据收款单返回true
     **/
    public static boolean existsRecBill(Long draftBillId){
        // Matches receipts whose draftbill multi-value field contains this draft, that are in the
        // PAY status and have an empty hotaccount; finding any one such receipt with a non-zero id
        // makes the result true.
        QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", draftBillId);
        filter.and("billstatus", "=",BillStatusEnum.PAY.getValue());
        filter.and("hotaccount", "=", "");
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle("cas_recbill", "id", new QFilter[]{filter});
        if (recBill != null && recBill.getLong("id") != 0){
            return true;
        }
        return false;
    }
    /*
     *查询所有票据收款单返回true
     **/
    public static Map<Long,Boolean> existsRecBillByBatch(Object[] draftBillId){
        // The map only ever holds true values, so a draft with no matching receipt is absent
        // rather than mapped to false and callers must treat a missing key as false. Keys come
        // from every draftbill entry of each matched receipt, so a draft not in the input can
        // appear when it shares a receipt with a requested one.
        Map<Long,Boolean> billIdAndExistMap = new HashMap<>(8);
        QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", draftBillId);
        filter.and("billstatus", "=",BillStatusEnum.PAY.getValue());
        filter.and("hotaccount", "=", "");
        DynamicObject[] objs = BusinessDataServiceHelper.load("cas_recbill", "id,draftbill.fbasedataid.id", new QFilter[]{filter});
        for (DynamicObject recBill : objs){
            DynamicObjectCollection draftbills = recBill.getDynamicObjectCollection("draftbill");
            for (DynamicObject draftbill : draftbills){
                billIdAndExistMap.put(draftbill.getLong("fbasedataid.id"),true);
            }
        }
        return billIdAndExistMap;
    }

    /*
     *查询关联单据
     **/
    public static List<Long> getBillIds(Long draftBillId, boolean isLinkUp, String entityName){
        //是否为最新付款传来，是就优先使用多付款清算关联
        if("cas_paybill".equals(entityName)) {
            // The draft's rptype decides whether its related-cash-bill entries are read from the
            // payable or the receivable entity; the extra rptype filter on each query keeps a
            // draft of the other kind from matching.
            DynamicObjectCollection draftDyColl = QueryServiceHelper.query("cdm_draftbillf7", "id,rptype", new QFilter[]{new QFilter("id", "=", draftBillId)});
            if (EmptyUtil.isNoEmpty(draftDyColl)) {
                DynamicObject draftDy = draftDyColl.get(0);
                String rptype = draftDy.getString("rptype");
                DynamicObjectCollection draftBillArr = new DynamicObjectCollection();
                if ("paybill".equals(rptype)) {
                    draftBillArr = QueryServiceHelper.query("cdm_payablebill", "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,"
                            + "releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,"
                            + "releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_createtime"
                            , new QFilter[]{new QFilter("id", "=", draftBillId), new QFilter("rptype", "=", "paybill")});
                } else {
                    draftBillArr = QueryServiceHelper.query("cdm_receivablebill", "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,"
                            + "releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,"
                            + "releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_createtime"
                            , new QFilter[]{new QFilter("id", "=", draftBillId), new QFilter("rptype", "=", "receivebill")});
                }
                // The query returns one flat row per related entry, so each row is tested on its
                // own; refused entries and entries for other bill types (compared
                // case-insensitively) are dropped. A non-empty result is returned at once, without
                // the de-duplication done at the end of the method.
                if (EmptyUtil.isNoEmpty(draftBillArr) && draftBillArr.size() > 0) {
                    List<Long> casPayBillList = draftBillArr.stream().filter(e -> e.getBoolean("releatedcasbillentrys.rel_isrefuse") == false
                            && "cas_paybill".equalsIgnoreCase(e.getString("releatedcasbillentrys.rel_billtype")))
                            .map(e -> e.getLong("releatedcasbillentrys.rel_billid")).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(casPayBillList)) {
                        return casPayBillList;
                    }
                }
            }
        }
        // Accumulates ids from several sources that may overlap; duplicates are removed at the
        // end, but the early returns above and in the equal-bill branch below skip that step.
        List<Long> paybillIds = new ArrayList<>(0);
        //查询转让背书
        DynamicObject drafttradebill = TmcDataServiceHelper.loadSingle("cdm_drafttradebill", "id",
                new QFilter("entrys.draftbill.id", "=", draftBillId).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                        .and("tradetype", "=", DraftTradeTypeEnum.ENDORSE.getValue()).and("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue()).toArray());
        // Logs true when no endorsement trade bill references the draft directly.
        logger.info("getBillIds -> query drafttradebill is:" + EmptyUtil.isEmpty(drafttradebill));
        // Loaded unconditionally because its isequalbill flag drives the fallback below and its
        // draftbillno and company feed the pay-bill queries further down.
        DynamicObject receivableBill = TmcDataServiceHelper.loadSingle("cdm_receivablebill", "id,draftbillno,company,isequalbill,supperbillid,equaltradebillid"
                , new QFilter("id", "=", draftBillId).toArray());

        // With no direct endorsement, an equal bill looks for the trade bill that produced it:
        // equaltradebillid when it is set, otherwise an endorsement whose entries hold the parent
        // draft from supperbillid. Both lookups keep the same audited, endorse and success
        // conditions as the direct search.
        if (null == drafttradebill) {
            boolean isEqualBill = receivableBill.getBoolean("isequalbill");
            if (isEqualBill) {
                long splitTradeId = receivableBill.getLong("equaltradebillid");
                logger.info("getBillIds -> query splitTradeId is:" + splitTradeId);
                if (EmptyUtil.isNoEmpty(splitTradeId)) {
                    drafttradebill = TmcDataServiceHelper.loadSingle("cdm_drafttradebill", "id",
                            new QFilter("id", "=", splitTradeId).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                                    .and("tradetype", "=", DraftTradeTypeEnum.ENDORSE.getValue()).and("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue()).toArray());
                } else {
                    long supperBillId = receivableBill.getLong("supperbillid");
                    drafttradebill = TmcDataServiceHelper.loadSingle("cdm_drafttradebill", "id",
                            new QFilter("entrys.draftbill.id", "=", supperBillId).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                                    .and("tradetype", "=", DraftTradeTypeEnum.ENDORSE.getValue()).and("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue()).toArray());
                }

                logger.info("getBillIds -> query drafttradebill is:" + EmptyUtil.isEmpty(drafttradebill));
                if (drafttradebill != null) {
                    // For an equal bill the endorsement's BOTP links are used, and when they yield
                    // nothing the split log is searched instead; this branch returns immediately,
                    // so the draft's own links, the pay-bill queries and the refund fallback are
                    // never tried for it.
                    paybillIds.addAll(BotpHelper.getLinkedBillIds(drafttradebill.getLong("id"), isLinkUp, entityName));
                    if (EmptyUtil.isEmpty(paybillIds)) {
                        paybillIds.addAll(foundPayBillByLog(draftBillId));
                    }
                    logger.info("paybillIds is Empty after tradebill:" + EmptyUtil.isEmpty(paybillIds));
                    return paybillIds;
                }
            }
        }


        // Reached with a trade bill only from the direct search, because the equal-bill branch
        // returns whenever it finds one; links of the trade bill and then of the draft itself are
        // both added.
        if(drafttradebill != null) {
            paybillIds.addAll(BotpHelper.getLinkedBillIds(drafttradebill.getLong("id"), isLinkUp, entityName));
            logger.info("paybillIds is Empty after tradebill:" + EmptyUtil.isEmpty(paybillIds));
        }
        paybillIds.addAll(BotpHelper.getLinkedBillIds(draftBillId, isLinkUp, entityName));

        logger.info("paybillIds is Empty after bill:" + EmptyUtil.isEmpty(paybillIds));
        // Pay bills may reference the draft without a BOTP link, so paid bills of the draft's
        // company with a positive actpayamt are queried by draft id first. Only when none match,
        // the query is repeated by draft number, which finds bills that point at another draft
        // record carrying the same number.
        if("cas_paybill".equals(entityName)) {
            String draftbillno = receivableBill.getString("draftbillno");
            DynamicObject company = receivableBill.getDynamicObject("company");
            logger.info("query receivableBill by id, draftBillId=" + draftBillId + ",draftbillno=" + draftbillno);
            DynamicObjectCollection paybillsById = QueryServiceHelper.query("cas_paybill", "id", new QFilter("draftbill.fbasedataid.id", "=", draftBillId)
                    .and("org.id", "=", company.getLong("id"))
                    .and("billstatus", "=", BillStatusEnum.PAY.getValue()).and("actpayamt", ">", 0)
                    .toArray());
            logger.info("query paybills by draftbillId org:" + EmptyUtil.isEmpty(paybillsById));
            if (paybillsById != null && paybillsById.size() > 0) {
                paybillIds.addAll(paybillsById.stream().map(item -> item.getLong("id")).collect(Collectors.toList()));
                logger.info("paybillIds is Empty after cas:" + EmptyUtil.isEmpty(paybillIds));
            }else{
                DynamicObjectCollection paybills = QueryServiceHelper.query("cas_paybill", "id", new QFilter("draftbill.fbasedataid.draftbillno", "=", draftbillno)
                        .and("org.id", "=", company.getLong("id"))
                        .and("billstatus", "=", BillStatusEnum.PAY.getValue()).and("actpayamt", ">", 0)
                        .toArray());
                logger.info("query paybills by draftbillno org:" + EmptyUtil.isEmpty(paybills));
                if (paybills != null && paybills.size() > 0) {
                    paybillIds.addAll(paybills.stream().map(item -> item.getLong("id")).collect(Collectors.toList()));
                    logger.info("paybillIds is Empty after cas:" + EmptyUtil.isEmpty(paybillIds));
                }
            }
        }
        // The refund lookup is a last resort and is skipped whenever any earlier source produced
        // an id.
        if (EmptyUtil.isEmpty(paybillIds)){
            //查询退票
            paybillIds.addAll(isRefundTradeBill(draftBillId));
        }

        // distinct keeps the first occurrence of each id, so the order of the sources above is
        // preserved in the result.
        paybillIds = paybillIds.stream().distinct().collect(Collectors.toList());
        return paybillIds;
    }

    /**
     * Finds the draft log that recorded this draft as a split sub-bill, then the pay bills whose
     * cas_draftinfo.draftbilllogid points to that log. An empty set comes back when either step
     * finds nothing; only the one log returned by loadSingle is followed.
     */
    private static Set<Long> foundPayBillByLog(Long draftBillId){

        Set<Long> payBillSet = new HashSet<>();
        QFilter qFilter = new QFilter("splitedsubbillid", "=", draftBillId);
        DynamicObject draftBillLog = BusinessDataServiceHelper.loadSingle("cdm_draftbill_log", "id,draftid", qFilter.toArray());
        if (EmptyUtil.isNoEmpty(draftBillLog)){

            Long id = draftBillLog.getLong("id");
            QFilter payMentFilter = new QFilter("cas_draftinfo.draftbilllogid", "=", id);
            DynamicObject[] payMentBills = BusinessDataServiceHelper.load("cas_paybill", "id", payMentFilter.toArray());
            if (EmptyUtil.isNoEmpty(payMentBills)){

                for (DynamicObject payMentBill : payMentBills){
                    payBillSet.add(payMentBill.getLong("id"));
                }
            }
        }
        return payBillSet;
    }
    /*
     *存在此票据收款(付款)单返回true
     **/
    public static boolean existsEntityBill(Long draftBillId, boolean isLinkUp, String entityName){
        // True when getBillIds finds any id, so it inherits every fallback and may run several
        // queries for a single draft.
        List<Long> tBillIds = DraftHelper.getBillIds(draftBillId, isLinkUp, entityName);
        if (tBillIds != null && tBillIds.size() > 0){
            return true;
        }
        return false;
    }
    /*
     *判断是否全程执行过背书
     **/
    public static boolean isRefund(Object[] selectedPKValues, boolean isCheckCasPaybill){

        // Succeeds when at least one selected draft is a receivable in ENDORSED status or a
        // payable in REGISTERED status; it is an existence test over the whole selection, not a
        // per-draft check.
        boolean result = QueryServiceHelper.exists("cdm_draftbillf7", new QFilter("id", "in", selectedPKValues).and(new QFilter("rptype", "=", "receivebill").and("draftbillstatus", "=", DraftBillStatusEnum.ENDORSED.getValue())
                .or(new QFilter("rptype", "=", "paybill").and("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()))).toArray());
        // Detects a refund trade bill on any selected draft whose billstatus is not "S" and whose
        // transfer status is not "success"; such a pending refund makes the method return false.
        boolean isRefund = QueryServiceHelper.exists("cdm_drafttradebill", new QFilter("entrys.draftbill.id", "in", selectedPKValues).and("tradetype", "=", DraftTradeTypeEnum.REFUND.getValue())
                .and("billstatus", "!=", "S") .and("draftbilltranstatus", "!=", "success").toArray());
        logger.info("result is:"+result+",isRefund:"+isRefund);
        if (result && !isRefund){
            // Every selected id must be non-null and, when isCheckCasPaybill is set, must have at
            // least one upstream cas_paybill from getBillIds. For example, with ids 1 and 2 where
            // only draft 1 has a pay bill, the loop returns false on id 2.
            for (Object selectedPKValue : selectedPKValues) {
                if (selectedPKValue == null){
                    return false;
                }
                if (isCheckCasPaybill){
                    boolean existsBill = DraftHelper.existsEntityBill(Long.parseLong(selectedPKValue.toString()), true, "cas_paybill");
                    if (!existsBill){
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     *查询是否存在退票，存在退票，则也可以生成付款单
     */
    public static Set<Long> isRefundTradeBill(Long selectedPKValue){
        // Handles drafts whose endorsement was generated by a repay (isrepaygen "1"): the pay bill
        // named in that trade bill's sourcebillid is returned when it is in PAY status with a
        // positive actpayamt. Because the final query filters on a single id, the set holds at
        // most one element, and it is empty when no such trade bill or pay bill exists.
        logger.info("isRefundTradeBill is start!");
        Set<Long> payBillSet = new HashSet<>();

        DynamicObject drafttradebill = TmcDataServiceHelper.loadSingle("cdm_drafttradebill", "id,sourcebillid",
                new QFilter("entrys.draftbill.id", "=", selectedPKValue).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                        .and("tradetype", "=", DraftTradeTypeEnum.ENDORSE.getValue()).and("isrepaygen", "=", "1").and("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue()).toArray());
        if (drafttradebill != null){
            long sourcebillid = drafttradebill.getLong("sourcebillid");
            logger.info("isRefundTradeBill drafttradebill is"+drafttradebill.getLong("id")+",sourcebillid is:"+sourcebillid);
            if (EmptyUtil.isNoEmpty(sourcebillid)) {
                DynamicObjectCollection paybills = QueryServiceHelper.query("cas_paybill","id",new QFilter("id", "=", sourcebillid)
                        .and("billstatus", "=", BillStatusEnum.PAY.getValue()).and("actpayamt", ">", 0).toArray());
                if (paybills != null && paybills.size() > 0){
                    logger.info("isRefundTradeBill is true");
                   Set<Long> paybillId = paybills.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
                    payBillSet.addAll(paybillId);
                }
            }

        }
        logger.info("isRefundTradeBill is payBillSet:"+SerializationUtils.toJsonString(payBillSet));
        return payBillSet;
    }

    //获取收款单已登记状态的单子
    public static QFilter getAuditRegisterRecBill(){

        //单据状态
        QFilter qFilterStatus = new QFilter("billstatus", QCP.equals, "C");
        //Rptype=应收票据
        QFilter qFilterRptype = new QFilter("rptype", QCP.equals, "receivebill");
        //票据状态
        QFilter qFilterDraftBIllStatus = new QFilter("draftbillstatus", QCP.equals, "registered");
        //票据转账状态
        QFilter qFilterDraftBIllTranStatus = new QFilter("draftbilltranstatus", QCP.equals, "success");
        // Builds a new filter on each call: bill status "C", rptype receivebill, draft status
        // registered and transfer status success, all combined with AND.
        return qFilterStatus.and(qFilterRptype).and(qFilterDraftBIllStatus).and(qFilterDraftBIllTranStatus);
    }

    //根据交易类型返回票据状态
    public static String tradeTypeStatus(String tradeType){
        // Maps a trade type to the draft status it leads to; a bill split returns the draft to
        // REGISTERED, any unlisted type gives "", and a null tradeType throws, since a switch on a
        // null String does.
        switch (tradeType){
            case "endorse":
                return DraftBillStatusEnum.ENDORSED.getValue();
            case "discount":
                return DraftBillStatusEnum.DISCOUNTED.getValue();
            case "pledge":
                return DraftBillStatusEnum.PLEDGED.getValue();
            case "billsplit":
                return DraftBillStatusEnum.REGISTERED.getValue();
        }
        return "";
    }

    /**
     * Control applies only when the org's isapply parameter is true and its applybilltype list is
     * non-empty. The list is split on commas with limit -1, so trailing empty items are kept, and
     * items are not trimmed. For example, with "3,7" the codes "6", "5" and "7" give true, while
     * "4" gives false.
     */
    public static boolean isNeedContorlApply(Long orgId, String billTypeStr) {

        boolean isNeedControl = false;
        boolean isapply = DraftHelper.getCdmParameterBoolean(orgId, "isapply");
        if (isapply){
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            String applybilltype = (String)SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "applybilltype");
            if (EmptyUtil.isNoEmpty(applybilltype)){
                Set<String> applybilltypeArr = Arrays.stream(applybilltype.split(",", -1)).collect(Collectors.toSet());
                if (applybilltypeArr.contains(billTypeStr)){
                    isNeedControl = true;
                }else{
                    //6:银票 5:商票 如果获取到的票据类型是银票或商票，检查一下参数配置后检查票据类型是否包含3：票据，包含则返回true
                    if ((BANKBILLTYPE.equals(billTypeStr) || BUSINESSBILLTYPE.equals(billTypeStr)) && applybilltypeArr.contains(BILLTYPE)){
                        isNeedControl = true;
                    }
                }
            }
        }
        return isNeedControl;
    }
    /**
     * Applies the same matching rule to an already split set, so a caller checking many drafts
     * reads the parameter once; a null or empty set gives false.
     */
    public static boolean isNeedContorlApply(Set<String> applybilltypeArr, String billTypeStr) {

        boolean isNeedControl = false;
        if (EmptyUtil.isNoEmpty(applybilltypeArr)){
            if (applybilltypeArr.contains(billTypeStr)){
                isNeedControl = true;
            }else{
                if ((BANKBILLTYPE.equals(billTypeStr) || BUSINESSBILLTYPE.equals(billTypeStr)) && applybilltypeArr.contains(BILLTYPE)){
                    isNeedControl = true;
                }
            }
        }
        return isNeedControl;
    }



    /**
     * Fills defaults on a draft before it is saved. originalsubbillrang is copied from
     * subbillrange when blank, originalsubbillamount from amount when empty, and billidentitycode
     * is built from draftbillno and the range. Available and locked amounts are set only for a new
     * bill (id 0) or one not yet stored in cdm_draftbillf7, so an existing bill keeps its current
     * amounts.
     */
    public static void setBillCodeinfo(DynamicObject bill){
        BigDecimal amount = bill.getBigDecimal("amount");
        String originalsubbillrang = bill.getString("originalsubbillrang");
        String billidentitycode = bill.getString("billidentitycode");
        String draftbillno = bill.getString("draftbillno");
        BigDecimal originalsubbillamount = bill.getBigDecimal("originalsubbillamount");
        String subbillrange = bill.getString("subbillrange");
        bill.getString("source");
        if (EmptyUtil.isEmpty(originalsubbillrang) && EmptyUtil.isNoEmpty(subbillrange)){
            bill.set("originalsubbillrang",subbillrange);
        }
        if (EmptyUtil.isEmpty(originalsubbillamount)){
            bill.set("originalsubbillamount",amount);
        }
        // Re-read after the default above so the identity code uses the copied range.
        String newOriginalsubbillrang = bill.getString("originalsubbillrang");
        if (EmptyUtil.isEmpty(billidentitycode) && EmptyUtil.isNoEmpty(draftbillno)){

            // A blank or "0" range means the whole draft, so the code is just the draft number;
            // otherwise the range is appended, for example draft "A1" with range "1-1000" gives
            // "A1-1-1000".
            if (EmptyUtil.isEmpty(newOriginalsubbillrang) || "0".equals(newOriginalsubbillrang)){
                bill.set("billidentitycode",draftbillno);
            }else{
                bill.set("billidentitycode",draftbillno+"-"+newOriginalsubbillrang);
            }
        }
        long billId = bill.getLong("id");
        if(0 == billId){
            setBillEqualInfo(bill, amount);
        }else {
            // One existence query runs per bill here; the overload below takes the flag from the
            // caller so a batch can check existence once.
            boolean isExists = QueryServiceHelper.exists("cdm_draftbillf7",billId);
            if (!isExists){
                setBillEqualInfo(bill, amount);
            }
        }
    }

    /**
     * Same defaults as the single-argument version, but isExists comes from the caller; for a bill
     * with id 0 the flag is ignored and the amounts are always set.
     */
    public static void setBillCodeinfo(DynamicObject bill,boolean isExists){

        BigDecimal amount = bill.getBigDecimal("amount");
        String originalsubbillrang = bill.getString("originalsubbillrang");
        String billidentitycode = bill.getString("billidentitycode");
        String draftbillno = bill.getString("draftbillno");
        BigDecimal originalsubbillamount = bill.getBigDecimal("originalsubbillamount");
        String subbillrange = bill.getString("subbillrange");
        if (EmptyUtil.isEmpty(originalsubbillrang) && EmptyUtil.isNoEmpty(subbillrange)){
            bill.set("originalsubbillrang",subbillrange);
        }
        if (EmptyUtil.isEmpty(originalsubbillamount)){
            bill.set("originalsubbillamount",amount);
        }
        String newOriginalsubbillrang = bill.getString("originalsubbillrang");
        if (EmptyUtil.isEmpty(billidentitycode) && EmptyUtil.isNoEmpty(draftbillno)){

            if (EmptyUtil.isEmpty(newOriginalsubbillrang) || "0".equals(newOriginalsubbillrang)){
                bill.set("billidentitycode",draftbillno);
            }else{
                bill.set("billidentitycode",draftbillno+"-"+newOriginalsubbillrang);
            }
        }
        long billId = bill.getLong("id");
        if(0 == billId){
            setBillEqualInfo(bill, amount);
        }else {
            if (!isExists){
                setBillEqualInfo(bill, amount);
            }
        }
    }

    /**
     * The available amount becomes the current amount and the rest of the original sub-bill amount
     * is locked, for example an original of 1000 with an amount of 600 gives 600 available and 400
     * locked. Precondition: originalsubbillamount is already set, which both setBillCodeinfo
     * overloads ensure before calling.
     */
    private static void setBillEqualInfo(DynamicObject bill, BigDecimal amount) {

        bill.set("availableamount", amount);
        BigDecimal newOriginalsubbillamount = bill.getBigDecimal("originalsubbillamount");
        BigDecimal lockAmount = newOriginalsubbillamount.subtract(amount);
        bill.set("availableamount", amount);
        bill.set("lockedamount", lockAmount);
    }


    /**
     * A draft that is not split gets both sub-bill flags reset to 0. A split electronic draft with
     * a blank eledraftstatusnew is marked registering, and split paper drafts are left unchanged.
     */
    public static void setSubBillInfo(DynamicObject bill){
        boolean isSplit = bill.getBoolean("issplit");
        if (!isSplit){
            bill.set("subbillstartflag", 0);
            bill.set("subbillendflag", 0);
        }else{
            DynamicObject draftBillType = bill.getDynamicObject("draftbilltype");
            if (EmptyUtil.isNoEmpty(draftBillType)){
                String billMedium = draftBillType.getString("billmedium");
                if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium)){
                    String eledraftstatusnew = bill.getString("eledraftstatusnew");
                    if (EmptyUtil.isEmpty(eledraftstatusnew)){
                        bill.set("eledraftstatusnew", "registering");
                    }
                }
            }
        }
    }
    /*
     * 对于从票据切片账(cdm_report_bill_dy_detail)这个表单过来的单子，不允许做收款处置配置按钮(工具栏)
     * */
    public static boolean needToHideToolForRecAndPayBill(String sourceBill){

        // True only when the source form id equals that report form exactly, which callers use to
        // hide the toolbar items.
        return StringUtils.equals(sourceBill,"cdm_report_bill_dy_detail");
    }

    /**
     * 重置担保相关字段
     */
    public static void resetGuaranteeInfo(IDataModel model){
        // guarantflag is set back to "0" and the other guarantee fields below are cleared through
        // the model; a new guarantee field has to be added here to be cleared too.
        model.setValue("guarantflag", "0");
        model.setValue("guarantbizdate", null);
        model.setValue("guaranttype", null);
        model.setValue("guarantortext", null);
        model.setValue("guarantcreditlimitorg", null);
        model.setValue("guarantcreditlimit", null);
        model.setValue("guarantcreditcurrency", null);
        model.setValue("guarantcreditamount", null);
        model.setValue("guaranteeid", null);
        model.setValue("unguarantbizdate", null);
    }

    /**
     * 校验直接生成的付款单(付款单从应付票据选中背书票据而生成的)，返回该付款单ID
     */
    public static String  checkReleatedByPayBillSelectEndorseBill(DynamicObject tradebill){
        // Only an endorsement whose source is neither cas nor cdm-draftallocate, compared
        // case-insensitively, is traced back. Its first entry's billlogid leads to a draft log,
        // and that log's sourcebillid is returned when the log's source bill type is cas_paybill.
        // Otherwise "" comes back. Precondition: the trade bill has at least one entry.
        String sourceBillId = "";
        String source =tradebill.getString("source");
        String tradeType = tradebill.getString("tradetype");
        boolean isEndorse = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType);
        boolean isReleatedByPayBillSelectEndorseBill = (!"cas".equalsIgnoreCase(source) && !"cdm-draftallocate".equalsIgnoreCase(source)) && isEndorse;
        if (isReleatedByPayBillSelectEndorseBill){
            DynamicObjectCollection entrys = tradebill.getDynamicObjectCollection("entrys");
            long billlogid = entrys.get(0).getLong("billlogid");
            DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log",
                    "id,sourcebilltype,bizbillno,sourcebillid",
                    new QFilter[]{new QFilter("id", QCP.equals, billlogid)});
            if(EmptyUtil.isNoEmpty(draftBillLogs)){
                DynamicObject draftBillLog = draftBillLogs[0];
                String sourcebilltype =draftBillLog.getString("sourcebilltype");
                if("cas_paybill".equalsIgnoreCase(sourcebilltype)){
                    sourceBillId = draftBillLog.getString("sourcebillid");
                }
            }

        }
        logger.info("sourceBillId is that:"+sourceBillId);
        return sourceBillId;
    }

    /**
     * Adds or removes the entry that links each draft in billSet to one cash bill, and returns the
     * drafts whose entries changed so the caller can save them. deleteOrAdd must be "add" or
     * "delete", and sourceBillType one of the three handled types. An unhandled type loads no cash
     * bill, so adds do nothing, while deletes still work. An empty set or empty cash bill id
     * returns an empty set.
     */
    public static Set<DynamicObject> updateDratBillCasEntry(Set<DynamicObject> billSet, String sourceBillType, String deleteOrAdd,Long sourceCasBillId){
        Set<DynamicObject> needUpdateDySet = new HashSet<>(8);
        //如果为空，则不执行后面操作
        if (EmptyUtil.isEmpty(billSet)){
            return  needUpdateDySet;
        }
        if (EmptyUtil.isNoEmpty(sourceCasBillId)){
            List<DynamicObject> draftList = new ArrayList<>(billSet);
            // The entity name of an arbitrary element is used for the lookup of stored entries, so
            // every draft in the set must be of the same entity type.
            String draftbillType = draftList.get(0).getDataEntityType().getName();
            DynamicObjectCollection casBills =new DynamicObjectCollection();
            switch (sourceBillType){
                case "cas_paybill":
                    casBills = QueryServiceHelper.query(sourceBillType,"id,billstatus,billno,bizdate,actpayamt"
                            ,new QFilter[]{new QFilter("id",QCP.equals,sourceCasBillId)});
                        break;
                case  "cas_recbill":
                   casBills = QueryServiceHelper.query(sourceBillType,"id,billstatus,billno,bizdate,actrecamt"
                            ,new QFilter[]{new QFilter("id",QCP.equals,sourceCasBillId)});
                    break;
                case  "ifm_transhandlebill":
                     casBills = QueryServiceHelper.query(sourceBillType,"id,paidstatus,billno,bizdate,actpayamt"
                            ,new QFilter[]{new QFilter("id",QCP.equals,sourceCasBillId)});
                    break;
                default:
                    break;
            }

            DynamicObject casBill = null;
            String billStatus = "";
            if(EmptyUtil.isNoEmpty(casBills)){
                casBill = casBills.get(0);
                // ifm_transhandlebill carries its state in paidstatus instead of billstatus, and
                // the add step below compares either value with "D".
                if("ifm_transhandlebill".equalsIgnoreCase(sourceBillType)){
                    billStatus = casBill.getString("paidstatus");
                }else{
                    billStatus = casBill.getString("billstatus");
                }

            }
            Set<Long> draftBillIdSet = billSet.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            // Reads the stored entries, one flat row per entry, so a link already saved in the
            // database is seen even when the in-memory draft lacks it.
            DynamicObjectCollection hasExistCasEntryRecBillColl = QueryServiceHelper.query(draftbillType
                    , "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno," +
                            "releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount," +
                            "releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_createtime"
                    , new QFilter[]{new QFilter("id", QCP.in, draftBillIdSet)});
            // Rows are grouped by draft id; a draft without entries still yields a row whose
            // rel_billid reads as 0 and so never matches.
            Map<Long, List<DynamicObject>> draftIdAndMapNew = hasExistCasEntryRecBillColl.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
            for (DynamicObject data : billSet){
                long draftBillId = data.getLong("id");

                if (EmptyUtil.isNoEmpty(draftIdAndMapNew) && draftIdAndMapNew.size() > 0){
                    List<DynamicObject> draftBillDyList = draftIdAndMapNew.get(draftBillId);
                    if (EmptyUtil.isNoEmpty(draftBillDyList)){
                        Set<DynamicObject> newMatchDraftDy = draftBillDyList.stream().filter(e -> sourceCasBillId == e.getLong("releatedcasbillentrys.rel_billid")
                                && e.getBoolean("releatedcasbillentrys.rel_isrefuse") == false

                        ).collect(Collectors.toSet());
                        // ADD 有数据 或者 DELETE 无数据 则跳过，继续循环执行
                        if ((EmptyUtil.isNoEmpty(newMatchDraftDy) && "add".equals(deleteOrAdd)) || (EmptyUtil.isEmpty(newMatchDraftDy) && "delete".equals(deleteOrAdd))){
                            // An add is skipped when a non-refused stored link to this cash bill
                            // exists, and a delete when none exists, so repeated calls do not
                            // duplicate or over-remove.
                            continue;
                        }
                    }
                }
                // A second check runs against the in-memory entries, which can hold unsaved
                // changes from earlier calls, before anything is added or removed.
                DynamicObjectCollection releatedcasbillEntrys = data.getDynamicObjectCollection("releatedcasbillentrys");

                //存在对应单据，则不插入新数据
                Set<DynamicObject> matchCasBills = releatedcasbillEntrys.stream().filter(e -> sourceCasBillId == e.getLong("rel_billid")
                        && e.getBoolean("rel_isrefuse") == false
                ).collect(Collectors.toSet());

                if (EmptyUtil.isEmpty(matchCasBills) || matchCasBills.size() == 0){
                    if ("add".equals(deleteOrAdd)){
                        // An entry is added only when the cash bill was found and its status is
                        // "D"; otherwise the draft is left as it is and not returned.
                        if (null != casBill && "D".equals(billStatus)){
                            String billno = casBill.getString("billno");
                            Date bizdate = casBill.getDate("bizdate");
                            BigDecimal actpayamt = BigDecimal.ZERO;
                            // The linked amount is actpayamt for pay bills and transfer bills and
                            // actrecamt for receipts.
                            if (sourceBillType.equalsIgnoreCase("cas_paybill") || sourceBillType.equalsIgnoreCase("ifm_transhandlebill")){
                                actpayamt = casBill.getBigDecimal("actpayamt");
                            }else if(sourceBillType.equalsIgnoreCase("cas_recbill")){
                                actpayamt = casBill.getBigDecimal("actrecamt");
                            }
                            //执行添加
                            DynamicObject newCasBillEntry = releatedcasbillEntrys.addNew();
                            newCasBillEntry.set("rel_billid",sourceCasBillId);//关联单据ID
                            newCasBillEntry.set("rel_billno",billno); //关联单据编号
                            newCasBillEntry.set("rel_billtype",sourceBillType); //关联单据类型
                            newCasBillEntry.set("rel_bizdate",bizdate);//关联单据日期
                            newCasBillEntry.set("rel_billamount",actpayamt);//确认金额 对应收款，付款中，实收实付金额
                            // Both timestamps take the current time at the moment the entry is
                            // added.
                            newCasBillEntry.set("rel_createtime",new Date());//创建时间
                            newCasBillEntry.set("rel_modifytime",new Date());//修改时间
                            needUpdateDySet.add(data);
                        }
                    }
                }else{
                    //存在对应单据，删除时移除对应分录
                    if (EmptyUtil.isNoEmpty(matchCasBills)){
                        if ("delete".equals(deleteOrAdd)){
                            // Every non-refused entry for this cash bill is removed; refused
                            // entries stay as a record.
                            releatedcasbillEntrys.removeAll(matchCasBills);
                            needUpdateDySet.add(data);
                        }
                    }
                }
            }
        }


        return needUpdateDySet;
    }


    /**
     * Collects the ids of cash bills of casBillType linked from the given drafts, along with the
     * drafts' companies. The type is compared case-sensitively here, unlike in getBillIds. When
     * ids are found and a list parameter is given, it is set to open that bill list in a new main
     * tab filtered to those ids, passing the company set and status "D" as custom parameters.
     */
    public static Set<Long> getCasBillId(Object[] cdmPayBillIdArr, String rpTypeStr, String casBillType, ListShowParameter parameter){


        QFilter qFilterRpType = new QFilter("rptype", QCP.equals,rpTypeStr);
        QFilter qFilterId = new QFilter("id", QCP.in,cdmPayBillIdArr);
        DynamicObjectCollection payBills = new DynamicObjectCollection();
        if("paybill".equals(rpTypeStr)) {
             payBills = QueryServiceHelper.query("cdm_payablebill", "id,company,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno," +
                    "releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate", new QFilter[]{qFilterRpType, qFilterId});

        }else{
             payBills = QueryServiceHelper.query("cdm_receivablebill", "id,company,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno," +
                    "releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate", new QFilter[]{qFilterRpType, qFilterId});

        }
        Set<Long> casPayBillIdSetAll = new HashSet<>(8);
        Set<Long> casPayBillIdSet = new HashSet<>(8);
        Set<Long> casPayOrgIdSet = new HashSet<>(8);
        for (DynamicObject payBill : payBills){
            // The query returns one row per related entry, so a draft with several linked bills
            // contributes several rows.
            String rel_billtype = payBill.getString("releatedcasbillentrys.rel_billtype");
            if (casBillType.equals(rel_billtype)){
                Long rel_billid = payBill.getLong("releatedcasbillentrys.rel_billid");
                Long companyId = payBill.getLong("company");
                casPayBillIdSet.add(rel_billid);
                casPayOrgIdSet.add(companyId);
            }
        }

        if (EmptyUtil.isNoEmpty(casPayBillIdSet)){
            casPayBillIdSetAll.addAll(casPayBillIdSet);
            if (EmptyUtil.isNoEmpty(parameter)){
                parameter.setBillFormId(casBillType);
                parameter.setFormId("bos_list");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getListFilterParameter().setFilter(new QFilter("id", "in", casPayBillIdSetAll));
                parameter.getCustomParams().put("isFromDraftBill", "Y");
                parameter.getCustomParams().put("orgIdrange", casPayOrgIdSet);
                parameter.getCustomParams().put("statusrange", "D");
            }
        }
        return casPayBillIdSetAll;
    }

    /**
     * Receivable drafts are searched first and payable drafts only when none match; both searches
     * need an entry referencing casCorrectId. Only the first loaded draft is changed, and only its
     * first matching entry, getting the refuse value and a new modify time. The draft is returned
     * for the caller to save, or null when nothing matched.
     */
    public static DynamicObject updateCasEntryIsRefuse(Set<Long> draftIdSet,Long casCorrectId,String refuse){

        DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno," +
                        "releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_isrefuse",
                new QFilter[]{new QFilter("id", QCP.in, draftIdSet),new QFilter("rptype", QCP.equals,"receivebill"),new QFilter("releatedcasbillentrys.rel_billid", QCP.equals, casCorrectId)});
        if (EmptyUtil.isEmpty(recBills)){
            recBills = BusinessDataServiceHelper.load("cdm_payablebill", "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno," +
                    "releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_isrefuse",
                    new QFilter[]{new QFilter("id", QCP.in, draftIdSet),new QFilter("rptype", QCP.equals,"paybill"),new QFilter("releatedcasbillentrys.rel_billid", QCP.equals, casCorrectId)});
        }
        if (EmptyUtil.isNoEmpty(recBills)){
            DynamicObject recBill = recBills[0];
            DynamicObjectCollection  releatedcasbillentrys = recBill.getDynamicObjectCollection("releatedcasbillentrys");
            boolean needUpdate = false;
            for (DynamicObject releatedcasbillentry : releatedcasbillentrys){
                long rel_billid = releatedcasbillentry.getLong("rel_billid");
                if (casCorrectId == rel_billid){
                    releatedcasbillentry.set("rel_isrefuse", refuse);
                    releatedcasbillentry.set("rel_modifytime", new Date());
                    needUpdate = true;
                    break;
                }
            }
            if (needUpdate){
                return recBill;
            }else{
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the payable drafts (rptype paybill) attached to one pay bill, leaving out those in
     * recBillSet. needCheckPayStatus makes a pay bill whose status is not "D" return empty, and
     * needCheckNotPayStatus does the same for status "D". For example, a pay bill holding drafts
     * 1, 2 and 3 with recBillSet {2} loads payables 1 and 3.
     */
    public static Set<DynamicObject> getPayBillDatas(Set<Long> recBillSet, long sourceCasBillId, boolean needCheckPayStatus, boolean needCheckNotPayStatus){

        DynamicObjectCollection casPayDatas = QueryServiceHelper.query("cas_paybill", "id,billstatus,billno,bizdate,draftbill.fbasedataid"
                , new QFilter[]{new QFilter("id", QCP.equals, sourceCasBillId)});
        Set<DynamicObject> payBillDatas = new HashSet<>(8);
        if (EmptyUtil.isNoEmpty(casPayDatas)){
            // The query yields one row per draft in the pay bill, so the status is read from the
            // first row; all rows share it.
            boolean isPayStatus = needCheckPayStatus && !"D".equals(casPayDatas.get(0).getString("billstatus"));
            boolean isNotPayStatus = needCheckNotPayStatus && "D".equals(casPayDatas.get(0).getString("billstatus"));
            if (isPayStatus || isNotPayStatus){
                return payBillDatas;
            }
            Set<Long> billIdSet = casPayDatas.stream().map(e -> e.getLong("draftbill.fbasedataid")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(billIdSet)){
                billIdSet.removeAll(recBillSet);
                if (EmptyUtil.isNoEmpty(billIdSet)){
                    DynamicObject[] payBillArr = BusinessDataServiceHelper.load("cdm_payablebill", "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno," +
                                    "releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_createtime",
                            new QFilter[]{new QFilter("id", QCP.in, billIdSet),new QFilter("rptype", QCP.equals, "paybill")});
                    if (EmptyUtil.isNoEmpty(payBillArr)){
                        payBillDatas.addAll(Arrays.stream(payBillArr).collect(Collectors.toSet()));
                    }
                }
            }
        }
        return payBillDatas;
    }

    /**
     * Finds the receivable drafts to update when a repay trade bill is processed. A generated
     * repay that is neither recalled nor a rejected refund is traced to its BOTP source trade
     * bills, and the drafts of their successful entries are collected through the draft logs. A
     * rejected refund uses this trade bill's own drafts, with split parents replaced by their
     * children. Any other case returns an empty set.
     */
    public static Set<DynamicObject> getSourceSuccDraftBillWhenRepay(boolean rejectRefund, boolean isrepayrecall, DynamicObject data){
        Set<DynamicObject> sourceRecBillSet = new HashSet<>(8);
        boolean isrepaygen = data.getBoolean("isrepaygen");
        if (isrepaygen && !isrepayrecall && !rejectRefund){
            Map<String, HashSet<Long>> sourceBillIdMap = BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", new Long[]{data.getLong("id")});
            if (EmptyUtil.isNoEmpty(sourceBillIdMap)){
                HashSet<Long> sourceDraftTradeBillSet = sourceBillIdMap.get("cdm_drafttradebill");
                if (EmptyUtil.isNoEmpty(sourceDraftTradeBillSet)){
                    DynamicObject[] draftTradeArr = BusinessDataServiceHelper.load("cdm_drafttradebill", "id,entrys,entrys.transtatus,entrys.billlogid", new QFilter[]{new QFilter("id", QCP.in, sourceDraftTradeBillSet)});
                    Set<Long> sourceNeedUpdateDraftIdSet = new HashSet<>(8);
                    for (DynamicObject draftTrade : draftTradeArr){
                        DynamicObjectCollection tradeBillEntrys = draftTrade.getDynamicObjectCollection("entrys");
                        Set<Long> draftLogSet = new HashSet<>(8);
                        for (DynamicObject tradeBillEntry : tradeBillEntrys){
                            String tranStatus = tradeBillEntry.getString("transtatus");
                            // Only entries whose transfer status is success, compared
                            // case-insensitively, contribute their draft log ids.
                            if ("success".equalsIgnoreCase(tranStatus)){
                                long draftbillLogId = tradeBillEntry.getLong("billlogid");
                                draftLogSet.add(draftbillLogId);
                            }
                        }
                        if (EmptyUtil.isNoEmpty(draftLogSet)){
                            // Logs with deleteflag "0" are kept, and each gives the split sub-bill
                            // when issplit is set, otherwise the original draft.
                            DynamicObjectCollection draftBillLogColl = QueryServiceHelper.query("cdm_draftbill_log"
                                    , "id,deleteflag,issplit,draftid,splitedsubbillid", new QFilter[]{new QFilter("id", QCP.in, draftLogSet)
                                            , new QFilter("deleteflag", QCP.equals, "0")});
                            for (DynamicObject draftBillLog : draftBillLogColl){
                                long draftBillId = draftBillLog.getLong("draftid");
                                boolean isSplit = draftBillLog.getBoolean("issplit");
                                if (isSplit){
                                    long splitSubBillId = draftBillLog.getLong("splitedsubbillid");
                                    sourceNeedUpdateDraftIdSet.add(splitSubBillId);
                                }else{
                                    sourceNeedUpdateDraftIdSet.add(draftBillId);
                                }
                            }
                        }
                    }
                    if (EmptyUtil.isNoEmpty(sourceNeedUpdateDraftIdSet)){
                        // Only receivable drafts are loaded here, so ids that belong to payable
                        // drafts drop out.
                        DynamicObject[] sourceRecBillArr = BusinessDataServiceHelper.load("cdm_receivablebill"
                                , "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno"
                                + ",releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,"
                                        + "releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_createtime"
                                , new QFilter[]{new QFilter("id", QCP.in, sourceNeedUpdateDraftIdSet)
                                        , new QFilter("rptype", QCP.equals, "receivebill")});
                        sourceRecBillSet = Arrays.stream(sourceRecBillArr).collect(Collectors.toSet());
                    }
                }
            }
        }else if (rejectRefund){
            //存在拆分子票时，用子票替换原票
            Set<Long> draftBillIdSet = data.getDynamicObjectCollection("entrys").stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
            // Children are drafts split from one of these drafts by this trade bill, matched
            // through supperbillid and equaltradebillid. For example, entries holding drafts 10
            // and 11 with children 20 and 21 of draft 10 end as {11, 20, 21}.
            DynamicObjectCollection splitSupperBillColl = QueryServiceHelper.query("cdm_receivablebill", "id,supperbillid"
                    , new QFilter[]{new QFilter("supperbillid", QCP.in, draftBillIdSet), new QFilter("equaltradebillid", QCP.equals, data.getLong("id"))});
            Set<Long> supperbillidSet = new HashSet<>(16), subbillidSet = new HashSet<>(16);
            if (EmptyUtil.isNoEmpty(splitSupperBillColl) && splitSupperBillColl.size() > 0){
                supperbillidSet = splitSupperBillColl.stream().map(e -> e.getLong("supperbillid")).collect(Collectors.toSet());
                subbillidSet = splitSupperBillColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            }
            if (EmptyUtil.isNoEmpty(supperbillidSet) && supperbillidSet.size() > 0 && (EmptyUtil.isNoEmpty(subbillidSet) && subbillidSet.size() > 0)){
                draftBillIdSet.addAll(subbillidSet);
            }
            if (EmptyUtil.isNoEmpty(supperbillidSet) && supperbillidSet.size() > 0){
                draftBillIdSet.removeAll(supperbillidSet);
            }

            if (EmptyUtil.isNoEmpty(draftBillIdSet) && draftBillIdSet.size() > 0){

                // No rptype filter is applied here, unlike the repay branch above.
                DynamicObject[] sourceRecBillByReFundArr = BusinessDataServiceHelper.load("cdm_receivablebill"
                        , "id,supperbillid,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno"
                                + ",releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,"
                                + "releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_createtime"
                        , new QFilter[]{new QFilter("id", QCP.in, draftBillIdSet)});
                sourceRecBillSet = Arrays.stream(sourceRecBillByReFundArr).collect(Collectors.toSet());
        }
    }
        return sourceRecBillSet;
    }

    /**
     * Syncs a transfer bill with a draft's paid status and returns an error message, or "" on
     * success or when the bill is missing. data.sourcebillid must hold a numeric id, since
     * Long.valueOf throws otherwise. When the transfer bill already has the target status, only
     * its settletnumber is aligned to the draft number and saved if it differs. Otherwise the
     * remote updatePaidStatus service is called with a single request.
     */
    public static String  callIfmTransBillPayStatus(DynamicObject data, String paidstatusStr){
        String errorMsg = "";
        String sourceBillId = data.getString("sourcebillid");
        long draftId = data.getLong("id");
        String draftBillno = data.getString("draftbillno");
        DynamicObject[] ifmTransBills = BusinessDataServiceHelper.load("ifm_transhandlebill",
                "id,paidstatus,settletnumber",
                new QFilter[]{new QFilter("id",QCP.equals,Long.valueOf(sourceBillId))});
        if(EmptyUtil.isNoEmpty(ifmTransBills) && ifmTransBills.length > 0){
            DynamicObject ifmTransBill = ifmTransBills[0];
            if(paidstatusStr.equalsIgnoreCase(ifmTransBill.getString("paidstatus"))){
                String settletnumber = ifmTransBill.getString("settletnumber");
                if(draftBillno.equals(settletnumber)){
                    return errorMsg;
                }else{
                    ifmTransBill.set("settletnumber",draftBillno);
                    SaveServiceHelper.save(new DynamicObject[]{ifmTransBill});
                    return errorMsg;
                }

            }else{
                long ifmTransBillId = ifmTransBill.getLong("id");
                logger.info("casll ifmTransBillId is:"+ifmTransBillId+",paidstatus is:"+paidstatusStr);
                List<TransBillUpdatePaidInfo> infos = new ArrayList<>(8);
                TransBillUpdatePaidInfo info = new TransBillUpdatePaidInfo();
                info.setBizBillId(draftId);
                info.setDraftBillno(draftBillno);
                info.setPaidStatus(paidstatusStr);
                info.setTransBillId(ifmTransBillId);
                infos.add(info);
                // The service result is cast to a list of the same info type; a null or empty
                // result counts as success, and only the first failed item's message is returned.
                Object result = DispatchServiceHelper.invokeBizService("tmc","ifm","tranBillCdmWritebackService","updatePaidStatus",new Object[]{infos});
                if(EmptyUtil.isNoEmpty(result)){
                    List<TransBillUpdatePaidInfo> resultList = (List<TransBillUpdatePaidInfo>)result;
                    List<TransBillUpdatePaidInfo> hasFailSet = resultList.stream().filter(e -> e.isSuccess() == false).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(hasFailSet)){
                        TransBillUpdatePaidInfo transBillUpdatePaidInfo = hasFailSet.get(0);
                        return transBillUpdatePaidInfo.getErrorMsg();
                    }
                }
            }
        }
        return errorMsg;
    }

    /**
     * Returns the standard currency id from the org's cash management init record, or 0 when the
     * org has none.
     */
    public static long getMainCurrByOrg(DynamicObject orgDy){
        long standardCurrency = 0 ;
        DynamicObject initOrg = QueryServiceHelper.queryOne("cas_cashmgtinit", "id,standardcurrency", new QFilter[]{new QFilter("org", QCP.equals, orgDy.getLong("id"))});

        if(initOrg != null){
            standardCurrency = initOrg.getLong("standardcurrency");
        }

        return standardCurrency;
    }


    /**
     * For a split draft, the standard amount is fixed at 0.01 and, when the range is blank or "0",
     * the range is derived in hundredths of actpayamt. For example, 12.34 gives 1234 and the range
     * "1-1234". longValue drops any further fraction, so 12.345 also gives 1234. Drafts that are
     * not split are left unchanged.
     */
    public static void setSubBillInfo(DynamicObject targetBill,BigDecimal actpayamt){
        boolean issplit = targetBill.getBoolean("issplit");
        if (issplit){

            targetBill.set("standardbillamount", new BigDecimal("0.01"));
            String subbillrange = targetBill.getString("subbillrange");
            if (EmptyUtil.isEmpty(subbillrange) || "0".equals(subbillrange)){
                long subEndFlag = actpayamt.multiply(new BigDecimal("100")).longValue();
                long subStartFlag = 1L;
                targetBill.set("subbillrange", subStartFlag+"-"+subEndFlag);
                targetBill.set("subbillquantity", subEndFlag);
                targetBill.set("subbillstartflag", subStartFlag);
                targetBill.set("subbillendflag", subEndFlag);
            }
        }
    }

    /**
     * Builds a credit-limit use request for one trade entry, keyed by the entry id and always
     * under the receivable entity name, with company and currency taken from the bill. When the
     * bill has a drafttype, the financial org, credit type (if any) and variety name are added.
     * Both the maximum and the business amount are creditAmount. The request is applied first,
     * then confirmed against the entry's draft at its bizdate. Precondition: the draft, company
     * and currency are all set.
     */
    public static CreditLimitInfo getCreditLimitUseInfos(DynamicObject bill, DynamicObject entry, boolean preOccupy, String creditLimitNumber, Long creditId, BigDecimal creditAmount) {

        DynamicObject draftbill = entry.getDynamicObject("draftbill");
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(entry.getLong("id"));
        useBean.setEntityName("cdm_receivablebill");
        useBean.setOrgId((Long) bill.getDynamicObject("company").getPkValue());
        useBean.setCurrencyId((Long) bill.getDynamicObject("currency").getPkValue());
        DynamicObject draftbilltype = bill.getDynamicObject("drafttype");
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            useBean.setFinOrgId(bill.getDynamicObject("recbody").getLong("id"));
            useBean.setCreditFinType("bd_finorginfo");
            DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");
            if (EmptyUtil.isNoEmpty(credittypeDO)) {
                useBean.setCreditTypeId((Long) credittypeDO.getPkValue());
            }
            useBean.setCreditVariety(draftbilltype.getString("name"));
        }
        useBean.setMaxAmt(creditAmount);
        useBean.setStartDate(draftbill.getDate("issuedate"));
        useBean.setEndDate(draftbill.getDate("draftbillexpiredate"));
        useBean.setBizAmt(creditAmount);
        useBean.setSourceBillId(entry.getLong("id"));
        useBean.setPreOccupy(preOccupy);
        useBean.setCreditLimitNo(creditLimitNumber);
        useBean.setCreditLimitId(creditId);
        CreditLimitServiceHelper.autoUseCreditLimit(useBean);
        return CreditLimitServiceHelper.confirmCreditLimit(draftbill, null, true, draftbill.getDate("bizdate"));
    }


    /**
     * 大致利息计算公式: 利息=票面金额*利率*计息天数/计息天数基准
     *
     * @return 票据利息
     */
    public static BigDecimal calRoughlyInterest(DynamicObject targetBill) {
        // Sums a per-draft interest over valid entries: amount × rate × days / interestday,
        // rounded per draft. For example, amount 10000, rate 3, 90 days between the discount date
        // and expiry, discountdays 3 and interestday 360 give days 90 - 1 + 3 = 92 and interest
        // 10000 × 0.03 × 92 / 360 = 76.67.
        BigDecimal sumAmount = targetBill.getBigDecimal("amount");

        Date bizDate = DateUtils.getDataFormat(targetBill.getDate("bizdate"), true);//贴现日期

        int discountDays = targetBill.getInt("discountdays"); //贴现天数
        // The stored rate is a percentage, so 3 becomes 0.03; the arithmetic from here on is in
        // double before being turned back into BigDecimal.
        double rate = targetBill.getBigDecimal("rate").doubleValue() * 0.01;  //贴现费率

        int interestDay = targetBill.getInt("interestday");
        // A missing or zero amount, date, rate or day base returns zero at once and also avoids
        // dividing by a zero interestday.
        if (sumAmount == null || sumAmount.floatValue() == 0 || EmptyUtil.isEmpty(bizDate) || rate == 0
                || interestDay == 0) {

            return BigDecimal.ZERO;
        }

        BigDecimal roughlyInterest = Constants.ZERO;
        // Defaults to two decimals and is overwritten by each draft that has a currency, so the
        // last such draft decides the fallback precision used at the end.
        int entryCurAmtPrecision = 2;
        DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("entrys");

        if (!EmptyUtil.isEmpty(entrys)) {
            for (DynamicObject entry : entrys) {

                boolean isinvalid = entry.getBoolean("isinvalid");
                // Entries flagged invalid add no interest.
                if (isinvalid) {
                    continue;
                }
                DynamicObject draft = entry.getDynamicObject("draftbill");
                if (!EmptyUtil.isEmpty(draft)) {
                    Date expireDate = DateUtils.getDataFormat(draft.getDate("draftbillexpiredate"), true);//票据到期日

                    BigDecimal amount = entry.getBigDecimal("billamt");//单条票据金额
                    if (null != draft.getDynamicObject("currency")) {
                        entryCurAmtPrecision = draft.getDynamicObject("currency").getInt("amtprecision");
                    }


                    // The day count runs from the discount date to the day before expiry, plus the
                    // extra discount days.
                    int day = DateUtils.getDiffDays(bizDate, expireDate) - 1 + discountDays;
                    // Each draft's interest is rounded half-up to its own currency precision
                    // before summing, so the total can differ slightly from rounding the sum once.
                    BigDecimal entryRoughlyInterest = amount.multiply(BigDecimal.valueOf(rate * day / interestDay)).setScale(entryCurAmtPrecision, RoundingMode.HALF_UP);//单条票据利息
                    roughlyInterest = roughlyInterest.add(entryRoughlyInterest);

                }

            }
        }
        // The final rounding prefers the bill's currency precision over the entry precision.
        return getScalaInterest(targetBill, roughlyInterest, entryCurAmtPrecision);
    }

    /**
     * 按单据币种精度(无币种时按分录币种精度)对利息四舍五入
     */
    public static BigDecimal getScalaInterest(DynamicObject targetBill, BigDecimal disInt, Integer entryCurAmtprec) {

        // Rounds half-up to the bill currency's precision when a currency is set, else to
        // entryCurAmtprec, and returns the value unrounded only when both are missing. For
        // example, 76.666 with a bill precision of 2 gives 76.67.
        BigDecimal interest;
        DynamicObject currency = targetBill.getDynamicObject("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            int amtprecision = currency.getInt("amtprecision");
            interest = disInt.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
        } else if (null != entryCurAmtprec) {
            interest = disInt.setScale(entryCurAmtprec, BigDecimal.ROUND_HALF_UP);
        } else {
            interest = disInt;
        }

        return interest;
    }

    /**
     * 入账金额 = 票据金额 - 发票包含的银行费用 - 预估利息
     *
     * @return 入账金额
     */
    public static BigDecimal calDiscAmt(DynamicObject targetBill) {
        // A missing or zero amount short-circuits to zero.
        BigDecimal sumAmount = targetBill.getBigDecimal("amount");
        if (sumAmount == null || sumAmount.floatValue() == 0) {
            return BigDecimal.ZERO;
        }
        // 1 获取单据上 银行费用、预估利息

        BigDecimal bankCharge = targetBill.getBigDecimal("bankcharge");
        // bankcharge and roughlyinterest must be non-null, since both are subtracted directly; for
        // example 10000 - 5 - 76.67 gives 9918.33.
        BigDecimal roughlyInterest = targetBill.getBigDecimal("roughlyinterest");

        // 2 计算实际入账金额 = 票据金额 - 银行费用 - 预估利息
        BigDecimal disAmt = sumAmount.subtract(bankCharge).subtract(roughlyInterest);
        DynamicObject currency = targetBill.getDynamicObject("currency");

        BigDecimal discAmount;
        if (EmptyUtil.isNoEmpty(currency)) {
            int amtprecision = currency.getInt("amtprecision");
            //入账金额
            discAmount = new BigDecimal(TmcBusinessBaseHelper.formatDecimal(disAmt, amtprecision).replaceAll(",", ""));
        } else {
            discAmount = disAmt;
        }
        return discAmount;
    }

    /**
     * 根据票据类型的期限设置及出票日，计算各票据类型的默认到期日
     *
     * @param validDatas
     * @param needSetExpireDateDataList
     */
    public static Map<Long, Map<Date, Date>> getDraftBillDefaultExpireDate(ExtendedDataEntity[] validDatas, DynamicObject[] needSetExpireDateDataList, boolean isSave) {
        // Returns a map from draft type id to issue date to default expiry date. When isSave is
        // false, every validated entity is processed with the type's validitytime and unit. When
        // isSave is true, only rows with an issue date and no expiry date are processed, using
        // defaulttime and defaultunit. The array matching the mode must be non-null, or the result
        // is empty.
        Map<Long, Map<Date, Date>> dealMap = new HashMap<>(16);
        if (isSave == false && null != validDatas) {
            for (ExtendedDataEntity extendedDataEntity : validDatas) {
                DynamicObject data = extendedDataEntity.getDataEntity();
                DynamicObject draftbilltypeDO = data.getDynamicObject("draftbilltype");
                Date issuedate = data.getDate("issuedate");
                dealDate(dealMap, draftbilltypeDO, issuedate, isSave);
            }
        } else if (isSave && null != needSetExpireDateDataList) {
            for (DynamicObject needSetExpireDateData : needSetExpireDateDataList) {
                Date issueDate = needSetExpireDateData.getDate("issuedate");
                Date draftbillExpiredate = needSetExpireDateData.getDate("draftbillexpiredate");
                if (null != issueDate && null == draftbillExpiredate) {
                    DynamicObject draftbilltypeDO = needSetExpireDateData.getDynamicObject("draftbilltype");
                    dealDate(dealMap, draftbilltypeDO, issueDate, isSave);
                }
            }
        }
        return dealMap;
    }

    public static void dealDate(Map<Long, Map<Date, Date>> dealMap, DynamicObject draftbilltypeDO, Date issuedate, boolean isSave) {
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            // Save mode reads the type's default term, while validation overrides it with
            // validitytime and unit.
            int validitytime = draftbilltypeDO.getInt("defaulttime");
            String unit = draftbilltypeDO.getString("defaultunit");
            if (isSave == false) {
                validitytime = draftbilltypeDO.getInt("validitytime");
                unit = draftbilltypeDO.getString("unit");
            }
            Map<Date, Date> map = dealMap.get(draftbilltypeDO.getLong("id"));
            // Each issue date of a draft type is computed once and cached under that date.
            if ((EmptyUtil.isEmpty(map) || !map.containsKey(issuedate))) {
                // Validation also requires validitytime to pass EmptyUtil.isNoEmpty, and save mode
                // below drops that requirement, keeping only the unit and issue-date checks.
                boolean defaultMonthCondition = StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && isSave == false && EmptyUtil.isNoEmpty(validitytime) && issuedate != null;
                boolean defaultDayCondition = StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && isSave == false && EmptyUtil.isNoEmpty(validitytime) && issuedate != null;

                if (isSave == true) {
                    defaultMonthCondition = StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null;
                    defaultDayCondition = StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issuedate != null;
                }
                if (defaultMonthCondition) {
                    draftbillexpiredate = DateUtils.getNextMonth(issuedate, validitytime);
                    // When adding months changes the day of month, the date is moved back by its
                    // own day-of-month count; for example an issue on day 31 landing on day 28 is
                    // shifted back 28 days.
                    if (draftbillexpiredate.getDate() != issuedate.getDate()) {
                        draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                    }
                } else if (defaultDayCondition) {
                    draftbillexpiredate = DateUtils.getNextDay(issuedate, validitytime);
                }
                // Units other than month or day produce no date, so nothing is cached and callers
                // find no entry for that type.
                if (null != draftbillexpiredate) {
                    Map<Date, Date> dateMap = EmptyUtil.isEmpty(map) ? new HashMap<>(16) : map;
                    dateMap.put(issuedate, draftbillexpiredate);
                    dealMap.put(draftbilltypeDO.getLong("id"), dateMap);
                }

            }
        }
    }

    /**
     * 导入时根据票据类型的默认期限及出票日计算到期日
     */
    public static Date dealDateByImport(DynamicObject draftbilltypeDO,Date issuedate) {
            // Applies the save-mode rule to one row without caching: defaulttime and defaultunit
            // with the same month-end adjustment. It returns null for a null issue date or an
            // unhandled unit. Precondition: draftbilltypeDO is non-null.
            Date draftbillexpiredate = null;
            int validitytime = draftbilltypeDO.getInt("defaulttime");
            String unit = draftbilltypeDO.getString("defaultunit");
            boolean defaultMonthCondition =  StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null ;
            boolean defaultDayCondition =  StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issuedate != null ;
            if (defaultMonthCondition) {
                draftbillexpiredate = DateUtils.getNextMonth(issuedate, validitytime);
                if (draftbillexpiredate.getDate() != issuedate.getDate()){
                    draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                }
            } else if (defaultDayCondition){
                draftbillexpiredate = DateUtils.getNextDay(issuedate, validitytime);
            }
        return draftbillexpiredate;
    }

    /**
     * 校验日期逻辑
     */
    public static List<String> checkDate(Date draftbillexpireDate, Date issueDate, Date acceptDate, String settlementtype, boolean isApply) {
        // Dates are checked only for business or bank settlement when an accept date is given.
        // Each date is cut to its calendar day by formatting and parsing yyyy-MM-dd, so the time
        // of day is ignored. before is strict, so an accept date equal to the issue date, or an
        // expiry equal to the accept date, passes.
        List<String> errorMsgList = new ArrayList<>(16);
            if ((StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue()) || StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) && EmptyUtil.isNoEmpty(acceptDate)){
                CdmBizResource cdmBizResource = new CdmBizResource();
                Date issueDateNew =  DateUtils.stringToDate(DateUtils.formatString(issueDate,"yyyy-MM-dd"),"yyyy-MM-dd");
                Date draftbillexpireDateNew = DateUtils.stringToDate(DateUtils.formatString(draftbillexpireDate,"yyyy-MM-dd"),"yyyy-MM-dd");
                Date acceptDateNew = DateUtils.stringToDate(DateUtils.formatString(acceptDate,"yyyy-MM-dd"),"yyyy-MM-dd");
                if (acceptDateNew.before(issueDateNew)){
                    errorMsgList.add(cdmBizResource.geAccDateCheck());
                }
                if(draftbillexpireDateNew.before(acceptDateNew)){
                    errorMsgList.add(cdmBizResource.geDraftExpirDateCheck());
                }
            }
        return errorMsgList;
    }

    /**
     * 需要先收款但尚未收款的应收票据，返回对应的错误提示
     */
    public static String getNeedPreRecButNotRec(DynamicObjectCollection draftBillColl,boolean isLoad){

        // Only receivable drafts are considered. They are grouped by company, and the drafts of
        // companies whose isneedrecfirst parameter is true are passed on for checking. isLoad says
        // whether company is a loaded object or a plain id column in these rows. The result is ""
        // when no check is needed or every draft already has a receipt.
        String errorMsg = "";
        Map<Long,Set<Long>> orgIdAndDraftIdMap = new HashMap<>(16);
        Map<Long,String> draftIdAndDraftBillnoMap = new HashMap<>(16);
        for (DynamicObject draftDy : draftBillColl){
            String rptype = draftDy.getString("rptype");
            if ("receivebill".equalsIgnoreCase(rptype)){

                draftIdAndDraftBillnoMap.put(draftDy.getLong("id"),draftDy.getString("billno"));
                long companyId = 0;
                if(isLoad){
                    companyId = draftDy.getDynamicObject("company").getLong("id");
                }else{
                    companyId = draftDy.getLong("company");
                }
                // Groups draft ids under their company, creating the set on the first draft seen
                // for that company.
                Set<Long> draftBillIdSet = orgIdAndDraftIdMap.get(companyId);
                if (EmptyUtil.isNoEmpty(draftBillIdSet)){
                    draftBillIdSet.add(draftDy.getLong("id"));
                }else{
                    Set<Long> draftBillIdSetNew = new HashSet<>(1);
                    draftBillIdSetNew.add(draftDy.getLong("id"));
                    orgIdAndDraftIdMap.put(companyId,draftBillIdSetNew);
                }
            }
        }
        Set<Long> needCheckDraftIdSet = new HashSet<>(16);
        for (Map.Entry<Long,Set<Long>> entry : orgIdAndDraftIdMap.entrySet()){
            Long orgId = entry.getKey();
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The parameter is unboxed to a primitive boolean, so each company needs a stored
            // value for it.
            boolean isneedrecfirst = (boolean) SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "isneedrecfirst");
            if (isneedrecfirst){
                Set<Long> draftIds = entry.getValue();
                if (EmptyUtil.isNoEmpty(draftIds)){
                    needCheckDraftIdSet.addAll(draftIds);
                }
            }
        }
        if (EmptyUtil.isNoEmpty(needCheckDraftIdSet)){
            errorMsg =  getNeedPreRecButNotErrorMsg(draftIdAndDraftBillnoMap, needCheckDraftIdSet);

        }
        return errorMsg;
    }

    /**
     * Drafts with a receipt in PAY status are removed from needCheckDraftIdSet, which is the
     * caller's own set. One localized message is built for each draft left, with its billno from
     * the map, and the messages are joined with CRLF. For example, two drafts without receipts
     * give two lines.
     */
    public static String getNeedPreRecButNotErrorMsg(Map<Long,String> draftIdAndDraftBillnoMap,Set<Long> needCheckDraftIdSet){
        String errorMsg = "";
        if (EmptyUtil.isNoEmpty(needCheckDraftIdSet)){
            QFilter filter  = new QFilter("draftbill.fbasedataid.id", "in", needCheckDraftIdSet);
            filter.and("billstatus", "=", BillStatusEnum.PAY.getValue());
            DynamicObjectCollection cas_recbills = QueryServiceHelper.query("cas_recbill", "draftbill.fbasedataid.id as draftid", new QFilter[]{filter});
            if (EmptyUtil.isNoEmpty(cas_recbills)){
                Set<Long> hasRecDraftIdSet = cas_recbills.stream().map(e -> e.getLong("draftid")).collect(Collectors.toSet());
                // A receipt may list several drafts; the aliased draftid column yields one row per
                // draft it holds.
                needCheckDraftIdSet.removeAll(hasRecDraftIdSet);
            }
            if (EmptyUtil.isNoEmpty(needCheckDraftIdSet)){

                //应收票据 “DRAFTBILLNO” 未完成票据收款业务闭环，请先完成票据收款后再用于付款。
                StringJoiner stringJoiner = new StringJoiner("\r\n");
                for (Long draftid : needCheckDraftIdSet){
                    String draftbillnoStr = draftIdAndDraftBillnoMap.get(draftid);
                    String msg = ResManager.loadKDString("应收票据 “%s” 未完成票据收款业务闭环，请先完成票据收款后再用于付款。","DraftHelper_9_1","tmc-cdm-common",draftbillnoStr);
                    stringJoiner.add(msg);
                }
                // The joined text becomes the error only when at least one message was added.
                if (EmptyUtil.isNoEmpty(stringJoiner)){
                    errorMsg = stringJoiner.toString();
                }
            }
        }
        return errorMsg;
    }

}

/*
 * Static helpers for draft trade bills (cdm_drafttradebill) that collect the draft bills
 * referenced by each bill's "entrys" rows, take mutex locks on those drafts, and decide from row
 * transfer statuses whether repurchase or reject-refund is allowed. Many methods read the "entrys"
 * collection and each row's "draftbill" reference, so trade bills must be loaded with those
 * fields. The two write-back methods run when generated bills are removed: they load the source
 * trade bills and drafts, change row flags and draft transfer statuses in memory, and save the
 * drafts first and the source bills second. Other helpers push cashier bills inside a new
 * transaction, choose which bills to push from organisation parameters, gather surety bills in up
 * to three lookup passes, and compare cashier payment amounts with successful row amounts.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.constant.TradeBillConst;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods plus the logger, so calls share no state beyond the database and the
 * mutex service.
 */
public class TradeBillHelper {

    private final static Log logger = LogFactory.getLog(TradeBillHelper.class);

    /**
     * Gathers the draft references from every row of every trade bill, skips rows without a draft,
     * removes duplicate primary keys, and loads them in one call as the draft F7 entity type, so a
     * draft used by two bills is returned once.
     */
    public static DynamicObject[] getDraftArrByTradeBillArr(DynamicObject[] tradeBillArr) {
        // 查询票据F7实体
        Object[] draftPkArr = Arrays.stream(tradeBillArr).map(o -> o.getDynamicObjectCollection("entrys"))
                .flatMap(Collection::stream).map(o -> o.getDynamicObject("draftbill")).filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue).distinct().toArray();
        return TmcDataServiceHelper.load(draftPkArr, EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));

    }

    /**
     * Uses the same key gathering as getDraftArrByTradeBillArr, but loads the drafts as the
     * receivable bill entity type, so the returned objects carry that type's fields instead of the
     * F7 view's.
     */
    public static DynamicObject[] getDraftArrByTradeBillArr2(DynamicObject[] tradeBillArr) {
        // 查询实体为应收票据
        Object[] draftPkArr = Arrays.stream(tradeBillArr).map(o -> o.getDynamicObjectCollection("entrys")).flatMap(Collection::stream).map(o -> o.getDynamicObject("draftbill")).filter(Objects::nonNull).map(DataEntityBase::getPkValue).distinct().toArray();
        return TmcDataServiceHelper.load(draftPkArr, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
    }

    /**
     * Maps each draft primary key to the trade bill whose row references it; the merge functions
     * keep the first occurrence, so if draft 7 appears in bill A and then bill B the map holds 7 →
     * A. Every row must have a draft reference here, because this method does not filter out empty
     * ones.
     */
    public static Map<Object, DynamicObject> getDraftId2TradeBillMap(DynamicObject[] tradeBillArr) {
        return Arrays.stream(tradeBillArr)
                .map(o -> o.getDynamicObjectCollection("entrys").stream()
                        .collect(Collectors.toMap(t -> t.getDynamicObject("draftbill").getPkValue(), t -> o, (t1, t2) -> t1)))
                .flatMap(o -> o.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (o1, o2) -> o1));
    }

    /**
     * Maps the draft id, as a string, to its bill number for the lock failure messages; a
     * duplicate draft id keeps the first bill number seen.
     */
    public static Map<String, String> getDraftId2NameMap(DynamicObject[] tradeBillArr) {
        return Arrays.stream(tradeBillArr)
                .map(o -> o.getDynamicObjectCollection("entrys").stream()
                        .collect(Collectors.toMap(t -> t.getDynamicObject("draftbill").getString("id"), t -> t.getDynamicObject("draftbill").getString("billno"), (t1, t2) -> t1)))
                .flatMap(o -> o.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (o1, o2) -> o1));
    }


    /**
     * Requests a mutex lock for every draft referenced by the given trade bills under the given
     * bill type, treating each trade bill as all or nothing: if any of its drafts cannot be
     * locked, the whole bill is marked as not to be processed and the locks already won for its
     * other drafts are released. Returns "succLockSet" (draft ids still held) and
     * "notNeedDealTradeBIllSet" (trade bill ids to skip); if an exception occurs before these are
     * stored, neither key is present.
     */
    public static Map<String, Set<String>> lockByBillId(DynamicObject[] dataEntities, String billType) {
        logger.info("lockByBillId is that:" + billType);
        //创建返回结果集对象
        Map<String, Set<String>> resultMap = new HashMap<>();
        // Collects user-facing messages for busy drafts or a locking exception; they are only
        // written to the log and are not part of the returned map.
        StringJoiner errorMsg = new StringJoiner(";");
        //请求成功数据集
        Set<String> requestIds = new HashSet<>();
        Set<String> notNeedDealTradeBillSet = new HashSet<>();
        //请求失败数据集
        List<String> requestFailIds = new ArrayList<>();

        Map<String, String> draftId2NameMap = getDraftId2NameMap(dataEntities);
        // Reverse index from draft id to its owning trade bill id; if a draft appears in several
        // bills, the last bill processed wins.
        Map<String, String> draftId2TradeIdMap = new HashMap<>();
        // Holds the full set of draft ids for each trade bill, so every lock of a bill can be
        // released once any one of its drafts fails.
        Map<String, Set<String>> tradeIdAndBillListMap = new HashMap<>(8);
        for (DynamicObject dataEntity : dataEntities) {
            String tradeIdStr = dataEntity.getString("id");
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entrys");
            Set<String> draftBillIdSet = new HashSet<>();
            for (DynamicObject entry : entrys) {
                String draftBillId = entry.getDynamicObject("draftbill").getString("id");
                draftId2TradeIdMap.put(draftBillId, tradeIdStr);
                draftBillIdSet.add(draftBillId);
            }
            tradeIdAndBillListMap.put(tradeIdStr, draftBillIdSet);
        }
        // The lock keys are the distinct draft ids taken from draftId2NameMap, so a draft shared
        // by two bills is requested only once.
        List<String> billidsList = new ArrayList<>(draftId2NameMap.keySet());
        try {
            logger.info("will lock bill is that:" + SerializationUtils.toJsonString(billidsList));
            //批量加锁
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequestWithLostTime(billidsList, "tmc-cdm-business", billType);
            //解析结果
            for (Map.Entry<String, Boolean> next : lockResultMap.entrySet()) {
                String key = next.getKey();
                // Boolean.TRUE.equals counts a null result the same as a failed lock.
                if (Boolean.TRUE.equals(next.getValue())) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            if (!requestFailIds.isEmpty()) {
                Set<String> notNeedDealDraftIdSet = new HashSet<>();
                for (String requestFailId : requestFailIds) {
                    //当前加锁失败的单据已经被加锁
                    String willRemoveTradeBill = draftId2TradeIdMap.get(requestFailId);
                    notNeedDealTradeBillSet.add(willRemoveTradeBill);
                    // Example: bill T1 has drafts D1 and D2, and only D2 failed; T1 is skipped and
                    // both D1 and D2 are queued for release, but only D1 survives the retainAll
                    // below because D2 was never held by this call.
                    notNeedDealDraftIdSet.addAll(tradeIdAndBillListMap.get(willRemoveTradeBill));
                    String billno = draftId2NameMap.get(requestFailId);
                    errorMsg.add(String.format(ResManager.loadKDString("票据%s正在有其他业务在处理中，请稍后再试。", "TradeBillHelper_0", "tmc-cdm-common"), billno));
                }
                logger.info("notNeedDealDraftIdSet before that:" + SerializationUtils.toJsonString(notNeedDealDraftIdSet));
                // Keeps only the drafts this call actually locked, so a lock held by another
                // business is never released here.
                notNeedDealDraftIdSet.retainAll(requestIds);
                logger.info("notNeedDealDraftIdSet after that:" + SerializationUtils.toJsonString(notNeedDealDraftIdSet));
                if (EmptyUtil.isNoEmpty(notNeedDealDraftIdSet)) {
                    try {
                        logger.info("release notNeedDealDraftIdSet：" + SerializationUtils.toJsonString(notNeedDealDraftIdSet));
                        List<String> listRelease = new ArrayList<>(notNeedDealDraftIdSet);
                        Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(listRelease, "tmc-cdm-business", billType);
                        // Removes the released drafts from the success set only after batchRelease
                        // returns, so callers do not treat released drafts as locked.
                        requestIds.removeAll(notNeedDealDraftIdSet);
                        logger.info("releaseResultMap is:{}", SerializationUtils.toJsonString(releaseResultMap));

                    } catch (Exception e) {
                        logger.error("release eror is:", e);
                        // This exception is raised inside the outer try, so the catch below
                        // handles it and turns it into a logged message instead of passing it to
                        // the caller.
                        throw new KDBizException(ResManager.loadKDString("释放互斥锁失败。", "TradeBillHelper_1", "tmc-cdm-common"));
                    }
                }
            }
            resultMap.put("succLockSet", requestIds);
            resultMap.put("notNeedDealTradeBIllSet", notNeedDealTradeBillSet);
        } catch (Exception e) {
            logger.error("to get lock Exception is:", e);
            errorMsg.add(ResManager.loadKDString("单据加锁异常，请稍后再试。", "TradeBillHelper_2", "tmc-cdm-common"));
        }
        // The messages only go to the log; callers learn about failures solely through the two
        // sets in resultMap.
        if (errorMsg.length() > 0) {
            logger.info("release eror is that:" + errorMsg);
        }
        return resultMap;
    }

    /**
     * 查询分录上的日志id
     */
    public static Map<String, Long> getTradeBillIdAndLogMap(DynamicObject[] newDataEntities) {
        // Each key is tradeBillId + "_" + draftId, for example "1001_2002", and maps to that row's
        // billlogid; a repeated pair keeps the value from the last row.
        Map<String, Long> tradeBillAndLogIdMap = new HashMap<>();
        for (DynamicObject newDataEntity : newDataEntities) {
            long tradeBillId = newDataEntity.getLong("id");
            DynamicObjectCollection entrys = newDataEntity.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                DynamicObject draftBill = entry.getDynamicObject("draftbill");
                String keyStr = tradeBillId + "_" + draftBill.getLong("id");
                long billLogId = entry.getLong("billlogid");
                tradeBillAndLogIdMap.put(keyStr, billLogId);
            }
        }
        return tradeBillAndLogIdMap;
    }

    /**
     * 获取拆分子票据，多张时取最后创建的一张
     */
    public static Map<String, DynamicObject> getTradeBillIdAndSubBillMap(Set<Long> billIdSet, Set<Long> tradeBillIdSet) {
        // Loads the receivable sub-bills whose parent (supperbillid) is in billIdSet and whose
        // equaltradebillid is in tradeBillIdSet; a sub-bill must meet both filters.
        DynamicObject[] subRecBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,billno,rptype,draftbillstatus,supperbillid,claimnoticebillno,lockedamount,equaltradebillid,subbillendflag,sourcebillid,amount,subbillquantity,subbillrange,subbillstartflag,createtime",
                new QFilter[]{new QFilter("supperbillid", "in", billIdSet), new QFilter("equaltradebillid", "in", tradeBillIdSet)});
        // Groups the sub-bills by "equaltradebillid_supperbillid", the same key shape that
        // getTradeBillIdAndLogMap builds, so callers can match results per trade bill and parent
        // draft.
        Map<String, List<DynamicObject>> dataMap = Arrays.stream(subRecBills).collect(Collectors.groupingBy(x -> x.getLong("equaltradebillid") + "_" + x.getLong("supperbillid")));
        Map<String, DynamicObject> splitTradeBillIdMap = new HashMap<>();
        for (Map.Entry<String, List<DynamicObject>> entry : dataMap.entrySet()) {
            String keyStr = entry.getKey();
            List<DynamicObject> valueList = entry.getValue();
            if (EmptyUtil.isNoEmpty(valueList)) {
                if (valueList.size() != 1) {
                    logger.info(keyStr + "has more subBill");
                    // Sorts ascending by createtime and takes the last element, so with sub-bills
                    // created at t1 < t2 < t3 the one created at t3 is kept.
                    valueList.sort(Comparator.comparing(b -> b.getDate("createtime")));
                    int lastCreateTimeIndex = valueList.size() - 1;
                    DynamicObject correctBillDy = valueList.get(lastCreateTimeIndex);
                    splitTradeBillIdMap.put(keyStr, correctBillDy);
                    continue;
                }

                splitTradeBillIdMap.put(keyStr, valueList.get(0));
            }
        }
        return splitTradeBillIdMap;
    }

    /**
     * 判断行状态是否看可以拒收退票和回购状态
     *
     * @param tranStatus 行状态
     * @return 是否可以拒收退票和回购
     */
    public static boolean canRepayOrRejectRefundTranStatus(String tranStatus) {
        // Returns true for FAILING, HANDLEING or PORSUCCESS and false for any other status.
        return StringUtils.equals(DraftTranStatusEnum.FAILING.getValue(), tranStatus) ||
                StringUtils.equals(DraftTranStatusEnum.HANDLEING.getValue(), tranStatus) ||
                StringUtils.equals(DraftTranStatusEnum.PORSUCCESS.getValue(), tranStatus);
    }

    /**
     * 判断行状态是否可以回购
     *
     * @param tranStatus 行状态
     * @return 是否可以回购
     */
    public static boolean canRepayTranStatus(String tranStatus) {
        // Narrower than canRepayOrRejectRefundTranStatus: a HANDLEING row passes that check but
        // not this one.
        return StringUtils.equals(DraftTranStatusEnum.FAILING.getValue(), tranStatus) ||
                StringUtils.equals(DraftTranStatusEnum.PORSUCCESS.getValue(), tranStatus);
    }

    /**
     * 判断行分录是否可拒收退票和是否可回购
     */
    public static boolean canRepayOrRejectRefundDraftEntry(DynamicObject entry) {
        // A row qualifies only when its transfer status is FAILING and neither its reject-refund
        // flag nor its repurchase flag is already set.
        return StringUtils.equals(entry.getString("transtatus"), DraftTranStatusEnum.FAILING.getValue()) &&
                // 被拒收退票不允许拒收退票
                !entry.getBoolean("entryisrejectrefund") &&
                // 被回购不允许回购
                !entry.getBoolean("entryisrepay");
    }

    /**
     * 检查是否可以拒收退票或者回购
     * 条件：除被拒收退票、被回购及可回购的行，其他行都应为划付成功
     *
     * @param entries 分录
     * @return 是否可拒收退票和回购
     */
    public static boolean canRepayOrRejectRefundCallTradeBillDraw(DynamicObjectCollection entries) {
        // After dropping rows that are already flagged and unflagged FAILING rows, which qualify
        // under canRepayOrRejectRefundDraftEntry, only rows in other statuses remain; the bill
        // passes if none remain or all of them are SUCCESS. Example: rows FAILING, SUCCESS and a
        // repay-flagged HANDLEING row leave only SUCCESS, so the result is true; an unflagged
        // HANDLEING row would make it false.
        List<DynamicObject> dataList = entries.stream()
                // 除被拒收退票和被回购的行
                .filter(e -> !e.getBoolean("entryisrejectrefund") && !e.getBoolean("entryisrepay"))
                // 不可转回购的行
                .filter(e -> !canRepayOrRejectRefundDraftEntry(e))
                .collect(Collectors.toList());
        // 所有行都可以回购
        return !dataList.stream().findAny().isPresent() ||
                // 所有行状态都为划付成功
                dataList.stream().allMatch(e -> StringUtils.equals(e.getString("transtatus"), DraftTranStatusEnum.SUCCESS.getValue()));
    }

    /**
     * 检查是否可以拒收退票或者回购
     * 条件：除被拒收退票和被回购的行，其他行都应为划付成功
     *
     * @param entries 分录
     * @return 是否可拒收退票和回购
     */
    public static boolean canRepayOrRejectRefundCallTradeBillCancelDraw(DynamicObjectCollection entries) {
        // Unlike the draw check, this one does not excuse unflagged FAILING rows, so every
        // unflagged row must be SUCCESS; an empty collection, or one where every row is flagged,
        // returns true.
        List<DynamicObject> dataList = entries.stream()
                // 除被拒收退票和被回购的行
                .filter(e -> !e.getBoolean("entryisrejectrefund") && !e.getBoolean("entryisrepay"))
                .collect(Collectors.toList());
        // 没有剩余行
        return !dataList.stream().findAny().isPresent() ||
                // 所有行状态都为划付成功
                dataList.stream().allMatch(e -> StringUtils.equals(e.getString("transtatus"), DraftTranStatusEnum.SUCCESS.getValue()));
    }

    /** 是否需要加载数据库数据，用于重新规整条件
     */
    public static boolean notEqualsFromDb(IDataModel model, String opKey) {
        DynamicObject data = model.getDataEntity(true);

        // Only endorsement bills are considered; for any other trade type, or for an opKey outside
        // RELOAD_OP_KEYS, the method returns false.
        boolean needReloadCondition = DraftTradeTypeEnum.ENDORSE.getValue().equals(data.getString("tradetype"));

        if (needReloadCondition && TradeBillConst.RELOAD_OP_KEYS.contains(opKey)) {
            //如果是修改操作，判断票据和分录件是否发生变化
            if (!data.getDataEntityState().getFromDatabase()) { //不是从数据库加载的, 则不需要重新加载
                return false;
            }
            // Reloads the saved bill by the model's id so the in-memory bill can be compared with
            // the database copy; header changes are checked first, and row changes only when the
            // header matches.
            DynamicObject tradeBillDB = TmcDataServiceHelper.loadSingle(model.getValue("id"), "cdm_drafttradebill");
            //判断票据是否发生变化
            boolean isChangeBill = TradeBillChangeHelper.haveBillIsChange(data, tradeBillDB);
            if (isChangeBill) {
                return true;
            }
            //判断是否行发生变化
            if (haveEntryChange(data, tradeBillDB)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a change when any in-memory row lacks a database row with the same draft id and the
     * same repay and reject-refund flags, when nothing matches at all, or when the row counts
     * differ; rows without a draft never match. Example: memory rows D1 and D2 against database
     * rows D1, D2 and D3 match twice, which equals the memory size, but 2 ≠ 3, so the result is
     * true.
     */
    private static boolean haveEntryChange(DynamicObject data, DynamicObject tradeBillDB) {
        DynamicObjectCollection entriesDB = tradeBillDB.getDynamicObjectCollection("entrys");
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");

        List<DynamicObject> innerResultList = entries.stream().filter(entry -> {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            if (EmptyUtil.isEmpty(draft)) {
                return false;
            }
            boolean isRepay = entry.getBoolean("entryisrepay");
            boolean isRejectRefund = entry.getBoolean("entryisrejectrefund");
            return entriesDB.stream().anyMatch(entryDb -> {
                DynamicObject draftDb = entryDb.getDynamicObject("draftbill");
                if (EmptyUtil.isEmpty(draftDb)) {
                    return false;
                }
                boolean isRepayOrRejectRefund = isRepay == entryDb.getBoolean("entryisrepay")
                        && isRejectRefund == entryDb.getBoolean("entryisrejectrefund");
                return draft.getLong("id") == draftDb.getLong("id") && isRepayOrRejectRefund;
            });
        }).collect(Collectors.toList());
        // 分录是否与数据库一致
        if (EmptyUtil.isEmpty(innerResultList) || innerResultList.size() != entries.size()) {
            return true;
        } else if (entries.size() != entriesDB.size()) {
            return true;
        }

        return false;
    }

    /**
     * Handles deletion of trade bills generated by reject-refund; bills without isrejectrefundgen
     * are ignored. For their source trade bills it may run cancel-draw, then clears the
     * reject-refund flag on the matching source rows, sets the related drafts back to FAILING,
     * clears the header flag once no row is still flagged, and saves drafts and source bills.
     */
    public static void processRejectRefundGenBill(DynamicObject[] dataEntities) {
        logger.info("[processRejectRefundGenBill]拒收退票反写业务处理单，开始处理");

        // 过滤出拒收退票生成的业务处理单
        List<DynamicObject> refundGenTradeBillList = Arrays.stream(dataEntities).filter(v -> v.getBoolean("isrejectrefundgen")).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(refundGenTradeBillList)) {
            logger.info("[processRejectRefundGenBill]拒收退票反写业务处理单，无拒收退票生成的业务处理单");
            return;
        }
        // 源单ID
        Set<Long> sourceBillIdSet = Arrays.stream(dataEntities).filter(v -> v.getBoolean("isrejectrefundgen")).map(x -> x.getLong("sourcebillid")).collect(Collectors.toSet());
        // 查询源单信息
        DynamicObject[] sourceTradeBills = TmcDataServiceHelper.load(sourceBillIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        if (EmptyUtil.isEmpty(sourceTradeBills)) {
            logger.info("[processRejectRefundGenBill]拒收退票反写业务处理单，通过拒收退票生成的业务处理单源单id查询不到上游业务处理单信息：{}", sourceBillIdSet);
            return;
        }

        // 需要调用取消完成的业务处理单id
        Set<Object> cancelDrawTradeIdSet = new HashSet<>(8);
        // The cancel-draw decision uses the source rows as loaded, before their reject-refund
        // flags are cleared below, so rows that are still flagged are excluded from the SUCCESS
        // requirement.
        Arrays.stream(sourceTradeBills).forEach(sourceTradeBill -> {
            DynamicObjectCollection entries = sourceTradeBill.getDynamicObjectCollection("entrys");
            if (TradeBillHelper.canRepayOrRejectRefundCallTradeBillCancelDraw(entries)) {
                cancelDrawTradeIdSet.add(sourceTradeBill.getPkValue());
            }
        });
        // 调用拒收退票反写业务处理单取消完成
        if (EmptyUtil.isNoEmpty(cancelDrawTradeIdSet)) {
            logger.info("[processRejectRefundGenBill]拒收退票反写业务处理单，需要调用取消完成的业务处理单id：{}", cancelDrawTradeIdSet);
            OperateOption option = OperateOption.create();
            // The canceldrawbill operation runs with the variable rejectRefundGenDelete set to
            // "true", and it runs before the in-memory source bills are changed and saved at the
            // end of this method.
            option.setVariableValue("rejectRefundGenDelete", "true");
            TmcOperateServiceHelper.execOperate("canceldrawbill", "cdm_drafttradebill", cancelDrawTradeIdSet.toArray(), option);
        }
        // 源单Map
        Map<Long, DynamicObject> sourceIdAndTradeBillMap = Arrays.stream(sourceTradeBills)
                .collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
        // 需要反写的票据id集合
        Set<Long> draftIdSet = new HashSet<>(16);
        // For an equal-split sub-draft created from this same source bill, the parent draft id
        // supperbillid is collected instead of the sub-draft's own id. Example: sub-draft 501 with
        // supperbillid 500 and equaltradebillid 10, on a bill whose sourcebillid is 10, adds 500;
        // with any other equaltradebillid it adds 501.
        refundGenTradeBillList.forEach(refundGenTradeBill -> {
            long sourceBillId = refundGenTradeBill.getLong("sourcebillid");
            DynamicObjectCollection entries = refundGenTradeBill.getDynamicObjectCollection("entrys");
            entries.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill"))).map(e -> e.getDynamicObject("draftbill")).forEach(draft -> {
                if (draft.getBoolean("isequalbill") && sourceBillId == draft.getLong("equaltradebillid")) {
                    draftIdSet.add(draft.getLong("supperbillid"));
                } else {
                    draftIdSet.add(draft.getLong("id"));
                }
            });
        });
        logger.info("[processRejectRefundGenBill]拒收退票反写业务处理单，需要反写的票据id：{}", draftIdSet);
        Set<DynamicObject> updateDraftSet = new HashSet<>(16);
        DynamicObject[] drafts = TmcDataServiceHelper.load(draftIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        Map<Long, DynamicObject> idAndDraftMap = Arrays.stream(drafts).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
        refundGenTradeBillList.forEach(refundGenTradeBill -> {
            DynamicObjectCollection entries = refundGenTradeBill.getDynamicObjectCollection("entrys");
            long sourceBillId = refundGenTradeBill.getLong("sourcebillid");
            if (EmptyUtil.isNoEmpty(sourceBillId) && EmptyUtil.isNoEmpty(sourceIdAndTradeBillMap.get(sourceBillId))) {
                DynamicObject sourceTradeBill = sourceIdAndTradeBillMap.get(sourceBillId);
                DynamicObjectCollection sourceTradeBillEntries = sourceTradeBill.getDynamicObjectCollection("entrys");
                entries.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill"))).forEach(e -> {
                    DynamicObject currentDraft = e.getDynamicObject("draftbill");
                    long draftId = currentDraft.getLong("id");
                    for (DynamicObject sourceTradeEntry : sourceTradeBillEntries) {
                        DynamicObject sourceDraft = sourceTradeEntry.getDynamicObject("draftbill");
                        // Skips source rows without a draft before any id is compared.
                        if (!EmptyUtil.isNoEmpty(sourceDraft)) {
                            continue;
                        }

                        boolean isFind = false;
                        // A source row matches either by the same draft id or, for an equal-split
                        // sub-draft of this source bill, by the parent id; in the second case
                        // draftId is switched to the parent, so the parent draft is the one that
                        // gets the FAILING status.
                        if (sourceDraft.getLong("id") == draftId) {
                            sourceTradeEntry.set("entryisrejectrefund", false);
                            isFind = true;
                        } else if (currentDraft.getBoolean("isequalbill") && sourceBillId == currentDraft.getLong("equaltradebillid") &&
                                sourceDraft.getLong("id") == currentDraft.getLong("supperbillid")) {
                            sourceTradeEntry.set("entryisrejectrefund", false);
                            logger.info("[processRejectRefundGenBill]拒收退票反写业务处理单，等分化拆分票据寻母票，当前票据id：{}，母票id：{}", draftId,
                                    currentDraft.getLong("supperbillid"));
                            draftId = currentDraft.getLong("supperbillid");
                            isFind = true;
                        }
                        // The draft found for the current draftId is set to FAILING and queued for
                        // saving; because it is the same instance from idAndDraftMap each time,
                        // adding it to updateDraftSet again does not create a duplicate.
                        DynamicObject draft = idAndDraftMap.get(draftId);
                        if (EmptyUtil.isNoEmpty(draft)) {
                            draft.set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
                            updateDraftSet.add(draft);
                        }
                        if (isFind) {
                            break;
                        }
                    }
                });
                // Clears the header isrejectrefund flag only when no row of the source bill is
                // still flagged.
                if (sourceTradeBillEntries.stream().noneMatch(sourceTradeEntry -> sourceTradeEntry.getBoolean("entryisrejectrefund"))) {
                    sourceTradeBill.set("isrejectrefund", false);
                }
            }
        });

        // Saves the changed drafts first, then every loaded source bill, including source bills
        // whose rows were not changed.
        SaveServiceHelper.update(updateDraftSet.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(sourceTradeBills);
    }

    /**
     * Counterpart of processRejectRefundGenBill for bills generated by repurchase: the source bill
     * is found through BOTP links instead of a sourcebillid field, and matching source rows get
     * entryisrepay cleared while their drafts return to FAILING. No cancel-draw operation and no
     * equal-split parent lookup happen here.
     */
    public static void processFailRepayGenBill(DynamicObject[] dataEntities) {
        logger.info("TradeBillDeleteService processFailRepayGenBill is start");
        // 过滤出回购生成的业务处理单
        List<DynamicObject> repayTradeBillList = Arrays.stream(dataEntities).filter(v -> v.getBoolean("isrepaygen")).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(repayTradeBillList)) {
            logger.info("TradeBillDeleteService processFailRepayGenBill：no rePayGen data!");
            return;
        }
        // 通过botp 查询上游单据
        Long[] ids = repayTradeBillList.stream().map(repayTradeBill -> repayTradeBill.getLong("id")).toArray(Long[]::new);
        // Table id of the trade bill entity, used to keep only those BOTP source rows that come
        // from another trade bill.
        Long tableIdByEntityKey = BotpHelper.getTableIdByEntityKey("cdm_drafttradebill");
        Map<Long, List<BFRow>> sourceTradeBillsMap = BFTrackerServiceHelper.findDirtSourceBills("cdm_drafttradebill", ids);
        if(CollectionUtils.isEmpty(sourceTradeBillsMap)){
            logger.info("TradeBillDeleteService findDirtSourceBills：no rePayGen data!");
            return;
        }
        // 上游源单id集合
        Map<Long, Long> idAndSourceIdMap = new HashMap<>(16);
        // For each generated bill, the first source row whose main table is the trade bill table
        // supplies the source bill id; a bill with no such row is left out of idAndSourceIdMap and
        // skipped later.
        sourceTradeBillsMap.forEach((id,bfRows) ->{
            if (CollectionUtils.isEmpty(bfRows)){
                return;
            }
            for (BFRow bfRow : bfRows) {
                BFRowId sourceRowId = bfRow.getSId();
                if (sourceRowId.getMainTableId().equals(tableIdByEntityKey)) {
                    Long billId=sourceRowId.getBillId();
                    idAndSourceIdMap.put(id,billId);
                    break;
                }
            }

        });
        if (CollectionUtils.isEmpty(idAndSourceIdMap)) {
            logger.info("TradeBillDeleteService processFailRepayGenBill：失败重复生成的下游业务处理单无法通过botp找到上游单据");
            return;
        }
        // 查询源单信息
        DynamicObject[] sourceTradeBills = TmcDataServiceHelper.load(idAndSourceIdMap.values().toArray(), EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        // 源单Map
        Map<Long, DynamicObject> sourceIdAndTradeBillMap = Arrays.stream(sourceTradeBills)
                .collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
        // 需要反写的票据id集合
        Set<Long> draftIdSet = new HashSet<>(16);
        repayTradeBillList.forEach(repayTradeBill -> {
            DynamicObjectCollection entries = repayTradeBill.getDynamicObjectCollection("entrys");
            draftIdSet.addAll(entries.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet()));
        });
        Set<DynamicObject> updateDraftSet = new HashSet<>(16);
        DynamicObject[] drafts = TmcDataServiceHelper.load(draftIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        Map<Long, DynamicObject> idAndDraftMap = Arrays.stream(drafts).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
        repayTradeBillList.forEach(repayTradeBill -> {
            DynamicObjectCollection entries = repayTradeBill.getDynamicObjectCollection("entrys");
            // Resolves the source through idAndSourceIdMap; a bill with no BOTP source, or whose
            // source did not load, is skipped.
            Long sourceBillId = idAndSourceIdMap.get(repayTradeBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(sourceBillId) && EmptyUtil.isNoEmpty(sourceIdAndTradeBillMap.get(sourceBillId))) {
                DynamicObject sourceTradeBill = sourceIdAndTradeBillMap.get(sourceBillId);
                DynamicObjectCollection sourceTradeBillEntries = sourceTradeBill.getDynamicObjectCollection("entrys");
                entries.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill"))).forEach(e -> {
                    long draftId = e.getDynamicObject("draftbill").getLong("id");
                    for (DynamicObject sourceTradeEntry : sourceTradeBillEntries) {
                        if (!EmptyUtil.isNoEmpty(sourceTradeEntry.getDynamicObject("draftbill"))) {
                            continue;
                        }
                        // Accepts only an exact draft id match; a draft goes back to FAILING only
                        // when a matching source row is found, and the search then stops.
                        if(sourceTradeEntry.getDynamicObject("draftbill").getLong("id") == draftId){
                            sourceTradeEntry.set("entryisrepay", false);
                            DynamicObject draft = idAndDraftMap.get(draftId);
                            if (EmptyUtil.isNoEmpty(draft)) {
                                draft.set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
                                updateDraftSet.add(draft);
                            }
                            break;
                        }
                    }
                });
                // Clears the header isrepay flag once no source row still has entryisrepay set.
                if (sourceTradeBillEntries.stream().noneMatch(sourceTradeEntry -> sourceTradeEntry.getBoolean("entryisrepay"))) {
                    sourceTradeBill.set("isrepay", false);
                }
            }
        });
        SaveServiceHelper.update(updateDraftSet.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(sourceTradeBills);

    }

    /**
     * 执行下推出纳单据操作，失败时删除已生成的下游出纳单据
     */
    public static void pushCasBill(String pushOpKey, Object[] pkIds, OperateOption operateOption, String entityName) {
        // 防止单据校验失败，导致已经生成成功的下游单据需要进行删除
        try (TXHandle tx = TX.requiresNew()) {
            // Runs the push in a new transaction, separate from the caller's. When the push is not
            // fully successful, the downstream bills it did create (getSuccessPkIds) are deleted
            // with cdm_drafttradebill_ignore set to "1", and the push error is then thrown as
            // KDBizException even if that delete succeeded.
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(pushOpKey, "cdm_drafttradebill", pkIds, operateOption);
            if (!result.isSuccess()) {
                List<Object> successPkIds = result.getSuccessPkIds();
                if (successPkIds.size() > 0) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("cdm_drafttradebill_ignore", "1");
                    OperationResult deleteResult = TmcOperateServiceHelper.execOperateWithoutThrow("delete", entityName, successPkIds.toArray(), option);
                    if (!deleteResult.isSuccess()) {
                        // Leaves in successPkIds only the ids the delete could not remove, and
                        // those are logged together with the entity name.
                        successPkIds.removeAll(deleteResult.getSuccessPkIds());
                        logger.error(String.format("出纳下游单据删除失败: [%s], ID: %s", entityName, successPkIds.toString()));
                    }
                }
                String errMsg = TmcOperateServiceHelper.decodeErrorMsg(result);
                throw new KDBizException(errMsg);
            }
        }
    }

    /**
     * 填充出纳下游单据实体数据
     *
     * @param data             业务处理单
     */
    public static void fillPushData(ArrayList<DynamicObject> pushDataEntities, DynamicObject data) {
        // Adds data to pushDataEntities only when cashier pushing is switched on for its
        // settlement type in the company's parameters: BANK or BUSINESS use "isdraft", PROMISSORY
        // uses "ispromissorynote", and CHECK uses "ischeck". Any other settlement type, or a
        // disabled parameter, leaves the list unchanged; the company primary key is cast to Long,
        // so company must be set.
        Long orgId = (Long) data.getDynamicObject("company").getPkValue();
        // 业务处理单票据类别
        String settlementtype = data.getDynamicObject("drafttype").getString("settlementtype");
        if ((kd.bos.dataentity.utils.StringUtils.equals(SettleMentTypeEnum.BANK.getValue(), settlementtype) ||
                kd.bos.dataentity.utils.StringUtils.equals(SettleMentTypeEnum.BUSINESS.getValue(), settlementtype)) &&
                DraftHelper.getCdmParameterBoolean(orgId, "isdraft")) {
            pushDataEntities.add(data);
        } else if (kd.bos.dataentity.utils.StringUtils.equals(SettleMentTypeEnum.PROMISSORY.getValue(), settlementtype)
                && DraftHelper.getCdmParameterBoolean(orgId, "ispromissorynote")) {
            pushDataEntities.add(data);
        } else if (kd.bos.dataentity.utils.StringUtils.equals(SettleMentTypeEnum.CHECK.getValue(), settlementtype)
                && DraftHelper.getCdmParameterBoolean(orgId, "ischeck")) {
            pushDataEntities.add(data);
        }
    }

    /*** 加载保证金Map
     * @param billsList 业务处理单
     * @return key: 单据ID
     */
    public static Map<Long,List<DynamicObject>> loadSurety(DynamicObject[] billsList) {

        // key: 单据ID
        Map<Long,List<DynamicObject>> billIdAndSuretyIdMap = new HashMap<>(6);
        // First pass: finds surety bills with an entry whose debtbillid equals a bill id, and
        // appends each surety bill to the list of every bill its entries point to.
        Set<Long> paybillIdSet = Arrays.stream(billsList).map(x->x.getLong("id")).collect(Collectors.toSet());
        QFilter idFilter = new QFilter("entry.debtbillid","in",paybillIdSet);
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", "id,entry.debtbillid,billno,amount,surplusamount", new QFilter[]{idFilter});
        //已经查询出来的业务处理单
        Set<Long> hasCheckSet = new HashSet<>();
        if (EmptyUtil.isNoEmpty(suretyBills)){
            for (DynamicObject suretyBill : suretyBills) {
                DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {

                    long debtbillid = entry.getLong("debtbillid");
                    //说明已经查询到了
                    hasCheckSet.add(debtbillid);

                    if (billIdAndSuretyIdMap.containsKey(debtbillid)){

                        billIdAndSuretyIdMap.get(debtbillid).add(suretyBill);

                    }else {

                        List<DynamicObject> list = new ArrayList<>();
                        list.add(suretyBill);
                        billIdAndSuretyIdMap.put(debtbillid,list);
                    }
                }
            }
        }
        logger.info("hasCheckSet is:"+SerializationUtils.toJsonString(hasCheckSet));
        //保证金可能是根据当前单据保证金方案产生，有可能是根据当前单据应付主动申请生成的。仍然需要第二次查询
        List<DynamicObject> needcheckApplyList = Arrays.stream(billsList).filter(i->
                !hasCheckSet.contains(i.getLong("id")) && "apply".equals(i.getString("source"))).collect(Collectors.toList());

        // The second pass applies only to bills not found in the first pass whose source is
        // "apply"; their sourcebillid is treated as an entry id of cdm_payablebill_ap_manual and
        // resolved to the header id by getSourcebillid.
        if (EmptyUtil.isNoEmpty(needcheckApplyList)){

            // 第二次根据应付主动申请产生的保证金去查询,为了确保是一对一的关系 key ：单据id value：需要再次查询的应付号申请单id
            Set<Long> secondCheckSet = new HashSet<>();
            // This toMap has no merge function, so billsList must not contain the same bill id
            // twice.
            Map<Long, Long> billIdAndApplyEntryIdMap = needcheckApplyList.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("sourcebillid")));
            logger.info("needcheckApplyList is:"+SerializationUtils.toJsonString(billIdAndApplyEntryIdMap.keySet()));
            //获取到应付主动申请号单id
            Map<Long, Long> billIdAndApplyIdMap = getSourcebillid(billIdAndApplyEntryIdMap);
            if(billIdAndApplyIdMap.size() >0){
                Set<Long> applyIdSet = new HashSet<>(billIdAndApplyIdMap.values());
                //再次根据应付主动申请的ID去查询保证金方案产生的保证金
                QFilter applyIdFilter = new QFilter("entry.debtbillid","in",applyIdSet);
                DynamicObject[] applySuretyBills = TmcDataServiceHelper.load("fbd_suretybill", "id,entry.debtbillid,billno,amount,surplusamount", new QFilter[]{applyIdFilter});
                // Example: bill 1 has sourcebillid 55, and entry 55 belongs to application 900;
                // surety bills with an entry whose debtbillid is 900 are added under bill 1, and
                // bill 1 goes into secondCheckSet.
                for (DynamicObject needcheckDyn : needcheckApplyList) {
                    long billId = needcheckDyn.getLong("id");
                    Long applyId = billIdAndApplyIdMap.get(billId);
                    // 未找到应付主动申请单的留给后续查询
                    if (applyId == null) {
                        continue;
                    }
                    for (DynamicObject applySuretyBill : applySuretyBills) {

                        DynamicObjectCollection entrys = applySuretyBill.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entrys) {

                            long debtbillid = entry.getLong("debtbillid");
                            if (String.valueOf(applyId).equals(String.valueOf(debtbillid))){
                                secondCheckSet.add(billId);
                                if (billIdAndSuretyIdMap.containsKey(billId)){
                                    billIdAndSuretyIdMap.get(billId).add(applySuretyBill);
                                }else {
                                    List<DynamicObject> list = new ArrayList<>();
                                    list.add(applySuretyBill);
                                    billIdAndSuretyIdMap.put(billId,list);
                                }
                            }
                        }
                    }
                }
            }
            logger.info("secondCheckSet is that:"+SerializationUtils.toJsonString(secondCheckSet));

            //针对于之前升级的数据，应付主动申请叫应付号申请单。需要再次多查一次。存量数据有可能是多对多的
            //筛选出来还没有验证的,存量数据如果有多次查询的保证金还能获取。

            Set<DynamicObject> needCheckOldApplySet = needcheckApplyList.stream().filter(e -> !secondCheckSet.contains(e.getLong("id"))).collect(Collectors.toSet());
            // Third pass for bills still unmatched, including those skipped above because no
            // application was found: sourcebillid itself is used as the debtbillid, so a bill
            // whose sourcebillid is 55 collects surety bills with an entry pointing to 55.
            if (EmptyUtil.isNoEmpty(needCheckOldApplySet)){
                Map<Long, Long> billIdAndOldApplyIdMap = needCheckOldApplySet.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("sourcebillid")));
                logger.info("needcheckOldApplyList is:"+SerializationUtils.toJsonString(billIdAndOldApplyIdMap));
                Set<Long> oldApplyIdSet = new HashSet<>(billIdAndOldApplyIdMap.values());
                //再次根据应付主动申请的ID去查询保证金方案产生的保证金
                QFilter oldApplyIdFilter = new QFilter("entry.debtbillid","in",oldApplyIdSet);
                DynamicObject[] oldApplySuretyBills = TmcDataServiceHelper.load("fbd_suretybill", "id,entry.debtbillid,billno,amount,surplusamount", new QFilter[]{oldApplyIdFilter});
                if (EmptyUtil.isNoEmpty(oldApplySuretyBills)){

                    Set<Long> thirdCheckSet = new HashSet<>();
                    for (DynamicObject needCheckOldApply : needCheckOldApplySet) {
                        long thirdBillId = needCheckOldApply.getLong("id");
                        Long oldApplyId = billIdAndOldApplyIdMap.get(thirdBillId);
                        if (EmptyUtil.isNoEmpty(oldApplyId)){

                            for (DynamicObject suretyBill : oldApplySuretyBills) {

                                DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
                                for (DynamicObject entry : entrys) {
                                    long debtbillid = entry.getLong("debtbillid");
                                    if (String.valueOf(oldApplyId).equals(String.valueOf(debtbillid))){
                                        thirdCheckSet.add(thirdBillId);
                                        if (billIdAndSuretyIdMap.containsKey(thirdBillId)){

                                            billIdAndSuretyIdMap.get(thirdBillId).add(suretyBill);

                                        }else {

                                            List<DynamicObject> list = new ArrayList<>();
                                            list.add(suretyBill);
                                            billIdAndSuretyIdMap.put(thirdBillId,list);
                                        }
                                    }

                                }
                            }

                        }

                    }
                    logger.info("thridCheckSet is:"+SerializationUtils.toJsonString(thirdCheckSet));
                }
            }
        }
        // A bill with no surety bill found in any pass has no key in the returned map.
        return billIdAndSuretyIdMap;
    }


    /**
     * 获取单据ID与应付主动申请单Id的Map
     * @param billIdAndApplyEntryIdMap 单据ID与应付主动申请单entryId
     * @return  billIdAndApplyIdMap
     */
    public static Map<Long,Long> getSourcebillid(Map<Long, Long> billIdAndApplyEntryIdMap) {

        // Deduplicates the entry ids for the query; an empty input returns an empty map without
        // querying.
        Set<Long> entryIdSet = new HashSet<>(billIdAndApplyEntryIdMap.values());
        Map<Long,Long> billIdAndApplyIdMap = new HashMap<>();
        if (EmptyUtil.isEmpty(entryIdSet)){
            return billIdAndApplyIdMap;
        }
        QFilter idFilter = new QFilter("entryentity.id","in",entryIdSet);
        DynamicObject[] payableBillApplys = TmcDataServiceHelper.load("cdm_payablebill_ap_manual", "id,entryentity", new QFilter[]{idFilter});
        if (EmptyUtil.isNoEmpty(payableBillApplys)){
            // For each bill, scans every loaded application and its entryentity rows; when an
            // entry id matches, the bill maps to that application's header id, and a later match
            // for the same bill overwrites the earlier one.
            for (Map.Entry<Long, Long> entry : billIdAndApplyEntryIdMap.entrySet()) {
                Long applyEntryId = entry.getValue();
                for (DynamicObject payableBillApply : payableBillApplys) {
                    long applyId = payableBillApply.getLong("id");
                    DynamicObjectCollection entryentitys = payableBillApply.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entryentity : entryentitys) {

                        long entryId = entryentity.getLong("id");
                        if (String.valueOf(entryId).equals(String.valueOf(applyEntryId))){
                            billIdAndApplyIdMap.put(entry.getKey(),applyId);
                        }
                    }
                }
            }
        }
        return billIdAndApplyIdMap;
    }
    /**
     * 检查出纳付款单关联的应收票据金额与业务处理单分录金额是否一致
     * @param sourceId   上游单据id
     * @param isByRejectRefund  是否是拒收退票生成
     * @param tradeBillDy  下游业务处理单
     * @return 付款单已付款或金额一致时为 true
     */
    public static boolean checkCasPayAmountAndDraftAmount(long sourceId,boolean isByRejectRefund,DynamicObject tradeBillDy) {


        // isNeedCallPay starts false and becomes true when the cashier payment bill is already
        // paid or when the amounts below agree.
        logger.info("checkCasPayAmountAndDraftAmount is start:"+isByRejectRefund);
        //默认是不需要生成
        boolean isNeedCallPay = false;
        //查询出纳金额，出纳的要求票据金额要一致
        DynamicObjectCollection casPayBillColl = QueryServiceHelper.query("cas_paybill", "id,billstatus,actpayamt,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.draftbillinfo.rptype,cas_draftinfo.transamount", new QFilter[]{new QFilter("id", "=", sourceId)});
        if (EmptyUtil.isNoEmpty(casPayBillColl)) {
            //业务处理单关联的是应收情形金额，如果是应付的情形就不需要处理了
            BigDecimal payBillRecDraftAmount = BigDecimal.ZERO;
            //出纳对应的申请生成的业务处理单
            BigDecimal tradeSuccessEntryAmountSum = BigDecimal.ZERO;
            for (DynamicObject casPayBill : casPayBillColl) {

                // Any row with status PAYED ends the check with true, so the amount comparison is
                // skipped.
                if (BillStatusEnum.PAYED.getValue().equals(casPayBill.getString("billstatus"))){
                    isNeedCallPay = true;
                    break;
                }
                String rptype = casPayBill.getString("cas_draftinfo.draftbillinfo.rptype");
                // Only draft info whose draft has rptype "receivebill" adds to the payment total;
                // other drafts are ignored.
                if ("receivebill".equals(rptype)) {
                    BigDecimal transamount = casPayBill.getBigDecimal("cas_draftinfo.transamount");
                    payBillRecDraftAmount = payBillRecDraftAmount.add(transamount);

                }
            }

            if (isNeedCallPay){
                return true;
            }

            // Reads the other trade bills from the same cashier source whose header status is
            // SUCCESS, FAILING or PORSUCCESS, excluding tradeBillDy itself, so that bill's rows
            // are counted once, from memory, below.
            Set<String> setDraftStatus = new HashSet<>(8);
            setDraftStatus.add(DraftTranStatusEnum.SUCCESS.getValue());
            setDraftStatus.add(DraftTranStatusEnum.FAILING.getValue());
            setDraftStatus.add(DraftTranStatusEnum.PORSUCCESS.getValue());
            // 查询业务处理单的分录金额   拒收退票和回购不看,主要查询是划付成功
            DynamicObjectCollection draftTradeEntryColl = QueryServiceHelper.query("cdm_drafttradebill", "id,draftbilltranstatus,entrys,entrys.billamt,entrys.transtatus,entrys.entryisrepay,entrys.entryisrejectrefund",
                    new QFilter[]{new QFilter("sourcebillid", "=", sourceId),new QFilter("source", "=", "cas"), new QFilter("draftbilltranstatus", "in", setDraftStatus),
                            new QFilter("id", "!=", tradeBillDy.getLong("id"))});

            if (EmptyUtil.isNoEmpty(draftTradeEntryColl)){
                //根据业务处理单ID去分组
                Map<Long, List<DynamicObject>> draftTradeIdAndDyColl = draftTradeEntryColl.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
                for (Map.Entry<Long, List<DynamicObject>> entry : draftTradeIdAndDyColl.entrySet()) {
                    List<DynamicObject> tradeDyDataColl = entry.getValue();
                    //依次取出
                    for (DynamicObject tradeDyData : tradeDyDataColl) {
                        //不是回购 状态是划付成功才需要相加
                        boolean isEntryRepay = tradeDyData.getBoolean("entrys.entryisrepay");
                        String entryTranstatus = tradeDyData.getString("entrys.transtatus");
                        if (!isEntryRepay && DraftTranStatusEnum.SUCCESS.getValue().equalsIgnoreCase(entryTranstatus)) {
                            BigDecimal billamt = tradeDyData.getBigDecimal("entrys.billamt");
                            tradeSuccessEntryAmountSum = tradeSuccessEntryAmountSum.add(billamt);
                        }

                    }
                }
            }
            logger.info("checkCasPayAmountAndDraftAmount  tradeSuccessEntryAmountSum is:"+tradeSuccessEntryAmountSum);
            //当前业务处理单的金额
            DynamicObjectCollection entrys = tradeBillDy.getDynamicObjectCollection("entrys");
            //对应的当前业务处理单统计其金额
            for (DynamicObject entry : entrys) {
                //不是回购 状态是划付成功才需要相加
                boolean isEntryRepay = entry.getBoolean("entryisrepay");
                String entryTranstatus = entry.getString("transtatus");
                // For a bill generated by reject-refund, its own FAILING rows count as well as its
                // SUCCESS rows; otherwise only SUCCESS rows count, and repurchased rows never
                // count.
                BigDecimal billamt = entry.getBigDecimal("billamt");
                //拒收退票加上划付失败的
                if (isByRejectRefund){

                    if (!isEntryRepay && (DraftTranStatusEnum.SUCCESS.getValue().equalsIgnoreCase(entryTranstatus) || DraftTranStatusEnum.FAILING.getValue().equalsIgnoreCase(entryTranstatus) )) {
                        tradeSuccessEntryAmountSum = tradeSuccessEntryAmountSum.add(billamt);
                    }
                    //生成业务处理单就加上划付成功
                }else {

                    if (!isEntryRepay && DraftTranStatusEnum.SUCCESS.getValue().equalsIgnoreCase(entryTranstatus)) {
                        tradeSuccessEntryAmountSum = tradeSuccessEntryAmountSum.add(billamt);
                    }

                }

            }

            // Example: receivable draft rows of 100 and 50 give 150; another trade bill with a
            // successful 100 row plus this bill's successful 50 row also give 150, so compareTo
            // returns 0 and the method returns true. compareTo ignores scale, so 150.00 equals
            // 150.
            logger.info("checkCasPayAmountAndDraftAmount  tradeSuccessEntryAmountSum ater add self:"+tradeSuccessEntryAmountSum+",payBillRecDraftAmount is:"+payBillRecDraftAmount);
            //分录金额合计与出纳关联的应收票据金额相等时为 true
            if (tradeSuccessEntryAmountSum.compareTo(payBillRecDraftAmount) == 0) {
                isNeedCallPay = true;
            }

        }
        // When no payment bill is found for sourceId, the method returns false.
        return isNeedCallPay;
    }
}

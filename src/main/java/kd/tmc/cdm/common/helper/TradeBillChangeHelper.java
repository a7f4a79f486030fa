/*
 * Helpers for the change flags on trade bill entries: a bulk SQL update of the fisinchange column,
 * checks on whether an entry's electronic submission has already been handled, and a comparison of
 * which drafts are marked as changed in the incoming bill against the stored bill.
 */
package kd.tmc.cdm.common.helper;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;

/**
 * @Description 更新交易单是否变更标志位
 */
public class TradeBillChangeHelper {


    /**
     * The entry id list is appended after "in", so the statement is incomplete without it.
     */
    private static final String SQL_UPDATE_DRAFTBILL_ENTRY_ISCHANGE = "update t_cdm_drafttrdbill_entry set fisinchange = ? where fisinchange = ? and fentryid in ";


    /**
     * params bind in order to the new fisinchange value and then the value a row must currently
     * have, so only rows in that state change; the returned count is the number of rows updated.
     */
    public static int changBillUpdateIsChangeFlag(Set<Long> entryIds, Object[] params) {
        return DB.update(DBRouteConst.TMC, SQL_UPDATE_DRAFTBILL_ENTRY_ISCHANGE+StringUtils.setToString(entryIds), params);
    }

    public static boolean notSubmitEleBill(DynamicObject entry) {
        // An entry counts as not to be submitted when it is marked as a reject refund or a repay,
        // or when its status is already success or handling.
        return entry.getBoolean("entryisrejectrefund")||entry.getBoolean("entryisrepay")||notSubmitEleBill(entry.getString("transtatus"));
    }

    public static boolean notSubmitEleBill(String tranStatus) {
        return DraftTranStatusEnum.SUCCESS.getValue().equals(tranStatus)||DraftTranStatusEnum.HANDLEING.getValue().equals(tranStatus);
    }

    public static boolean haveBillIsChange(DynamicObject data, DynamicObject tradeBillDB) {
        DynamicObjectCollection entriesDB = tradeBillDB.getDynamicObjectCollection("entrys");
        // Collectors.toMap throws IllegalStateException when two changed entries reference the
        // same draft id.
        Map<Long, DynamicObject> isChangeBillIdToBillMapDB = entriesDB.stream().filter(entry-> entry.getBoolean("changeflag")).collect(Collectors.toMap(e -> e.getDynamicObject("draftbill").getLong("id"), x -> x));
        // With no changed entry stored, any changed entry in the incoming data counts as a change.
        if (EmptyUtil.isEmpty(isChangeBillIdToBillMapDB)||isChangeBillIdToBillMapDB.size() == 0) {
            return data.getDynamicObjectCollection("entrys").stream().anyMatch(entry -> entry.getBoolean("changeflag"));
        }
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
        Map<Long, DynamicObject> isChangeBillIdToBillMap = entries.stream().filter(entry-> entry.getBoolean("changeflag")).collect(Collectors.toMap(e -> e.getDynamicObject("draftbill").getLong("id"), x -> x));

        // The stored bill has changed entries but the incoming one has none, which counts as a
        // change.
        if (EmptyUtil.isEmpty(isChangeBillIdToBillMap)|| isChangeBillIdToBillMap.size() == 0) {
            return true;
        }
        // Any changed draft in the incoming bill that is absent from the stored set is a change.
        for (Long  billId : isChangeBillIdToBillMap.keySet()) {
            if (!isChangeBillIdToBillMapDB.containsKey(billId)) {
                return true;
            }
        }

        // Every incoming changed draft is also stored, so only a difference in size shows that a
        // stored one was unflagged.
        return isChangeBillIdToBillMapDB.size() != isChangeBillIdToBillMap.size();
    }
}

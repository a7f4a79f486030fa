/*
 * Sets the status of one cas_paybill in its own new transaction, so the write commits or fails
 * apart from the caller's transaction. The bill is loaded by id, and the id text must parse as a
 * Long. Bills that are already paid, or already at the target status, are left alone.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 付款单写状态
 */
public class CasWriteBackHelper {

    /**
     * 更新付款单状态
     *
     * @param id
     * @param billStatus
     */
    public static void writePayStatus(String id, String billStatus) {
        // 在独立事务中执行
        try (TXHandle tx = TX.requiresNew()) {

            // 读取对应的付款单数据
            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus", new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
            if (payBills.length > 0) {
                List<Long> ids = new ArrayList<Long>(payBills.length);
                // 更新付款单状态
                for (DynamicObject payBill : payBills) {
                    String billstatus = payBill.getString("billstatus");
                    // The target status is compared case-insensitively, and a PAYED bill is never
                    // changed.
                    if (BillStatusEnum.PAYED.getValue().equals(billstatus) || billStatus.equalsIgnoreCase(billstatus)) {
                        continue;
                    }
                    payBill.set("billstatus", billStatus);
                    ids.add(payBill.getLong("id"));
                }
                if(!ids.isEmpty()) {
                    // The whole loaded array is saved, but only when at least one bill's status
                    // was changed.
                    SaveServiceHelper.save(payBills);
                }
            }
        }
    }
    private CasWriteBackHelper(){}
}

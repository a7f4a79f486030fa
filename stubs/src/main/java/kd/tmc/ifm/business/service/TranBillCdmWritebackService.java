// Stand-in for the ifm module: its write-back of draft payments to transaction handling bills.
package kd.tmc.ifm.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.bean.TransBillUpdatePaidInfo;

public class TranBillCdmWritebackService {
    /**
     * Sets each info's paid status and draft bill number (as settlement number) on its
     * ifm_transhandlebill and marks the info's outcome (a missing bill or paid status fails); returns
     * the infos.
     */
    public List<TransBillUpdatePaidInfo> updatePaidStatus(List<TransBillUpdatePaidInfo> infos) {
        for (TransBillUpdatePaidInfo info : infos) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(info.getTransBillId(), "ifm_transhandlebill");
            if (bill == null) {
                info.setSuccess(false);
                info.setErrorMsg(String.format("Transaction handling bill %s does not exist.", info.getTransBillId()));
                continue;
            }
            if (info.getPaidStatus() == null || info.getPaidStatus().isBlank()) {
                info.setSuccess(false);
                info.setErrorMsg(String.format("No paid status for transaction handling bill %s.", info.getTransBillId()));
                continue;
            }
            bill.set("paidstatus", info.getPaidStatus());
            bill.set("settletnumber", info.getDraftBillno());
            SaveServiceHelper.save(new DynamicObject[]{bill});
            info.setSuccess(true);
        }
        return infos;
    }
}

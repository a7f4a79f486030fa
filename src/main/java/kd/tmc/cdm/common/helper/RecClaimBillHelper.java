/*
 * Undoes the link between claim notices and bills. cancelWriteClaimNo clears the claim notice
 * number and receipt type on receivable bills, and clears the sign notice field on electronic sign
 * deal records, then saves each batch through SaveServiceHelper. The two id arrays only decide
 * which of the two branches run: receivable bills are found by querying the given claim notice
 * number sets, while sign deal records are loaded by their ids. Any save that returns no objects
 * raises a KDBizException.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RecClaimBillHelper {
    private static Log logger = LogFactory.getLog(RecClaimBillHelper.class);

    /**
     * 清除应收票据及电子签收处理单上的认领公告单号
     */
    public static void cancelWriteClaimNo(Object[] recvingIds,Object[] eleSignIds,
                                          Set<String> recClaimnoticebillnoSet,Set<String> souClaimnoticebillnoSet){
        // This branch runs only when recvingIds is non-null and non-empty, but the rows it edits
        // are chosen by recClaimnoticebillnoSet, not by the ids themselves.
        if (recvingIds != null && recvingIds.length != 0){
            QFilter claimNoticeQfilter = new QFilter("claimnoticebillno", "in",recClaimnoticebillnoSet);
            DynamicObject[] recvingsWillUpdate = BusinessDataServiceHelper.load("cdm_receivablebill", "id,claimnoticebillno,rectype", new QFilter[]{claimNoticeQfilter});
            logger.info("recvingIds update start recClaimnoticebillnoSet set is:"+ SerializationUtils.toJsonString(recClaimnoticebillnoSet));
            if(EmptyUtil.isNoEmpty(recvingsWillUpdate)){
                for (DynamicObject recving : recvingsWillUpdate) {
                    // Blanking both fields detaches the bill from its claim notice; rectype is in
                    // the loaded field list so that it can be written back here.
                    recving.set("claimnoticebillno","");
                    recving.set("rectype","");
                }
                Object[] objects = SaveServiceHelper.save(recvingsWillUpdate);
                // A null or empty save result counts as a failed update and aborts the call with
                // the localized message.
                if (objects == null || objects.length == 0) {
                    throw new KDBizException(ResManager.loadKDString("收款认领单更新失败", "RecClaimBillHelper_2", "tmc-cdm-common"));
                }
            }
        }
        if (eleSignIds != null && eleSignIds.length != 0){
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal");
            // Ids may arrive as strings or longs. Each non-blank String is parsed to Long and
            // every other value is cast, so the load call receives Long ids only.
            List<Long> longEleSignIds = new ArrayList<>(eleSignIds.length);
            for (Object eleSignId : eleSignIds) {
                if (eleSignId instanceof String && !StringUtils.isBlank(eleSignId)){
                    longEleSignIds.add(Long.valueOf(eleSignId.toString()));
                }else {
                    assert  eleSignId instanceof Long;
                    longEleSignIds.add((Long) eleSignId);
                }
            }
            DynamicObject[] eleSignDys = BusinessDataServiceHelper.load(longEleSignIds.toArray(), type);
            for (DynamicObject eleSignDy : eleSignDys) {
                // Clearing signnoticebill removes the sign deal's reference to the notice before
                // the bills tied to it are cleared.
                eleSignDy.set("signnoticebill","");
            }
            Object[] objects = SaveServiceHelper.save(eleSignDys);
            if (objects == null || objects.length == 0) {
                throw new KDBizException(ResManager.loadKDString("收款认领单更新失败", "RecClaimBillHelper_2", "tmc-cdm-common"));
            }
            logger.info("eleSignIds update start souClaimnoticebillnoSet set is that:"+ SerializationUtils.toJsonString(souClaimnoticebillnoSet));
            // After the sign deals are saved, receivable bills matching souClaimnoticebillnoSet
            // lose only claimnoticebillno; unlike the first branch, rectype is neither loaded nor
            // cleared here.
            QFilter claimNoticeQfilter = new QFilter("claimnoticebillno", "in",souClaimnoticebillnoSet);
            DynamicObject[] allRecvings = BusinessDataServiceHelper.load("cdm_receivablebill", "id,claimnoticebillno",new QFilter[]{claimNoticeQfilter});
            if(EmptyUtil.isNoEmpty(allRecvings)){
                for (DynamicObject recving : allRecvings) {
                    recving.set("claimnoticebillno","");
                }
                Object[] recObjects = SaveServiceHelper.save(allRecvings);
                if (recObjects == null || recObjects.length == 0) {
                    throw new KDBizException(ResManager.loadKDString("收款认领单更新失败", "RecClaimBillHelper_2", "tmc-cdm-common"));
                }
            }
        }
    }


}

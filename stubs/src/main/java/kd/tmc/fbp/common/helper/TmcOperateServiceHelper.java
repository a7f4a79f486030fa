// Stand-in for the treasury base module: runs operations on bills.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * "submit" moves a bill from status A to B, "audit" from B to C, "delete" removes it; a "push..."
 * operation whose option names a "targetentity" converts each bill by its BOTP rule into new bills
 * of that entity and saves them (their ids are the succeeded ones); any other operation succeeds
 * for every bill that exists.
 */
public class TmcOperateServiceHelper {
    /**
     * Runs the operation and throws with the joined messages when a bill fails.
     */
    public static void execOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = execOperateWithoutThrow(opKey, entity, pks, option);
        if (!result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
    }

    public static OperationResult execOperateWithoutThrow(String opKey, String entity, Object[] pks, OperateOption option) {
        boolean numbered = EntityMetadataCache.getDataEntityType(entity).getProperty("billno") != null;
        OperationResult result = new OperationResult();
        result.setBillCount(pks.length);
        String target = opKey.startsWith("push") && option != null ? option.getVariableValue("targetentity") : null;
        for (Object pk : pks) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entity);
            String error = bill == null ? String.format("Bill %s of %s does not exist.", pk, entity)
                    : target != null ? push(entity, bill, target, result) : run(opKey, entity, bill);
            if (error == null && target == null) {
                result.getSuccessPkIds().add(pk);
                if (numbered) {
                    result.getBillNos().put(pk, bill.getString("billno"));
                }
            } else if (error != null) {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setTitle(opKey);
                info.setLevel(ErrorLevel.Error);
                info.setPkValue(pk);
                info.setMessage(error);
                result.getAllErrorOrValidateInfo().add(info);
            }
        }
        return result;
    }

    public static String decodeErrorMsg(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    /**
     * Applies the operation to one bill; returns its error, or null.
     */
    private static String run(String opKey, String entity, DynamicObject bill) {
        switch (opKey) {
            case "submit":
                return moveStatus(bill, "A", "B");
            case "audit":
                return moveStatus(bill, "B", "C");
            case "delete":
                EntityStore.delete(entity, new Object[]{bill.getPkValue()});
                return null;
            default:
                return null;
        }
    }

    private static String push(String entity, DynamicObject bill, String target, OperationResult result) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(entity);
        args.setTargetEntityNumber(target);
        args.setSelectedRows(List.of(new ListSelectedRow(bill.getPkValue())));
        ConvertOperationResult converted = ConvertServiceHelper.push(args);
        if (!converted.isSuccess()) {
            return converted.getMessage();
        }
        List<DynamicObject> created = converted.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, null);
        SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        created.forEach(t -> result.getSuccessPkIds().add(t.getPkValue()));
        return null;
    }

    private static String moveStatus(DynamicObject bill, String from, String to) {
        String status = bill.getString("billstatus");
        if (!from.equals(status)) {
            return String.format("Bill %s has status %s, the operation needs %s.", bill.getPkValue(), status, from);
        }
        bill.set("billstatus", to);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return null;
    }
}

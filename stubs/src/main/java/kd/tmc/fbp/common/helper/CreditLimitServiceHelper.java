// Stand-in for the treasury base module: records uses of credit limits (cfm_creditlimituse).
package kd.tmc.fbp.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

public class CreditLimitServiceHelper {
    private static final String ENTITY = "cfm_creditlimituse";
    private static final String FIELDS = "id,pkid,sourcebillid,entityname,orgid,currencyid,creditlimitid,creditlimitno,"
            + "bizamt,startdate,enddate,preoccupy,confirmed,confirmdate";

    /**
     * Records the use, not yet confirmed.
     */
    public static void autoUseCreditLimit(CreditLimitUseBean bean) {
        DynamicObject use = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        use.set("pkid", bean.getPkId());
        use.set("sourcebillid", bean.getSourceBillId());
        use.set("entityname", bean.getEntityName());
        use.set("orgid", bean.getOrgId());
        use.set("currencyid", bean.getCurrencyId());
        use.set("creditlimitid", bean.getCreditLimitId());
        use.set("creditlimitno", bean.getCreditLimitNo());
        use.set("bizamt", bean.getBizAmt());
        use.set("startdate", bean.getStartDate());
        use.set("enddate", bean.getEndDate());
        use.set("preoccupy", bean.isPreOccupy());
        SaveServiceHelper.save(new DynamicObject[]{use});
    }

    /**
     * Confirms on the date the latest unconfirmed use recorded for the bill's entity (any entity
     * over the bill's table) and describes it. Null when there is none. The second and third
     * arguments are not used by the stand-in.
     */
    public static CreditLimitInfo confirmCreditLimit(DynamicObject bill, Object option, boolean flag, Date date) {
        String table = EntityMetadataCache.getDataEntityType(bill.getDataEntityType().getName()).getAlias();
        DynamicObject use = null;
        for (DynamicObject each : BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{new QFilter("confirmed", "=", false)})) {
            if (table.equals(EntityMetadataCache.getDataEntityType(each.getString("entityname")).getAlias())
                    && (use == null || each.getLong("id") > use.getLong("id"))) {
                use = each;
            }
        }
        if (use == null) {
            return null;
        }
        use.set("confirmed", true);
        use.set("confirmdate", date);
        SaveServiceHelper.save(new DynamicObject[]{use});
        return new CreditLimitInfo(use.getLong("creditlimitid"), use.getString("creditlimitno"), use.getBigDecimal("bizamt"), date);
    }
}

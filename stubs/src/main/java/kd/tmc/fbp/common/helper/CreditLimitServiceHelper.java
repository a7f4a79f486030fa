// Stand-in for the treasury base module: records uses of credit limits (cfm_creditlimituse).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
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
     * Confirms on the date the uses recorded for the bill (source bill id = the bill's id) and
     * describes them: the first use's limit and the amount of all. Null when none is recorded.
     * The second and third arguments are not used by the stand-in.
     */
    public static CreditLimitInfo confirmCreditLimit(DynamicObject bill, Object option, boolean flag, Date date) {
        DynamicObject[] uses = BusinessDataServiceHelper.load(ENTITY, FIELDS,
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())});
        if (uses.length == 0) {
            return null;
        }
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject use : uses) {
            use.set("confirmed", true);
            use.set("confirmdate", date);
            amount = amount.add(use.getBigDecimal("bizamt"));
        }
        SaveServiceHelper.save(uses);
        return new CreditLimitInfo(uses[0].getLong("creditlimitid"), uses[0].getString("creditlimitno"), amount, date);
    }
}

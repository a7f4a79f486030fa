package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads links between base data: suppliers and customers and the tenant's own organizations.
 */
public class BaseDataHelper {

    /**
     * The internal organization linked to a supplier or customer (its internal_company), or null.
     */
    public static DynamicObject getInternalOrg(DynamicObject supplierOrCustomer) {
        // Null when the supplier or customer has no internal company; the argument itself must not
        // be null.
        return supplierOrCustomer.getDynamicObject("internal_company");
    }

    /**
     * A company is internal when it is an organization (bos_org) saved in this tenant.
     */
    public static boolean isInternalOrg(DynamicObject company) {
        // A null company counts as external; otherwise each call runs one existence query.
        return company != null && QueryServiceHelper.exists("bos_org", company.getPkValue());
    }
}

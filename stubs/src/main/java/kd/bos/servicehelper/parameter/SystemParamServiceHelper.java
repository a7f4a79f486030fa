// Stand-in for the platform: application parameters per app, view type and organization.
package kd.bos.servicehelper.parameter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps each parameter as a row of bos_appparam: its value as text and the simple name of the
 * saved value's class, so a value reads back with the type it was saved with.
 */
public class SystemParamServiceHelper {
    private static final String ENTITY = "bos_appparam";

    /**
     * Sets the given keys for the org; other keys keep their values. The fourth id is not used.
     */
    public static void saveAppParameter(String appId, String viewType, long orgId, long unused, Map<String, Object> params) {
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id,appid,viewtype,orgid,key,value,type",
                filters(appId, viewType, new QFilter("orgid", "=", orgId)))) {
            rows.put(row.getString("key"), row);
        }
        List<DynamicObject> changed = new ArrayList<>(params.size());
        params.forEach((key, value) -> {
            DynamicObject row = rows.computeIfAbsent(key, k -> {
                DynamicObject added = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
                added.set("appid", appId);
                added.set("viewtype", viewType);
                added.set("orgid", orgId);
                added.set("key", k);
                return added;
            });
            row.set("value", value == null ? "" : value.toString());
            row.set("type", value == null ? "" : value.getClass().getSimpleName());
            changed.add(row);
        });
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    public static Object getAppParameter(String appId, String viewType, long orgId, String key) {
        QFilter[] filters = filters(appId, viewType, new QFilter("orgid", "=", orgId).and("key", "=", key));
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value,type", filters);
        return row == null ? null : value(row);
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return getAppParameter(param.getAppId(), param.getViewType(), param.getOrgId(), key);
    }

    /**
     * All parameters of each given org, keyed by the org id as text; an org with none gets an
     * empty map.
     */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        orgIds.forEach(orgId -> result.put(String.valueOf(orgId), new HashMap<>()));
        QFilter[] filters = filters(param.getAppId(), param.getViewType(), new QFilter("orgid", "in", orgIds));
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "orgid,key,value,type", filters)) {
            result.get(String.valueOf(row.getLong("orgid"))).put(row.getString("key"), value(row));
        }
        return result;
    }

    private static QFilter[] filters(String appId, String viewType, QFilter orgFilter) {
        return new QFilter[]{new QFilter("appid", "=", appId), new QFilter("viewtype", "=", viewType), orgFilter};
    }

    private static Object value(DynamicObject row) {
        String text = row.getString("value");
        switch (row.getString("type")) {
            case "":
                return null;
            case "Boolean":
                return Boolean.valueOf(text);
            case "Integer":
                return Integer.valueOf(text);
            case "Long":
                return Long.valueOf(text);
            case "BigDecimal":
                return new BigDecimal(text);
            default:
                return text;
        }
    }
}

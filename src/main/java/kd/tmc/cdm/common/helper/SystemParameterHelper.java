/*
 * Reads and writes organization-level application parameters through SystemParamServiceHelper,
 * under the fixed appId and view type 08, except getSysParamMap, which uses the cdm application's
 * id. Typed getters turn stored values into booleans, comma-separated sets and the tm018 mode,
 * with defaults when a value is missing.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class SystemParameterHelper {
    public static final String TM018 = "tm018";//电子商业汇票业务参数
    public static final String CS105 = "cs105";
    //tm018 参数值
    public static final int TM018_BIZ = 0;//业务单据提交时同步电子票据平台
    /**
     * Any tm018 value other than TM018_BIZ makes isBizBillCommitBe false.
     */
    public static final int TM018_BANK = 1;//认领银行流水后生成并提交

    public static final String appId = "d2bb1733000000ac";
    public static final String viewType = "08";
    /**
     * Holds the same id string as appId.
     */
    public static final String CAS_APP_ID = "d2bb1733000000ac";

    public static void setParameter(long orgId, final String paramKey, final Object value) {
        final Map<String, Object> orgParams = new HashMap<>();
        orgParams.put(paramKey, value);
        // Saves only the single key given, passing 0L as the fourth argument, as
        // getParameterComboxs does when loading.
        SystemParamServiceHelper.saveAppParameter(appId, viewType, orgId, 0L, orgParams);
    }


    public static boolean getParameterBoolean(final long orgId, final String key) {
        Object value = SystemParamServiceHelper.getAppParameter(appId, viewType, orgId, key);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A value that is not a Boolean counts only when it equals the String true exactly, so
        // TRUE, or a value of any other type, gives false.
        return "true".equals(value);
    }

    public static Set<String> getParameterComboxs(final long orgId, final String key) {
        // Read from the parameter cache rather than through getAppParameter. Duplicates collapse
        // in the set, so a,b,a yields {a, b}, and pieces are kept only if CasHelper.isNotEmpty
        // accepts them.
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, viewType, orgId, 0L), key);
        if (value == null) {
            return new HashSet<>(0);
        }
        String parameterValue = String.valueOf(value);
        return Arrays.stream(parameterValue.split(",")).filter(CasHelper::isNotEmpty).collect(Collectors.toSet());
    }

    /**
     * 业务单据是否在认领前直接提交
     */
    public static boolean isBizBillCommitBe(final long orgId) {
        return getTm018(orgId) == TM018_BIZ;
    }

    public static int getTm018(final long orgId) {
        // Missing, blank or non-numeric values, and failing reads, all default to TM018_BIZ, so x
        // yields 0. Numbers other than 0 and 1 pass through unchanged.
        try {
            Object tm018 = SystemParamServiceHelper.getAppParameter(appId, viewType, orgId, TM018);
            if (tm018 == null || StringUtils.isBlank(tm018.toString())) {
                return TM018_BIZ;
            } else {
                return Integer.parseInt(tm018.toString());
            }
        } catch (Exception e) {
            return TM018_BIZ;
        }
    }

    /**
     * 组织级参数(带有默认值) (多级)获取
     *
     * @param companyIdSet orgIdList
     */
    public static Map<String, Map<String, Object>> getSysParamMap(Set<Long> companyIdSet) {

        AppParam param = new AppParam();
        param.setViewType(viewType);
        param.setAppId(AppMetadataCache.getAppInfo("cdm").getId());
        // Copies the id set into a list for the batch cache load, so an empty set passes an empty
        // list.
        return SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(param, new ArrayList<>(companyIdSet));
    }
}

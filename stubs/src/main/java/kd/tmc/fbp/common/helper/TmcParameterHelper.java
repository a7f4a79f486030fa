// Stand-in for the treasury base module: reads an application's parameters of view type "08".
package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TmcParameterHelper {
    public static Object getAppParameter(String appId, long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter(appId, "08", orgId, key);
    }
}

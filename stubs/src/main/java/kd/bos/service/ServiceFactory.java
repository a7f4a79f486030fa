// Stand-in for the platform: the service registry.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.coderule.service.CodeRuleServiceImp;

public class ServiceFactory {
    /**
     * The code-rule service; the stand-in has no other service here (null).
     */
    public static <T> T getService(Class<T> type) {
        return type == ICodeRuleService.class ? type.cast(new CodeRuleServiceImp()) : null;
    }
}

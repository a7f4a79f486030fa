// Stand-in for the platform: calls the business services other modules publish.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.tmc.ifm.business.service.TranBillCdmWritebackService;

public class DispatchServiceHelper {
    /**
     * The published services, by app id and service name.
     */
    private static final Map<String, Object> SERVICES = Map.of("ifm/tranBillCdmWritebackService", new TranBillCdmWritebackService());

    /**
     * Calls the named method (matched by name and argument count) of the app's named service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // The stub ignores cloudId; the platform also routes the call by it.
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new KDBizException(String.format("No service %s in app %s.", serviceName, appId));
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(serviceName + "." + methodName + " failed", e);
                }
            }
        }
        throw new KDBizException(String.format("No method %s in service %s.", methodName, serviceName));
    }
}

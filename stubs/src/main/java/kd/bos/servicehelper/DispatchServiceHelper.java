// Stand-in for the host platform: calls the services of other apps that the host registered by cloud, app and name.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static final Map<String, BizService> SERVICES = new HashMap<>();

    public interface BizService {
        Object invoke(String methodName, Object[] args);
    }

    /**
     * register and clear exist only in this stub. Each service must be registered here, or
     * invokeBizService throws KDBizException.
     */
    public static void register(String cloudId, String appId, String serviceName, BizService service) {
        SERVICES.put(cloudId + "." + appId + "." + serviceName, service);
    }

    public static void clear() {
        SERVICES.clear();
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        BizService service = SERVICES.get(cloudId + "." + appId + "." + serviceName);
        if (service == null) {
            throw new KDBizException("service not found: " + cloudId + "." + appId + "." + serviceName);
        }
        return service.invoke(methodName, paras);
    }
}

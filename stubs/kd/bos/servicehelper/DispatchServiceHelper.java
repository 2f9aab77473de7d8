// Stand-in for the host platform: calls a business service of another application, if one is registered here.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;

/**
 * Answers only services registered here with register and throws KDException for any other
 * service, whereas the platform sends the call to whichever application serves it; each call is
 * also recorded for getCalls, even one that then fails.
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<String, Object>();
    private static final List<String> CALLS = new ArrayList<String>();

    /** Makes a service implementation answer calls for the cloud, application and service name. */
    public static synchronized void register(String cloudId, String appId, String serviceName, Object implementation) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, implementation);
    }

    /** The calls asked for so far ("cloud/app/service.method(args)"). */
    public static synchronized List<String> getCalls() {
        return new ArrayList<String>(CALLS);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object impl;
        synchronized (DispatchServiceHelper.class) {
            CALLS.add(cloudId + "/" + appId + "/" + serviceName + "." + methodName + Arrays.toString(params));
            impl = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        }
        if (impl == null) {
            throw new KDException("no service " + serviceName + " of " + cloudId + "/" + appId + " is deployed on this host");
        }
        int n = params == null ? 0 : params.length;
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                try {
                    return m.invoke(impl, params);
                } catch (ReflectiveOperationException e) {
                    throw new KDException(e, new kd.bos.exception.ErrorCode("dispatch", String.valueOf(e.getCause())));
                }
            }
        }
        throw new KDException("service " + serviceName + " has no method " + methodName + " taking " + n + " arguments");
    }
}

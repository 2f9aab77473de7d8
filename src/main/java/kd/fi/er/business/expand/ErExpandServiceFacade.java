package kd.fi.er.business.expand;

import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Extension services: a service key (e.g. ext.service.er.fillbankInfoPC) names the class that
 * implements it (entity er_extservice: number, classname, enable). Without one, the call answers
 * null and the caller keeps its own behaviour.
 */
public class ErExpandServiceFacade {

    private static final Log log = LogFactory.getLog(ErExpandServiceFacade.class);

    private static final ErExpandServiceFacade INSTANCE = new ErExpandServiceFacade();

    private ErExpandServiceFacade() {
    }

    public static ErExpandServiceFacade get() {
        return INSTANCE;
    }

    public Object invokeExtService(String serviceKey, String methodName, Object[] args, Class<?>[] parameterTypes) {
        // Only an enabled row whose number equals the key counts. With no such row the answer is
        // null, like a failure, so callers cannot tell the two apart.
        DynamicObject service = QueryServiceHelper.queryOne("er_extservice", "classname",
            new QFilter[]{new QFilter("number", "=", serviceKey), new QFilter("enable", "=", Boolean.TRUE)});
        if (service == null) {
            return null;
        }
        String className = service.getString("classname");
        try {
            Class<?> serviceClass = Class.forName(className);
            // getMethod finds only public methods whose parameter types match parameterTypes
            // exactly.
            Method method = serviceClass.getMethod(methodName, parameterTypes);
            // A new instance is made on every call and needs a public no-argument constructor. An
            // exception thrown inside the method arrives wrapped as InvocationTargetException, so
            // it is also logged and answered with null.
            return method.invoke(serviceClass.newInstance(), args);
        } catch (ReflectiveOperationException e) {
            log.error("extension service " + serviceKey + " (" + className + ") failed", e);
            return null;
        }
    }
}

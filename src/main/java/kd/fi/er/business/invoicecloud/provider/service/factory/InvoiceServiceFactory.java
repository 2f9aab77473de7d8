/*
 * Caches one instance per requested class in a concurrent map. On a miss, create picks a
 * ServiceLoader implementation for interfaces and abstract classes, or calls the no-argument
 * constructor for concrete classes. putIfAbsent then keeps whichever instance was stored first.
 */
package kd.fi.er.business.invoicecloud.provider.service.factory;

import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 发票服务的单例：接口与抽象类取 ServiceLoader 登记的第一个实现（没有时为 null），具体类直接创建
 */
public class InvoiceServiceFactory {

    private static final Log log = LogFactory.getLog(InvoiceServiceFactory.class);

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private InvoiceServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSingletonService(Class<T> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        // A null result is not cached, so a class with no implementation is looked up again on
        // every call.
        if (service == null) {
            service = create(serviceClass);
            if (service != null) {
                // Two threads may both create an instance on a miss; the later one's instance is
                // dropped and the stored one returned.
                Object old = SERVICES.putIfAbsent(serviceClass, service);
                if (old != null) {
                    service = old;
                }
            }
        }
        return (T) service;
    }

    private static <T> T create(Class<T> serviceClass) {
        if (serviceClass.isInterface() || Modifier.isAbstract(serviceClass.getModifiers())) {
            Iterator<T> implementations = ServiceLoader.load(serviceClass).iterator();
            // Only the first implementation the loader finds is used; any others are ignored.
            return implementations.hasNext() ? implementations.next() : null;
        }
        try {
            // Needs an accessible no-argument constructor; a failure to instantiate is logged and
            // yields null.
            return serviceClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            log.error("【发票云】无法创建服务：" + serviceClass.getName(), e);
            return null;
        }
    }
}

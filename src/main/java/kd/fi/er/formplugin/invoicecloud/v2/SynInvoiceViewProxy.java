/*
 * Wraps a form view in a dynamic proxy that routes its notification calls elsewhere. getInstance
 * builds a proxy that implements every interface of the wrapped view's class, backed by a new
 * handler around the same view. invoke sends any method whose name contains showTipNotification or
 * showErrorNotification to the matching method of a new InvoiceFormView, which caches the message
 * instead of showing it. All other calls, and any notification call whose rerouting throws, go on
 * to the wrapped view.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SynInvoiceViewProxy implements InvocationHandler {

    private static final Log logger = LogFactory.getLog(SynInvoiceViewProxy.class);

    private IFormView service;

    public SynInvoiceViewProxy(IFormView service) {
        this.service = service;
    }

    public synchronized IFormView getInstance() {
        return (IFormView) Proxy.newProxyInstance(service.getClass().getClassLoader(), service.getClass().getInterfaces(),
                new SynInvoiceViewProxy(service));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().contains("showTipNotification") || method.getName().contains("showErrorNotification")) {
            try {
                // 1.为方法更改实现方式
                InvoiceFormView invoiceFormView = new InvoiceFormView(service);
                // The method is looked up by the same name and parameter types. If InvoiceFormView
                // has no such overload, getMethod throws, the error is logged and the call falls
                // through to the wrapped view.
                Method extMethod = invoiceFormView.getClass().getMethod(method.getName(), method.getParameterTypes());
                // 2.执行新方法
                return extMethod.invoke(invoiceFormView, args);
            } catch (Exception e) {
                // 替换方法执行失败时，运行原方法
                logger.error(e.getMessage());
            }
        }
        return method.invoke(service, args);
    }

}

package kd.fi.er.business.tripstd.service.imp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.service.IErTripStdService;

/**
 * Puts a memory in front of a trip standard service for the work on one bill: a question asked
 * again with the same arguments while the bill is worked on gets the first answer, so a bill with
 * many rows asks the standards only once per traveller, city and company.
 */
public class ErTripStdServiceProxy implements InvocationHandler {

    private final IErTripStdService target;
    private final DynamicObject bill;
    private final Map<List<Object>, Object> answers = new HashMap<>();

    public ErTripStdServiceProxy(IErTripStdService target, DynamicObject bill) {
        this.target = target;
        this.bill = bill;
    }

    /** The bill the answers belong to. */
    public DynamicObject getBill() {
        return bill;
    }

    public IErTripStdService getInstance() {
        return (IErTripStdService) Proxy.newProxyInstance(IErTripStdService.class.getClassLoader(),
                new Class<?>[]{IErTripStdService.class}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Methods declared on Object (equals, hashCode, toString) run on the handler itself. They
        // are neither remembered nor passed to the target.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        // The key is the method name plus the argument list. Arguments match by their own equals.
        // A call without arguments gets null in place of the list.
        List<Object> key = Arrays.asList(method.getName(), args == null ? null : Arrays.asList(args));
        // containsKey rather than a null test, so a null answer is also remembered and the target
        // is not asked again.
        if (answers.containsKey(key)) {
            return answers.get(key);
        }
        try {
            Object answer = method.invoke(target, args);
            answers.put(key, answer);
            return answer;
        } catch (InvocationTargetException e) {
            // The caller sees the target's own exception, not the reflection wrapper. A call that
            // throws stores nothing, so the next identical call asks again.
            throw e.getCause();
        }
    }
}

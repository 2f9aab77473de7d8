package kd.fi.er.business.ext.helper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;

/**
 * Calls the extension plug-ins registered for a case (entity er_extplugin: extcase, classname,
 * enable). Each plug-in class has a public method invoke that takes the arguments of the case;
 * what the plug-ins return is collected in their order.
 */
public class ErExtHelper {

    private static final Log log = LogFactory.getLog(ErExtHelper.class);

    /**
     * Plug-ins are read and created again on every call. A class that cannot be created is logged
     * and left out, so the others still run.
     */
    private static List<Object> loadPlugins(ErExtcaseEnum extcase) {
        List<Object> plugins = new ArrayList<>();
        DynamicObjectCollection rows = QueryServiceHelper.query("er_extplugin", "classname",
            new QFilter[]{new QFilter("extcase", "=", extcase.getNumber()), new QFilter("enable", "=", Boolean.TRUE)});
        for (DynamicObject row : rows) {
            String className = row.getString("classname");
            try {
                plugins.add(Class.forName(className).newInstance());
            } catch (ReflectiveOperationException e) {
                log.error("extension plug-in " + className + " cannot be created", e);
            }
        }
        return plugins;
    }

    private static Object invoke(Object plugin, Object[] args) {
        for (Method method : plugin.getClass().getMethods()) {
            // The first public method named invoke with as many parameters as there are arguments
            // is called; the argument types are not checked.
            if ("invoke".equals(method.getName()) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(plugin, args);
                } catch (ReflectiveOperationException e) {
                    log.error("extension plug-in " + plugin.getClass().getName() + " failed", e);
                    // A failure answers null, like a plug-in with no fitting invoke method, and
                    // the remaining plug-ins still run.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Lets the plug-ins of the case work on the view.
     */
    public static void invokeExpandPlugin(IFormView view, ErExtcaseEnum extcase) {
        for (Object plugin : loadPlugins(extcase)) {
            invoke(plugin, new Object[]{view});
        }
    }

    /**
     * Calls the plug-ins of the case with the arguments and returns their answers.
     */
    public static List<Object> invokeMutiParamsExpandPlugin(ErExtcaseEnum extcase, Object[] params) {
        List<Object> results = new ArrayList<>();
        for (Object plugin : loadPlugins(extcase)) {
            // There is one answer, possibly null, for every plug-in that could be created, in the
            // order it was called.
            results.add(invoke(plugin, params));
        }
        return results;
    }
}

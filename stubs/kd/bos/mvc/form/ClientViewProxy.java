// Stand-in for the host platform.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

/** Keeps, in order, what a view would send to the client. */
public class ClientViewProxy implements IClientViewProxy {
    private final List<String> actions = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        actions.add(key + "." + method + Arrays.deepToString(args));
    }

    @Override
    public void addAction(String action, Object parameter) {
        actions.add(action + " " + parameter);
    }

    @Override
    public void setEntryProperty(String key, String property, Object value) {
        actions.add(key + "." + property + "=" + value);
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        actions.add(key + "." + property + "=" + value);
    }

    @Override
    public List<String> getActions() {
        return actions;
    }
}

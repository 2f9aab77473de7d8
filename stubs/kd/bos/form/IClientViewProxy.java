// Stand-in for the host platform.
package kd.bos.form;

import java.util.List;

/** What a view sends to the client: control method calls and actions, kept in order. */
public interface IClientViewProxy {
    void invokeControlMethod(String key, String method, Object... args);

    void addAction(String action, Object parameter);

    void setEntryProperty(String key, String property, Object value);

    void setFieldProperty(String key, String property, Object value);

    List<String> getActions();
}

// Stand-in for the host platform: the options (named text variables) handed to an operation.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<String, String>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        String v = variables.get(name);
        return v == null ? defaultValue : v;
    }

    /** Whether the variable is set; if so, its value is handed back through the holder. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean tryGetVariableValue(String name, RefObject value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        if (value != null) {
            value.setValue(variables.get(name));
        }
        return true;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    @Override
    public String toString() {
        return variables.toString();
    }
}

// Stand-in for the host platform.
package kd.bos.form;

import java.io.Serializable;

/** Names who hears of a child form's closing: a plug-in (or its class) and an action id. */
public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;
    private transient Object plugin;
    private String className;
    private String actionId;
    private String controlKey;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    @Override
    public String toString() {
        return actionId + "->" + className;
    }
}

// Stand-in for the host platform.
package kd.bos.form;

import java.io.Serializable;

/** Names who hears of a prompt's answer: a call-back id and the plug-in. */
public class ConfirmCallBackListener implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private transient Object plugin;
    private String className;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return callBackId + (className == null ? "" : "->" + className);
    }
}

// Stand-in for the host platform.
package kd.bos.form.plugin;

import java.util.Map;

import kd.bos.form.IClientViewProxy;

/** Calls the chat app's client interface from a form (open a chat, share ...); the call goes to the client with the view's actions. */
public class YzjContextMenuClickPlugin extends AbstractFormPlugin {
    public void yzjInterface(String method, Map<String, Object> data) {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.addAction("yzj." + method, data);
    }
}

/*
 * Un-audit opinion dialog: a click on btnok sends the entered msg, together with OP "btnok", back
 * to the opening page as a JSON map and then closes the dialog.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 反审核意见
 */
public class ErUnAuditMsgPlugIn extends AbstractFormPlugin {
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Only btnok is registered here, so click below handles that button without checking the
        // event source.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("msg", this.getModel().getValue("msg"));
        paramMap.put("OP", "btnok");
        // ErUnAuditPlugIn.closedCallBack reads the opinion back as a JSON string.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(paramMap));
        this.getView().close();
    }
}

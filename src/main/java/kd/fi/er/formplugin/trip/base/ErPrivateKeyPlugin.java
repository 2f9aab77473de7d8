/*
 * Collects a key typed into a dialog and returns it to the parent form. beforeClick cancels the
 * click with an error when privatekey_tag is null or empty. Otherwise click Base64-encodes the
 * text, returns it under "privateKey" and closes the dialog.
 */
package kd.fi.er.formplugin.trip.base;

import com.google.common.collect.Maps;

import java.util.Base64;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 配置商旅秘钥
 *
 */
public class ErPrivateKeyPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(ErPrivateKeyPlugin.class);

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object privateKey = model.getValue("privatekey_tag");
        // beforeClick does not check which control fired; btnok is the only click listener
        // registered here.
        if (Objects.isNull(privateKey) || StringUtils.isEmpty(privateKey.toString())){
            view.showErrorNotification(ResManager.loadKDString("请输入秘钥！", "ErPrivateKeyPlugin_0", "fi-er-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            Control control = (Control) evt.getSource();
            String key = control.getKey();

            if (BTN_OK.equals(key)) {
                String privateKeyStr = getModel().getValue("privatekey_tag").toString();
                // The key text is turned into bytes with the platform default charset and then
                // Base64-encoded; e.g. "abc" becomes "YWJj".
                String encodedKey = Base64.getEncoder().encodeToString(privateKeyStr.getBytes());
                Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
                returnMap.put("privateKey", encodedKey);
                getView().returnDataToParent(returnMap);
                getView().close();
            }
        } catch (Exception e) {
            // Any failure while reading, encoding or returning is logged and swallowed, and the
            // dialog stays open because close is the last step.
            logger.error("Line 55", e);
        }
    }

}

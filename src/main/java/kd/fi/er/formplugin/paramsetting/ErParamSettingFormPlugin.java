/*
 * When either control-currency field changes, the new value is already in the model, and the user
 * is asked in a Yes/No box whether to keep it. The property name and both values travel through
 * the box as a JSON string. The confirm callback parses that string and writes back the new value
 * on Yes or the old one otherwise. That write sits inside beginInit/endInit so it does not start
 * the same confirmation again, and the field is then refreshed on screen.
 */
package kd.fi.er.formplugin.paramsetting;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class ErParamSettingFormPlugin extends AbstractFormPlugin {

    /**
     * Callback id given to the confirm box in propertyChanged; confirmCallBack acts only when the
     * closed box carries this same id.
     */
    private static final String CHANAGE_CTL_CURRENCY = "CHANAGE_CTL_CURRENCY";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();

        // Only the first change-set entry is read, and both values are later cast to String, so
        // these two fields are expected to hold string values.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();

        if (StringUtils.equals(propertyName, "personctlcurrency")
            || StringUtils.equals(propertyName, "deptctlcurrency")) {
            CustomValue customValue =
                new CustomValue(propertyName, (String)newValue, (String)oldValue);

            this.getView()
                .showConfirm(
                    ResManager.loadKDString("额度报表将根据切换后的币种重新计算。是否确认切换？",
                        "ErParamSettingFormPlugin_0", "fi-er-formplugin", new Object[0]),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CHANAGE_CTL_CURRENCY, this), null,
                    JSON.toJSONString(customValue));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(callBackId, CHANAGE_CTL_CURRENCY)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            String customVauleStr = messageBoxClosedEvent.getCustomVaule();
            CustomValue customValue = JSON.parseObject(customVauleStr, CustomValue.class);
            // Any result other than Yes, including No, restores the value the field held before
            // the change.
            String value =
                (result == MessageBoxResult.Yes) ? customValue.getNewValue() : customValue.getOldValue();
            IDataModel model = this.getModel();
            // Init mode keeps this write from being handled as a user edit, so propertyChanged
            // does not open a second confirmation for the value being restored or kept.
            model.beginInit();
            model.setValue(customValue.getPropertyName(), value);
            model.endInit();
            // Refreshes only the changed field so the screen shows the value the model now holds.
            this.getView().updateView(customValue.getPropertyName());
        }
    }

    /**
     * Carries one change through the message box as JSON; the no-argument constructor and setters
     * let fastjson rebuild it in confirmCallBack.
     */
    private static class CustomValue {

        private String propertyName;
        private String newValue;
        private String oldValue;

        public CustomValue(String propertyName, String newValue, String oldValue) {
            this.propertyName = propertyName;
            this.newValue = newValue;
            this.oldValue = oldValue;
        }

        public CustomValue() {}

        public String getNewValue() {
            return this.newValue;
        }

        public void setNewValue(String newValue) {
            this.newValue = newValue;
        }

        public String getOldValue() {
            return this.oldValue;
        }

        public void setOldValue(String oldValue) {
            this.oldValue = oldValue;
        }

        public String getPropertyName() {
            return this.propertyName;
        }

        public void setPropertyName(String propertyName) {
            this.propertyName = propertyName;
        }

    }

}

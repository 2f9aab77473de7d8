package kd.fi.er.formplugin.paramsetting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

public class ReimburseTypeSettingTest {

    @Test
    public void aLongLockConditionIsStoredCutAndShownWhole() {
        FormView view = Start.open("er_reimbursetype_setting", null);
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("entryentity");
        StringBuilder json = new StringBuilder();
        while (json.length() < 300) {
            json.append("{\"field\":\"amount\"}");
        }
        model.setValue("lockconditionjson", json.toString(), row);
        assertEquals(255, ((String) model.getValue("lockconditionjson", row)).length());
        assertEquals(json.toString(), model.getValue("lockconditionjson_tag", row));
    }
}

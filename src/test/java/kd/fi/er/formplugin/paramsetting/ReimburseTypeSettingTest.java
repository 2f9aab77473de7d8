/*
 * Tests the reimbursement-type setting form. A saved setting for a group changes how a daily
 * reimbursement of that group is shown, a must-input row field cannot be hidden, and a long lock
 * condition is kept both cut and whole. The first test deletes its saved setting in finally, so
 * the bill's layout is not changed for other tests.
 */
package kd.fi.er.formplugin.paramsetting;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ReimburseTypeSettingTest {

    /** The setting's name titles the bills of its type, and a field it hides and names is hidden and named so on them. */
    @Test
    public void aFieldHiddenForAReimbursementTypeOfAGroupIsHiddenOnItsBills() {
        Fixtures.load("paramsetting/settinggroups.json");
        FormView setting = Start.open("er_reimbursetype_setting", null);
        // The field is chosen by closing the field picker with the key description; hidden and
        // diyname then go on row 0.
        String printed = Fixtures.act(setting, "set group 8101", "set reimbursetype 1", "set name 办公报销", "addrow entryentity",
            "click fieldname", "close fieldname \"description\"", "set hidden true 0", "set diyname 报销说明 0", "op save");
        // printed is the failure message, so a failing check shows the script's output.
        assertEquals(printed, "field", setting.getModel().getValue("fieldtype", 0));
        try {
            FormView bill = Start.open("er_dailyreimbursebill", 8102L);
            assertEquals(Boolean.FALSE, bill.getVisible().get("description"));
            assertEquals("办公报销", bill.getFormShowParameter().getCaption());
            assertEquals("报销说明", ((Map<?, ?>) bill.getControlMetadata().get("description").get("name")).get("zh_CN"));
        } finally {
            OperationServiceHelper.executeOperate("delete", "er_reimbursetype_setting",
                new Object[] {setting.getModel().getDataEntity().getPkValue()}, OperateOption.create());
        }
    }

    /** The project bill's expense item is must-input in its rows, so it cannot be hidden for a reimbursement type. */
    @Test
    public void theMustInputItemOfTheProjectBillsRowsIsNotHidden() {
        Fixtures.load("paramsetting/settinggroups.json");
        FormView setting = Start.open("er_reimbursetype_setting", null);
        // Nothing is saved in this test, so it needs no cleanup.
        String printed = Fixtures.act(setting, "set group 8103", "addrow entryentity", "click fieldname",
            "close fieldname \"expenseentryentity.expenseitem\"", "set hidden true 0");
        assertEquals(printed, Boolean.FALSE, setting.getModel().getValue("hidden", 0));
    }

    @Test
    public void aLongLockConditionIsStoredCutAndShownWhole() {
        FormView view = Start.open("er_reimbursetype_setting", null);
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("entryentity");
        StringBuilder json = new StringBuilder();
        // Each appended chunk is 18 characters, so the loop stops after 17 chunks at 306
        // characters, past the 255 the field keeps.
        while (json.length() < 300) {
            json.append("{\"field\":\"amount\"}");
        }
        model.setValue("lockconditionjson", json.toString(), row);
        // lockconditionjson holds the first 255 characters, while lockconditionjson_tag keeps all
        // 306.
        assertEquals(255, ((String) model.getValue("lockconditionjson", row)).length());
        assertEquals(json.toString(), model.getValue("lockconditionjson_tag", row));
    }
}

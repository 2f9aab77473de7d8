package kd.fi.er.formplugin.publicbiz.bill.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectBillEditTest {

    @Test
    public void aChangeBillOfSeveralProjectsTakesNoNewRow() {
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bos_org");
        SaveServiceHelper.save(new DynamicObject[] {company});
        DynamicObject change = BusinessDataServiceHelper.newDynamicObject("er_applyprojectbill");
        change.set("billno", "PJ-CHG-1");
        change.set("company", company);
        change.set("detailtype", "biztype_changebill");
        DynamicObjectCollection rows = change.getDynamicObjectCollection("expenseentryentity");
        rows.addNew().set("wbsrcbillno", "PJ-1");
        rows.addNew().set("wbsrcbillno", "PJ-2");
        SaveServiceHelper.save(new DynamicObject[] {change});

        FormView view = Start.open("er_applyprojectbill", change.getPkValue());
        IDataModel model = view.getModel();
        view.invokeOperation("newentry", OperateOption.create());
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("多对一下推生成的变更单不允许复制或增行"));
        assertEquals(2, model.getEntryRowCount("expenseentryentity"));
    }
}

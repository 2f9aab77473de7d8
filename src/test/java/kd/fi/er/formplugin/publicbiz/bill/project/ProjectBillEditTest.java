/*
 * Checks three behaviours of the project application bill form. A stored change bill whose rows
 * name two different source bills refuses a new entry row. Two entered rows sum into the applied
 * and approved head amounts on save. A row without an expense item fails the save with a message
 * that names the entry, the row and the field.
 */
package kd.fi.er.formplugin.publicbiz.bill.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ProjectBillEditTest {

    @Test
    public void aChangeBillOfSeveralProjectsTakesNoNewRow() {
        // Saves a bare organisation record to fill the change bill's company field.
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bos_org");
        SaveServiceHelper.save(new DynamicObject[] {company});
        DynamicObject change = BusinessDataServiceHelper.newDynamicObject("er_applyprojectbill");
        change.set("billno", "PJ-CHG-1");
        change.set("company", company);
        // The change-bill detail type, together with rows from two different source bill numbers,
        // is the many-to-one case that the form refuses to extend.
        change.set("detailtype", "biztype_changebill");
        DynamicObjectCollection rows = change.getDynamicObjectCollection("expenseentryentity");
        rows.addNew().set("wbsrcbillno", "PJ-1");
        rows.addNew().set("wbsrcbillno", "PJ-2");
        SaveServiceHelper.save(new DynamicObject[] {change});

        // Reopens the stored bill by its key, so the form works on the two saved rows.
        FormView view = Start.open("er_applyprojectbill", change.getPkValue());
        IDataModel model = view.getModel();
        view.invokeOperation("newentry", OperateOption.create());
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("多对一下推生成的变更单不允许复制或增行"));
        // The refused operation leaves the two saved rows unchanged.
        assertEquals(2, model.getEntryRowCount("expenseentryentity"));
    }

    @Test
    public void twoRowsTotalAndSave() {
        Fixtures.load("publicbiz/items.json");
        FormView view = Start.open("er_applyprojectbill", null);
        IDataModel model = view.getModel();
        // Clears the default rows, so the script's rows are at indexes 0 and 1.
        model.deleteEntryData("expenseentryentity");
        String printed = Fixtures.act(view, "addrow expenseentryentity", "set expenseitem 5201 0", "set expenseamount 600 0",
                "addrow expenseentryentity", "set expenseitem 5201 1", "set expenseamount 400 1", "op save");
        // 600 + 400 = 1000 in both the applied and the approved head amounts.
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("applyamount")));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("approveamount")));
        assertTrue(printed, printed.contains("operation save: success"));
    }

    @Test
    public void aRowWithoutExpenseItemIsNotSaved() {
        FormView view = Start.open("er_applyprojectbill", null);
        view.getModel().deleteEntryData("expenseentryentity");
        // Only an amount is set on row 0, which leaves its expense item empty.
        String printed = Fixtures.act(view, "addrow expenseentryentity", "set expenseamount 100 0", "op save");
        // The message names row 1, which is row index 0 counted from one.
        assertTrue(printed, printed.contains("operation save: failed 请填写“立项明细”第1行“费用项目”字段。"));
    }
}

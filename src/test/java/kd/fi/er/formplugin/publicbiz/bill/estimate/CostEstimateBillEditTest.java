/*
 * Drives the cost-estimate bill form through its model and operations. The first test selects two
 * expense rows that have different counterparties and checks that drawing framework contracts is
 * refused with a message. It then checks that setting the related business type empties the
 * expense entry. The second test adds two rows, deletes one, saves, and checks that the approved
 * total follows the row that is left.
 */
package kd.fi.er.formplugin.publicbiz.bill.estimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class CostEstimateBillEditTest {

    /**
     * Builds, saves and returns a supplier with the given number, so an entry row's counterparty
     * refers to a stored record.
     */
    private static DynamicObject supplier(String number) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        s.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {s});
        return s;
    }

    @Test
    public void contractRowsAreDrawnForOneCounterpartyOnly() {
        FormView view = Start.open("er_costestimatebill", null);
        IDataModel model = view.getModel();
        // Clears any default rows first, so the two new rows are at indexes 0 and 1.
        model.deleteEntryData("expenseentryentity");
        model.createNewEntryRow("expenseentryentity");
        model.createNewEntryRow("expenseentryentity");
        model.getEntryRowEntity("expenseentryentity", 0).set("entrywlunit", supplier("SUP-CE-1"));
        model.getEntryRowEntity("expenseentryentity", 1).set("entrywlunit", supplier("SUP-CE-2"));
        EntryGrid grid = view.getControl("expenseentryentity");
        // Both rows are selected so that the draw compares their two counterparties.
        grid.selectRows(new int[] {0, 1});

        // The refused draw returns null and shows the refusal message that is checked next.
        assertNull(view.invokeOperation("drawframcontract", OperateOption.create()));
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("不相同的往来单位"));

        // Switching to the other business type is expected to remove every expense row.
        model.setValue("relatedbiz", "biztype_other");
        assertEquals(0, model.getEntryRowCount("expenseentryentity"));
    }

    @Test
    public void twoRowsTotalAndSave() {
        Fixtures.load("publicbiz/items.json");
        FormView view = Start.open("er_costestimatebill", null);
        // Row 1 is deleted before saving.
        String printed = Fixtures.act(view, "addrow expenseentryentity", "set expenseitem 5201 0", "set expenseamount 300 0",
                "addrow expenseentryentity", "set expenseitem 5201 1", "set expenseamount 200 1", "delrow expenseentryentity 1", "op save");
        // 300 and 200 are entered, then row 1 (the 200) is deleted, so the approved amount must be
        // 300; compareTo ignores scale.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) view.getModel().getValue("approveamount")));
        assertTrue(printed, printed.contains("operation save: success"));
    }
}

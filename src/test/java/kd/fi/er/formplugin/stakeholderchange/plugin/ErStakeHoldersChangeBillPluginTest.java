/*
 * Checks two change-entry behaviours of the stakeholder change bill. Changing a row's original
 * bill type empties its bill number and keeps the new type. Clicking the bill number of a row
 * without a type shows a message that asks for the type by its field name.
 */
package kd.fi.er.formplugin.stakeholderchange.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ErStakeHoldersChangeBillPluginTest {

    @Test
    public void choosingAnotherBillTypeClearsTheRestOfTheRow() {
        FormView view = Start.open("er_stakeholderchangebill", null);
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("changeentryentity");
        model.setValue("oribilltype", "er_dailyloanbill", row);
        model.setValue("oribillno", "LN-0001", row);
        // The second bill-type change must clear the bill number set just before it.
        model.setValue("oribilltype", "er_prepaybill", row);
        // The cleared number is an empty string, not null.
        assertEquals("", model.getValue("oribillno", row));
        assertEquals("er_prepaybill", model.getValue("oribilltype", row));
    }

    /** A click on a change row's bill number asks for the row's bill type first, by its name. */
    @Test
    public void clickOnTheBillNumberOfARowWithoutBillTypeAsksForItByName() {
        FormView view = Start.open("er_stakeholderchangebill", null);
        // Selects row 0 first, then clicks its bill-number cell while its bill type is still
        // empty.
        Fixtures.act(view, "addrow changeentryentity", "rowclick changeentryentity 0", "rowclick changeentryentity 0 oribillno");
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("请填写“原始单据类型”。"));
    }
}

/*
 * Checks the sub-account entry on the corporate account setting form: how a row's fields react to
 * edits, what a new row takes from the row above, and how saving behaves when no row is selected.
 */
package kd.fi.er.formplugin.trip.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.trip.BehindLicence;

public class CorpAccountSettingEditTest {

    @Test
    public void newSubAccountRowTakesTheMainAccountAboveAndSavingNeedsASelection() {
        FormView view = BehindLicence.open("er_corpaccountsetting", null, null);
        int first = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("mainaccountname", "MAIN-A", first);
        view.getModel().setValue("generatetime", new java.util.Date(), first);
        view.getModel().setValue("subaccountname", "SUB-1", first);
        // Setting the sub-account name clears the generate time that was set on the line before,
        // so the row reads null again.
        assertEquals(null, view.getModel().getValue("generatetime", first));

        int second = view.getModel().createNewEntryRow("entryentity");
        // A new row copies the main account name from the row above it.
        assertEquals("MAIN-A", view.getModel().getValue("mainaccountname", second));

        // No row is selected, so the save operation only shows the prompt asking for at least one
        // row.
        view.invokeOperation("save_subaccount");
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("请选择至少一条主/子账户信息"));
    }
}

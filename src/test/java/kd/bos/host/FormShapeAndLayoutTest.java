package kd.bos.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class FormShapeAndLayoutTest {

    @Test
    public void aKeyTheShapeLacksIsRefusedAndAnExpenseRowLandsUnderItsTrip() throws Exception {
        DynamicObject gridType = Fixtures.parameter(100001L, "tripreimbursetype", "grid");
        try {
            FormView grid = Start.open("er_tripreimbill_grid", null);
            assertFalse(grid.getShown().toString(), grid.isRefused());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Start start = Start.on(grid, new PrintStream(out, true, "UTF-8"));
            start.perform("set nosuchfield 1");
            // a second trip, then an expense row: under the trip the user is on, which has no expense rows yet
            start.perform("addrow tripentry");
            start.perform("addrow entryentity");
            start.perform("set orientryamount 100 0");
            String printed = out.toString("UTF-8");
            assertTrue(printed, printed.contains("er_tripreimbill_grid has no field nosuchfield"));
            DynamicObjectCollection trips = grid.getModel().getEntryEntity("tripentry");
            assertEquals(2, trips.size());
            assertEquals(0, trips.get(0).getDynamicObjectCollection("entryentity").size());
            DynamicObjectCollection expenses = trips.get(1).getDynamicObjectCollection("entryentity");
            assertEquals(printed, 1, expenses.size());
            assertEquals(0, new BigDecimal("100").compareTo(expenses.get(0).getBigDecimal("orientryamount")));
        } finally {
            Fixtures.unset(gridType);
        }
    }

    @Test
    public void aButtonClickOpensNoPickerAndATextOfTheLayoutIsATextEdit() throws Exception {
        FormView entryImport = Start.open("er_entryimport", null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Start start = Start.on(entryImport, new PrintStream(out, true, "UTF-8"));
        start.perform("click download");
        assertFalse(out.toString("UTF-8"), out.toString("UTF-8").contains("failed"));
        // a key the layout does not declare is no control of the form, never a guessed picker
        start.perform("click nosuchkey");
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.contains("er_entryimport has no control nosuchkey"));
        assertFalse(printed, printed.contains("bos_listf7"));
        FormView mergeRule = Start.open("er_invoicemergerule", null);
        assertTrue(mergeRule.getControl("userdefineruledisplay") instanceof TextEdit);
    }
}

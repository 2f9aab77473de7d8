/*
 * Tests the entry import dialog from start to finish through a Start driver. Each test opens a
 * bill and clicks one of the bill's import toolbar items. It then moves to the er_entryimport
 * child, uploads a spreadsheet from the test resources and clicks btn_upload, so the dialog hands
 * its rows back to the parent bill. Refused files are checked through the dialog's shown text and
 * its filepanel visibility. Accepted files are checked through the bill's model and its
 * "task_error" page cache entry. Reference data comes from Fixtures.load or from records saved in
 * the test, and the grid trip test unsets its parameter in a finally block.
 */
package kd.fi.er.formplugin.entryimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class EntryImportTest {

    /** The daily reimbursement's expense entry import, opened from the bill, with a file of the test data uploaded to it. */
    private static Start importFile(String name) throws Exception {
        // The item string holds the toolbar item key and its toolbar key, separated by a space,
        // because that is how perform's itemclick command takes them.
        return importFile("er_dailyreimbursebill", "expentryimport advcontoolbarap2", name);
    }

    /** A bill's entry import (its toolbar item clicked), with a file of the test data uploaded to it. */
    private static Start importFile(String formId, String item, String name) throws Exception {
        // The Start's printing goes to an in-memory stream that is thrown away, so perform's
        // output does not reach the console.
        Start start = Start.on(Start.open(formId, null), new PrintStream(new ByteArrayOutputStream()));
        start.perform("itemclick " + item);
        // Moves the Start's current view to the dialog the click opened; without this step, view()
        // would still return the bill and the upload would go to the wrong form.
        start.perform("child er_entryimport");
        FormView dialog = start.view();
        // Fails fast if the click opened some other form, rather than failing later on a missing
        // upload control.
        assertEquals("er_entryimport", dialog.getFormId());
        // The path is relative to the working directory, so the tests expect to run from the
        // project root.
        start.perform("upload btnupload src/test/resources/kd/fi/er/formplugin/entryimport/" + name);
        return start;
    }

    /** The bill the import dialog goes back to, after its rows are taken in. */
    private static IDataModel imported(Start start) {
        // The dialog is captured before the click, because its parent view is read from it
        // afterwards to reach the bill.
        FormView dialog = start.view();
        start.perform("click btn_upload");
        FormView bill = (FormView) dialog.getParentView();
        // A null task_error means the bill took the rows without error, so callers only get the
        // model of an import that went through.
        assertEquals(null, bill.getPageCache().get("task_error"));
        return bill.getModel();
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares with compareTo so that scale is ignored: "2" matches 2.00, which
        // BigDecimal.equals would reject. The message carries both values.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void aCleanFileGoesBackToTheBillRowByRow() throws Exception {
        // Saves an enabled leaf expense item with number EI-IMP, not tied to bill or org, so that
        // the file's EI-IMP cell resolves to it.
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("er_expenseitemedit");
        item.set("number", "EI-IMP");
        item.set("enable", Boolean.TRUE);
        item.set("isleaf", Boolean.TRUE);
        item.set("isrelbill", Boolean.FALSE);
        item.set("isrelorg", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] {item});
        Start start = importFile("expense_clean.xlsx");
        FormView dialog = start.view();
        // After a clean upload the file panel stays shown and the confirm button stays enabled.
        assertEquals(Boolean.TRUE, dialog.getVisible().get("filepanel"));
        assertEquals(Boolean.TRUE, dialog.getEnable().get("btn_upload"));

        start.perform("click btn_upload");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) dialog.getReturnData()).get("rowDatas");
        assertEquals(2, rows.size());
        assertEquals("120.50", rows.get(0).get("expenseamount"));
        // "excelrow" is the sheet row the data came from, so the first data row here sits on row
        // 4.
        assertEquals("4", rows.get(0).get("excelrow"));
        assertEquals("EI-IMP", rows.get(1).get("expenseitem.number"));

        FormView bill = (FormView) dialog.getParentView();
        assertEquals(null, bill.getPageCache().get("task_error"));
        // the rows come after the blank row a new bill starts with
        assertEquals(3, bill.getModel().getEntryRowCount("expenseentryentity"));
        // The first imported row lands at index 1, after the starting blank row, and keeps its
        // source sheet row "4" in itemfrom.
        assertEquals("4", bill.getModel().getValue("itemfrom", 1));
        assertEquals(item.getPkValue(), ((DynamicObject) bill.getModel().getValue("expenseitem", 2)).getPkValue());
        // The header total is compared by value, in the same way as assertAmount.
        assertEquals(0, new java.math.BigDecimal("200.50").compareTo((java.math.BigDecimal) bill.getModel().getValue("reimburseamount")));
    }

    @Test
    public void anItemKeptToOtherDepartmentsIsRefusedOnARowOfThisCostDepartment() throws Exception {
        // Besides the rows, this test loads department limits on expense items, which make one
        // row's item unavailable.
        Fixtures.load("entryimport/rows.json", "entryimport/deptitems.json");
        Start start = importFile("expense_depts.xlsx");
        FormView dialog = start.view();
        start.perform("click btn_upload");
        FormView bill = (FormView) dialog.getParentView();
        String error = bill.getPageCache().get("task_error");
        // The error must begin with the row prefix of the refused row and hold the item refusal
        // text. The assertion message shows the whole error when it fails.
        assertTrue(error, error.startsWith("第5行") && error.contains("此费用项目不可用"));
        DynamicObjectCollection rows = bill.getModel().getEntryEntity("expenseentryentity");
        // Even with the error, the last expense row ends up carrying item 931401.
        assertEquals(931401L, rows.get(rows.size() - 1).getDynamicObject("expenseitem").getPkValue());
    }

    @Test
    public void aFileOfAnotherTemplateIsRefused() throws Exception {
        // A spreadsheet of another template is refused on upload, before any click on btn_upload.
        FormView dialog = importFile("asset_template.xlsx").view();
        assertTrue(dialog.getShown().toString(), dialog.getShown().toString().contains("模板格式错误"));
        assertEquals(Boolean.FALSE, dialog.getVisible().get("filepanel"));
    }

    @Test
    public void aMissingRequiredCellOrABadTaxIsReportedByRow() throws Exception {
        // Errors from different rows come together in one shown text, each with its own row
        // prefix, and the file panel is hidden.
        FormView dialog = importFile("expense_refused.xlsx").view();
        String shown = dialog.getShown().toString();
        assertTrue(shown, shown.contains("第4行: 存在必录字段"));
        assertTrue(shown, shown.contains("第5行: 税额 [x1]"));
        assertEquals(Boolean.FALSE, dialog.getVisible().get("filepanel"));
    }

    @Test
    public void assetRowsOfTheFileBecomeThePublicReimbursementsAssetRows() throws Exception {
        // The public reimbursement's asset import sits on toolbar advcontoolbarap31 and fills the
        // assetentry entry rather than the expense rows.
        IDataModel bill = imported(importFile("er_publicreimbursebill", "assetentryimport advcontoolbarap31", "asset_clean.xlsx"));
        DynamicObjectCollection rows = bill.getEntryEntity("assetentry");
        assertEquals(2, rows.size());
        assertEquals("笔记本电脑", rows.get(0).getString("asset_name"));
        // Quantities and amounts come back as BigDecimal, so they are compared by value.
        assertAmount("2", rows.get(0).get("asset_quantity"));
        assertAmount("6000", rows.get(0).get("assetorientryamount"));
        assertAmount("1200", rows.get(1).get("assetcurentryamount"));
    }

    @Test
    public void shareRowsTakeTheirDepartmentsAndRates() throws Exception {
        Fixtures.load("entryimport/rows.json");
        IDataModel bill = imported(importFile("er_dailyreimbursebill", "ruleentryimport advcontoolbarap3", "share_clean.xlsx"));
        DynamicObjectCollection rows = bill.getEntryEntity("expenseentryentity_rule");
        assertEquals(2, rows.size());
        assertEquals(100002L, rows.get(0).getDynamicObject("entrycostdept_orgrule").getPkValue());
        assertAmount("60", rows.get(0).get("sharerate_comrule"));
        assertAmount("40", rows.get(1).get("sharerate_comrule"));
    }

    @Test
    public void aPayeeRowFindsTheEmployeesPayeeRecord() throws Exception {
        Fixtures.load("entryimport/rows.json");
        IDataModel bill = imported(importFile("er_dailyreimbursebill", "accentryimport", "payee_clean.xlsx"));
        // the row comes after the receive row a new bill starts with
        int row = bill.getEntryRowCount("accountentry") - 1;
        // Two rows: the receive row a new bill starts with, plus the one imported row.
        assertEquals(2, row + 1);
        assertEquals("er_payeer", bill.getValue("payertype", row));
        assertEquals(23701L, ((DynamicObject) bill.getValue("payer", row)).getPkValue());
        assertEquals("JSFS02", ((DynamicObject) bill.getValue("paymode", row)).getString("number"));
        assertAmount("150", bill.getValue("receiveamount", row));
    }

    @Test
    public void tripRowsGoUnderTheGridBillsTripAndSum() throws Exception {
        Fixtures.load("entryimport/rows.json");
        // Sets org 100001's tripreimbursetype parameter to grid so that the grid trip bill
        // applies. The returned object is what Fixtures.unset needs in order to undo the setting.
        DynamicObject grid = Fixtures.parameter(100001L, "tripreimbursetype", "grid");
        try {
            IDataModel bill = imported(importFile("er_tripreimbill_grid", "tripgridentryimport trip2advtoolbar", "trip_clean.xlsx"));
            // Trip expense rows are nested in the entryentity collection under the first tripentry
            // row, not at the top level.
            DynamicObjectCollection rows = bill.getEntryRowEntity("tripentry", 0).getDynamicObjectCollection("entryentity");
            assertEquals(2, rows.size());
            assertEquals(23001L, rows.get(0).getDynamicObject("expenseitem").getPkValue());
            // Compares epoch milliseconds against java.sql.Date.valueOf, which means local
            // midnight of that day.
            assertEquals(java.sql.Date.valueOf("2026-05-07").getTime(), rows.get(1).getDate("trip2startdate").getTime());
            assertAmount("75.5", bill.getValue("reimburseamount"));
        } finally {
            // Runs even when an assertion fails, so later tests do not inherit the grid setting.
            Fixtures.unset(grid);
        }
    }
}

package kd.fi.er.formplugin.entryimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EntryImportTest {

    /** The daily reimbursement's expense entry import, opened from the bill, with a file of the test data uploaded to it. */
    private static Start importFile(String name) throws Exception {
        Start start = Start.on(Start.open("er_dailyreimbursebill", null), new PrintStream(new ByteArrayOutputStream()));
        start.perform("itemclick expentryimport advcontoolbarap2");
        start.perform("child er_entryimport");
        FormView dialog = start.view();
        assertEquals("er_entryimport", dialog.getFormId());
        start.perform("upload btnupload src/test/resources/kd/fi/er/formplugin/entryimport/" + name);
        return start;
    }

    @Test
    public void aCleanFileGoesBackToTheBillRowByRow() throws Exception {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("er_expenseitemedit");
        item.set("number", "EI-IMP");
        item.set("enable", Boolean.TRUE);
        item.set("isleaf", Boolean.TRUE);
        item.set("isrelbill", Boolean.FALSE);
        item.set("isrelorg", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] {item});
        Start start = importFile("expense_clean.xlsx");
        FormView dialog = start.view();
        assertEquals(Boolean.TRUE, dialog.getVisible().get("filepanel"));
        assertEquals(Boolean.TRUE, dialog.getEnable().get("btn_upload"));

        start.perform("click btn_upload");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) dialog.getReturnData()).get("rowDatas");
        assertEquals(2, rows.size());
        assertEquals("120.50", rows.get(0).get("expenseamount"));
        assertEquals("4", rows.get(0).get("excelrow"));
        assertEquals("EI-IMP", rows.get(1).get("expenseitem.number"));

        FormView bill = (FormView) dialog.getParentView();
        assertEquals(null, bill.getPageCache().get("task_error"));
        // the rows come after the blank row a new bill starts with
        assertEquals(3, bill.getModel().getEntryRowCount("expenseentryentity"));
        assertEquals("4", bill.getModel().getValue("itemfrom", 1));
        assertEquals(item.getPkValue(), ((DynamicObject) bill.getModel().getValue("expenseitem", 2)).getPkValue());
        assertEquals(0, new java.math.BigDecimal("200.50").compareTo((java.math.BigDecimal) bill.getModel().getValue("reimburseamount")));
    }

    @Test
    public void aFileOfAnotherTemplateIsRefused() throws Exception {
        FormView dialog = importFile("asset_template.xlsx").view();
        assertTrue(dialog.getShown().toString(), dialog.getShown().toString().contains("模板格式错误"));
        assertEquals(Boolean.FALSE, dialog.getVisible().get("filepanel"));
    }

    @Test
    public void aMissingRequiredCellOrABadTaxIsReportedByRow() throws Exception {
        FormView dialog = importFile("expense_refused.xlsx").view();
        String shown = dialog.getShown().toString();
        assertTrue(shown, shown.contains("第4行: 存在必录字段"));
        assertTrue(shown, shown.contains("第5行: 税额 [x1]"));
        assertEquals(Boolean.FALSE, dialog.getVisible().get("filepanel"));
    }
}

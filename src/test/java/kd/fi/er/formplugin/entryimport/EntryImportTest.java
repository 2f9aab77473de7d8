package kd.fi.er.formplugin.entryimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EntryImportTest {

    /** A one-sheet .xlsx of text cells: the template's mark, its column codes, then the data rows. */
    private static byte[] workbook(String[]... rows) throws Exception {
        StringBuilder sheet = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        for (int r = 0; r < rows.length; r++) {
            sheet.append("<row r=\"").append(r + 1).append("\">");
            for (int c = 0; c < rows[r].length; c++) {
                sheet.append("<c r=\"").append((char) ('A' + c)).append(r + 1).append("\" t=\"inlineStr\"><is><t>")
                        .append(rows[r][c]).append("</t></is></c>");
            }
            sheet.append("</row>");
        }
        sheet.append("</sheetData></worksheet>");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            zip.write(sheet.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The daily reimbursement's expense entry import, opened from the bill, with a file uploaded to it. */
    private static Start importFile(String name, String[]... rows) throws Exception {
        Start start = Start.on(Start.open("er_dailyreimbursebill", null), new PrintStream(new ByteArrayOutputStream()));
        start.perform("itemclick expentryimport advcontoolbarap2");
        start.perform("child er_entryimport");
        FormView dialog = start.view();
        assertEquals("er_entryimport", dialog.getFormId());
        java.nio.file.Path file = java.nio.file.Files.createTempFile(name, ".xlsx");
        java.nio.file.Files.write(file, workbook(rows));
        start.perform("upload btnupload " + file);
        java.nio.file.Files.delete(file);
        return start;
    }

    private static final String[] MARK = {"费用明细 # expenseentryentity"};
    private static final String[] CODES = {"*费用项目.编码 # expenseitem.number", "*金额 # expenseamount", "税额 # taxamount"};

    @Test
    public void aCleanFileGoesBackToTheBillRowByRow() throws Exception {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("er_expenseitemedit");
        item.set("number", "EI-IMP");
        item.set("enable", Boolean.TRUE);
        item.set("isleaf", Boolean.TRUE);
        item.set("isrelbill", Boolean.FALSE);
        item.set("isrelorg", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] {item});
        Start start = importFile("clean", MARK, new String[0], CODES,
                new String[] {"EI-IMP", "120.50", "6.82"}, new String[] {"EI-IMP", "80", "0"});
        FormView dialog = start.view();
        assertEquals(Boolean.TRUE, dialog.getVisible().get("filepanel"));
        assertEquals(Boolean.TRUE, dialog.getEnable().get("btn_upload"));

        dialog.click("btn_upload");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) dialog.getReturnData()).get("rowDatas");
        assertEquals(2, rows.size());
        assertEquals("120.50", rows.get(0).get("expenseamount"));
        assertEquals("4", rows.get(0).get("excelrow"));
        assertEquals("EI-IMP", rows.get(1).get("expenseitem.number"));

        FormView bill = (FormView) dialog.getParentView();
        assertEquals(null, bill.getPageCache().get("task_error"));
        assertEquals(2, bill.getModel().getEntryRowCount("expenseentryentity"));
        assertEquals("4", bill.getModel().getValue("itemfrom", 0));
        assertEquals(item.getPkValue(), ((DynamicObject) bill.getModel().getValue("expenseitem", 1)).getPkValue());
    }

    @Test
    public void aFileOfAnotherTemplateIsRefused() throws Exception {
        FormView dialog = importFile("other", new String[] {"资产明细 # assetentry"}, new String[0], CODES,
                new String[] {"EI-IMP", "1", "0"}).view();
        assertTrue(dialog.getShown().toString(), dialog.getShown().toString().contains("模板格式错误"));
        assertEquals(Boolean.FALSE, dialog.getVisible().get("filepanel"));
    }

    @Test
    public void aMissingRequiredCellOrABadTaxIsReportedByRow() throws Exception {
        FormView dialog = importFile("bad", MARK, new String[0], CODES,
                new String[] {"", "10", "1"}, new String[] {"EI-IMP", "10", "x1"}).view();
        String shown = dialog.getShown().toString();
        assertTrue(shown, shown.contains("第4行: 存在必录字段"));
        assertTrue(shown, shown.contains("第5行: 税额 [x1]"));
        assertEquals(Boolean.FALSE, dialog.getVisible().get("filepanel"));
    }
}

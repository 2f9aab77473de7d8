package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class ImportInvoiceForDailyReimPCInOneExpenseItemTest {

    private static final String INVOICE = "{\"errcode\":\"0000\",\"data\":[{\"serialNo\":\"SN-1\",\"invoiceType\":\"1\","
            + "\"invoiceNo\":\"0001\",\"invoiceCode\":\"C1\",\"totalAmount\":113,\"amount\":100,\"taxAmount\":13,"
            + "\"salerName\":\"Shop\",\"invoiceDate\":\"2026-11-01\"}]}";

    private static Start openBill() {
        return Start.on(Start.open("er_dailyreimbursebill_inone", null), new PrintStream(new ByteArrayOutputStream()));
    }

    @Test
    public void invoicesChosenInTheCloudPageBecomeInvoiceAndExpenseRows() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
        cloud.createContext("/invoicecloud/", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    b.write(buf, 0, n);
                }
                requests.add(ex.getRequestURI().getPath() + " " + new String(b.toByteArray(), StandardCharsets.UTF_8));
            }
            byte[] body = (ex.getRequestURI().getPath().endsWith("/detail") ? INVOICE : "{\"errcode\":\"0000\",\"data\":[]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        cloud.start();
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("er_invoicecloudcfg");
        try {
            Start start = openBill();
            FormView bill = start.view();
            DynamicObject company = (DynamicObject) bill.getModel().getValue("costcompany");
            cfg.set("org", company);
            cfg.set("enable", Boolean.TRUE);
            cfg.set("taxregnum", "91440300MA5ABCDE1X");
            cfg.set("firmname", "本公司");
            SaveServiceHelper.save(new DynamicObject[] {cfg});
            ErCommonUtils.saveEMParameter((Long) company.getPkValue(), "invoiceentrycurrency", bill.getModel().getValue("currency") == null
                    ? null : ((DynamicObject) bill.getModel().getValue("currency")).getPkValue());

            start.perform("itemclick selectinvoiceallinone tbmain");
            start.perform("child er_invoicecloudpage_pc");
            FormView page = start.view();
            assertEquals("er_invoicecloudpage_pc", page.getFormId());
            start.perform("customevent invoicecloudpage invoicecloudmsg {\"success\":true,\"serialNo\":\"SN-1\"}");

            assertTrue(requests.toString(), requests.get(0).startsWith("/invoicecloud/api/invoice/detail ")
                    && requests.get(0).contains("\"serialNos\":[\"SN-1\"]"));
            DynamicObject invoice = bill.getModel().getEntryRowEntity("invoiceentry", 0);
            assertEquals("SN-1", invoice.getString("serialno"));
            assertEquals(0, new BigDecimal("113").compareTo(invoice.getBigDecimal("totalamount")));
            assertEquals(1, bill.getModel().getEntryRowCount("expenseentryentity"));
            DynamicObject expense = bill.getModel().getEntryRowEntity("expenseentryentity", 0);
            assertEquals(0, new BigDecimal("113").compareTo(expense.getBigDecimal("expenseamount")));
            assertEquals("0001", expense.getString("invoiceno_entry"));
        } finally {
            cloud.stop(0);
            if (cfg.get("org") != null) {
                ErCommonUtils.saveEMParameter((Long) ((DynamicObject) cfg.get("org")).getPkValue(), "invoiceentrycurrency", null);
            }
            cfg.set("enable", Boolean.FALSE);
            cfg.set("org", null);
            cfg.set("taxregnum", "");
            SaveServiceHelper.save(new DynamicObject[] {cfg});
        }
    }

    @Test
    public void withoutAnInvoiceCloudSettingNoPageOpens() {
        Start start = openBill();
        start.perform("itemclick selectinvoiceallinone tbmain");
        FormView bill = start.view();
        assertTrue(bill.getShown().toString(), bill.getShown().toString().contains("当前组织未启用发票云"));
        assertTrue(bill.getShownForms().isEmpty());
    }
}

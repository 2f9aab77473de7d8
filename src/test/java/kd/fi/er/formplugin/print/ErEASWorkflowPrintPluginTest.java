package kd.fi.er.formplugin.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.print.PrintRunner;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.TextField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ErEASWorkflowPrintPluginTest {

    /** The EAS approval record service (er-eas.properties points it at this machine). */
    private static HttpServer eas(final String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
        server.createContext("/eas/approvalrecords", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String text(DataRowSet row, String key) {
        TextField f = (TextField) row.getField(key);
        return f == null ? null : f.getValue();
    }

    @Test
    public void printedBillCarriesTheEasApprovalRecordsOneRowPerApprover() throws Exception {
        Fixtures.load();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_publicreimbursebill");
        bill.set("billno", "PR-EAS-1");
        bill.set("company", BusinessDataServiceHelper.loadSingle(100001L, "bos_org"));
        SaveServiceHelper.save(new DynamicObject[] {bill});

        HttpServer server = eas("[{\"aactdefname\":\"经理\",\"children\":[{\"userName\":\"张三\",\"resultName\":\"同意\"},"
                + "{\"userName\":\"李四\",\"resultName\":\"驳回\",\"message\":\"补票\"}]},{\"aactdefname\":\"会计\",\"userName\":\"王五\"}]");
        List<DataRowSet> rows;
        try {
            Fixtures.act(Start.open("er_publicreimbursebill", bill.getPkValue()), "print");
            List<PrintRunner.PrintJob> printed = PrintRunner.getPrinted();
            rows = printed.get(printed.size() - 1).getRows().get("workflow.approveline");
        } finally {
            server.stop(0);
        }
        assertEquals(3, rows.size());
        assertEquals("经理", text(rows.get(1), "activityName"));
        assertEquals("李四", text(rows.get(1), "assignee"));
        assertEquals("补票", text(rows.get(1), "message"));
        assertEquals("王五", text(rows.get(2), "assignee"));
        assertNull(text(rows.get(2), "resultName"));
    }
}

package scratch;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import com.sun.net.httpserver.HttpServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class ScratchTest {
    static final String INV = "{\"errcode\":\"0000\",\"data\":[{\"serialNo\":\"SN-1\",\"invoiceType\":\"1\",\"invoiceNo\":\"0001\",\"invoiceCode\":\"C1\",\"totalAmount\":113,\"amount\":100,\"taxAmount\":13,\"taxRate\":0.13,\"salerName\":\"Shop\",\"buyerName\":\"本公司\",\"invoiceDate\":\"2026-11-01\",\"items\":[{\"goodsName\":\"办公用品\",\"detailAmount\":100,\"taxRate\":0.13,\"taxAmount\":13}]},"
      + "{\"serialNo\":\"SN-2\",\"invoiceType\":\"1\",\"invoiceNo\":\"0002\",\"invoiceCode\":\"C1\",\"totalAmount\":212,\"amount\":200,\"taxAmount\":12,\"taxRate\":0.06,\"salerName\":\"Cafe\",\"buyerName\":\"本公司\",\"invoiceDate\":\"2026-11-02\",\"items\":[{\"goodsName\":\"餐费\",\"detailAmount\":200,\"taxRate\":0.06,\"taxAmount\":12}]}]}";

    @Test
    public void run() throws Exception {
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 18391), 0);
        cloud.createContext("/invoicecloud/", ex -> {
            byte[] body = (ex.getRequestURI().getPath().endsWith("/detail") ? INV : "{\"errcode\":\"0000\",\"data\":[]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        cloud.start(); System.setProperty("invoicecloud.api.url", "http://localhost:18391/invoicecloud");
        try {
            Start.class.getName(); Class.forName("kd.bos.host.Start");
            DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("er_invoicecloudcfg");
            cfg.set("org", BusinessDataServiceHelper.loadSingle(100001L, "bos_org"));
            cfg.set("enable", Boolean.TRUE); cfg.set("taxregnum", "91440300MA5ABCDE1X"); cfg.set("firmname", "本公司");
            SaveServiceHelper.save(new DynamicObject[] {cfg});
            System.out.println("CFG " + cfg + " -> " + kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig.getConfig(100001L) + " q=" + kd.bos.servicehelper.QueryServiceHelper.query("er_invoicecloudcfg", "id,org,enable", null));
            ErCommonUtils.saveEMParameter(100001L, "invoiceentrycurrency", 1L);
            for (String f : System.getProperty("forms", "er_dailyreimbursebill").split(";")) {
                String[] p = f.split("\\|");
                Start start = Start.on(Start.open(p[0], null), System.out);
                for (int k = 1; k < p.length; k++) start.perform(p[k]);
                if (p[0].contains("_mob") || p[0].contains("_mb")) {
                    FormView bill = start.view(); System.out.println("PARENT " + bill.getParentView());
                    for (IFormPlugin plugin : bill.getPlugins()) {
                        plugin.customEvent(new CustomEventArgs(bill, "", "alreadyBackFromInvoiceCloud", "{\"version\":\"1\",\"serialNo\":\"SN-1,SN-2\"}"));
                    }
                } else {
                start.perform("child er_invoicecloudpage_pc");
                FormView page = start.view();
                for (IFormPlugin plugin : page.getPlugins()) {
                    plugin.customEvent(new CustomEventArgs(page, "", "invoicecloudmsg", "{\"success\":true,\"serialNo\":\"SN-1,SN-2\"}"));
                }
                }
                start.perform("refresh");
            }
        } finally { cloud.stop(0); }
    }
}

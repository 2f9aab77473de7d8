package kd.fi.er.formplugin.trip.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.trip.BehindLicence;

public class ErTripCityListTest {

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** The DiDi address of the settings (trip.properties) points at this machine. */
    private static HttpServer didi(final List<String> asked) throws Exception {
        HttpServer server = null;
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
            } catch (BindException e) {
                if (i > 40) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
        server.createContext("/trip/didi/river/Auth/authorize", ex -> {
            asked.add("auth");
            answer(ex, "{\"access_token\":\"TOKEN-1\"}");
        });
        server.createContext("/trip/didi/river/City/get", ex -> {
            asked.add(ex.getRequestURI().getQuery());
            answer(ex, "{\"errno\":0,\"data\":[{\"city_id\":\"DD-CITY-7\",\"name\":\"Harbour town\"}]}");
        });
        server.start();
        return server;
    }

    @Test
    public void refreshFetchesTheCitiesOfAnEnabledSupplier() throws Exception {
        Start.plugins("er_tripcity");
        DynamicObject info = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("er_biz_info",
                new QFilter[] {new QFilter("number", "=", "DIDI")});
        if (info == null) {
            info = BehindLicence.save("er_biz_info", "number", "DIDI", "name", "DiDi");
        }
        info.set("enable", "1");
        info.set("accountid", "client-9");
        info.set("tenantid", "company-9");
        info.set("appsecurity", "secret-9");
        SaveServiceHelper.save(new DynamicObject[] {info});
        List<String> asked = new ArrayList<>();
        HttpServer server = didi(asked);
        try {
            FormView list = Start.openList("er_tripcity");
            list.itemClick("refreshtripinfobtn", null);

            assertTrue(list.getShown().toString(), list.getShown().toString().contains("商旅城市信息已更新完成"));
            assertEquals("auth", asked.get(0));
            assertTrue(asked.get(1), asked.get(1).contains("access_token=TOKEN-1") && asked.get(1).contains("client_id=client-9"));
            DynamicObjectCollection cities = QueryServiceHelper.query("er_tripcity", "name",
                    new QFilter[] {new QFilter("number", "=", "DD-CITY-7")});
            assertEquals(1, cities.size());
            assertEquals("Harbour town", cities.get(0).getString("name"));
        } finally {
            server.stop(0);
            info.set("enable", "0");
            SaveServiceHelper.save(new DynamicObject[] {info});
        }
    }
}

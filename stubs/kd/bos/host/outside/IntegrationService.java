// Replacement of the outside integration platform: runs its flows, known by number and method from the records loaded into the store, on the EAS budgets and contracts.
package kd.bos.host.outside;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpHandler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * POST isc_url with {flowNumber, method, data}: a flow of {@value #FLOW} (number, method) runs its method; a call of
 * a number that no record holds, or of a method that no record of the number names, is refused. The budget methods
 * (data: the bill) answer as the EAS facade; importContract saves each {@value #CONTRACT} whose billno no contract bill
 * has yet as an er_contractbill (the fields of its shape: billno, contractname, company, costcompany, currency,
 * contractamount, signdate, startdate, enddate, billstatus, ...) and answers the numbers imported.
 */
class IntegrationService extends OutsideService {

    static final String FLOW = "isc_flow";
    static final String CONTRACT = "eas_contract";

    /** The replacements on the addresses of the integration settings (er-isc.properties): the EAS facade, this platform, the collaboration calendar. */
    static Map<String, HttpHandler> onSettings(OutsideServices.Settings isc, Map<String, HttpHandler> services) {
        services.put(isc.get("eas_url"), new EasFacadeService());
        services.put(isc.get("isc_url"), new IntegrationService());
        services.put(isc.get("yzj_url"), new CalendarService());
        return services;
    }

    @Override
    protected Object answer(String path, Map<String, String> query, JSONObject body) {
        if (!"/".equals(path)) {
            return null;
        }
        String flow = body.getString("flowNumber");
        String method = body.getString("method");
        if (flow == null || records(FLOW, "number", flow).isEmpty()) {
            throw new IllegalArgumentException("集成方案" + flow + "不存在");
        }
        if (method == null || records(FLOW, "number", flow, "method", method).isEmpty()) {
            throw new IllegalArgumentException("集成方案" + flow + "不能执行" + method);
        }
        if ("importContract".equals(method)) {
            return importContracts();
        }
        Object answer = EasFacadeService.budget(method, JSON.parseObject(body.getString("data")));
        if (answer == null) {
            throw new IllegalArgumentException("集成方案" + flow + "不能执行" + method);
        }
        return answer;
    }

    private static JSONObject importContracts() {
        JSONArray imported = new JSONArray();
        for (DynamicObject contract : records(CONTRACT)) {
            String billno = contract.getString("billno");
            if (billno == null || !records("er_contractbill", "billno", billno).isEmpty()) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_contractbill");
            for (String name : contract.getValueNames()) {
                Object value = contract.get(name);
                if (!"id".equals(name) && !(value instanceof DynamicObjectCollection)
                        && bill.getDynamicObjectType().getProperties().containsKey(name)) {
                    bill.set(name, value);
                }
            }
            save(java.util.Collections.singletonList(bill));
            imported.add(billno);
        }
        return new JSONObject(true).fluentPut("imported", imported);
    }
}

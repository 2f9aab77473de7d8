/*
 * Base of the supplier trip services, where subclasses give only the supplier number through
 * getServer. Each function first hands its parameter map to runPlugin, which looks up an extension
 * plug-in class by the function's name in pluginMap and calls it by reflection; when one runs, the
 * function stops there. Otherwise post sends the map to the supplier and throws on a refusal. The
 * sync functions then write the answer's rows into bills found by their number together with this
 * supplier's server, and save them all in one batch.
 */
package kd.fi.er.business.trip.service.impl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.service.iservice.ITripUserInvoke;
import kd.fi.er.business.trip.supplier.TripSupplierClient;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * What the trip services of all suppliers share: each function posts its request as JSON to the
 * supplier's address (trip.properties) under the function's path and keeps what the answer brings.
 * A function with an extension plug-in (set on the business info) runs the plug-in instead: the
 * plug-in class has a public method of the function's name that takes the parameter map.
 */
public abstract class AbstractTripService implements ITripService {

    private static final Log logger = LogFactory.getLog(AbstractTripService.class);

    /** Function name to extension plug-in class. */
    protected Map<String, String> pluginMap = new HashMap<>();

    /**
     * Copies the map, so later changes to the caller's map do not reach this service; null gives
     * an empty map, so every function posts to the supplier.
     */
    public void setPluginMap(Map<String, String> pluginMap) {
        this.pluginMap = pluginMap == null ? new HashMap<String, String>() : new HashMap<>(pluginMap);
    }

    /** Runs the extension plug-in of a function if there is one; true when it ran. */
    protected boolean runPlugin(String function, Map<String, ?> params) {
        // A missing or blank entry means there is no plug-in, and the caller goes on to post its
        // own request.
        String className = pluginMap.get(function);
        if (StringUtils.isBlank(className)) {
            return false;
        }
        try {
            // A new plug-in instance is built for every call. The method is looked up by the exact
            // function name with a parameter of type Map, so a plug-in method declared with
            // HashMap is not found.
            Class<?> clazz = Class.forName(className);
            Object plugin = clazz.newInstance();
            Method method = clazz.getMethod(function, Map.class);
            method.invoke(plugin, params);
            return true;
        } catch (ReflectiveOperationException e) {
            logger.error(String.format("商旅集成,服务商[%s]扩展插件执行失败：%s", getServer(), className), e);
            throw new KDBizException(String.format("商旅集成,扩展插件执行失败：%s", className));
        }
    }

    /** Posts a function's request with a token of the supplier; a refusal ("success": false) is thrown with its message. */
    protected JSONObject post(String path, Map<String, ?> params) {
        JSONObject answer = TripSupplierClient.postJsonWithToken(getServer(), path, params);
        // Only an explicit false counts as a refusal; an answer without a "success" key passes.
        if (answer.containsKey("success") && !answer.getBooleanValue("success")) {
            throw new KDBizException(String.format("商旅集成,服务商[%s]接口请求失败：%s", getServer(), answer.getString("message")));
        }
        return answer;
    }

    @Override
    public String login(Map<String, Object> params) {
        // Leaves out every form view value, so the request sent to the supplier carries none; the
        // view is kept for opening the page afterwards.
        Map<String, Object> request = new HashMap<>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!(entry.getValue() instanceof IFormView)) {
                request.put(entry.getKey(), entry.getValue());
            }
        }
        // The plug-in gets the full map, view included, and the caller then gets null instead of
        // an address.
        if (runPlugin("login", params)) {
            return null;
        }
        JSONObject answer = post("/sso/login", request);
        String url = answer.getString("url");
        // A blank url fails even when the answer had no "success": false, and the whole answer
        // goes into the message.
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(String.format("商旅集成,服务商[%s]单点登录失败：%s", getServer(), answer.toJSONString()));
        }
        // The page opens only when a view is given under "view"; otherwise the address is just
        // returned.
        Object view = params.get("view");
        if (view instanceof IFormView) {
            ((IFormView) view).openUrl(url);
        }
        return url;
    }

    @Override
    public void synUserToTrip() {
        Map<String, Object> params = new HashMap<>(2);
        // The check runs before the query, so the plug-in gets an empty map and must find the
        // users itself.
        if (runPlugin("synUserToTrip", params)) {
            return;
        }
        // Only users with "enable" = "1" are sent, each as a row of these five fields.
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id,number,name,phone,email",
                new QFilter[]{new QFilter("enable", "=", "1")});
        params.put("users", toRows(users, "id", "number", "name", "phone", "email"));
        post("/user/sync", params);
    }

    @Override
    public void synOrgToTrip() {
        Map<String, Object> params = new HashMap<>(2);
        // As with users, the plug-in gets an empty map.
        if (runPlugin("synOrgToTrip", params)) {
            return;
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name",
                new QFilter[]{new QFilter("enable", "=", "1")});
        params.put("orgs", toRows(orgs, "id", "number", "name"));
        post("/org/sync", params);
    }

    @Override
    public ITripUserInvoke getUserInvoke() {
        // A new invoker is built on each call. It uses this service's plug-in map and server,
        // under the plug-in function name "userInvoke".
        return new ITripUserInvoke() {
            @Override
            public Object execute(Map<String, ?> params) {
                if (runPlugin("userInvoke", params)) {
                    return null;
                }
                return post("/user/syncByOrg", params);
            }
        };
    }

    /**
     * Fetches the orders of the supplier and stores them in the order bill of their kind, keyed by
     * the order number.
     */
    @Override
    public void synOrderFromTrip(Map<String, Object> params) {
        // Null becomes an empty map, so both the plug-in and post get a map.
        Map<String, Object> request = params == null ? new HashMap<String, Object>() : params;
        if (runPlugin("synOrderFromTrip", request)) {
            return;
        }
        JSONObject answer = post("/order/list", request);
        JSONArray orders = answer.getJSONArray("orders");
        if (orders == null) {
            return;
        }
        List<DynamicObject> toSave = new ArrayList<>(orders.size());
        for (int i = 0; i < orders.size(); i++) {
            JSONObject order = orders.getJSONObject(i);
            // The type may be the supplier's name, the code or the enum name: "FLIGHT" and "2"
            // both give PLANE and so the bill form er_planebill. A row with an unknown type or
            // without an order number is skipped without notice.
            TripType tripType = TripType.getTripType(order.getString("businessType"));
            String ordernum = order.getString("orderNumber");
            if (tripType == null || ordernum == null) {
                continue;
            }
            // The same order number from two suppliers gives two bills. A bill that is found is
            // updated, so a repeated sync overwrites its date, amount, status and oabillnum.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(tripType.getOrder(),
                    new QFilter[]{new QFilter("ordernum", "=", ordernum), new QFilter("server", "=", getServer())});
            if (bill == null) {
                bill = BusinessDataServiceHelper.newDynamicObject(tripType.getOrder());
                bill.set("ordernum", ordernum);
                bill.set("server", getServer());
            }
            bill.set("orderdate", order.getDate("orderDate"));
            bill.set("totalamount", order.getBigDecimal("amount"));
            bill.set("orderstatus", order.getString("orderStatus"));
            bill.set("oabillnum", order.getString("oabillnum"));
            toSave.add(bill);
        }
        // All bills go in one save; when every row was skipped, the array is empty.
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[toSave.size()]));
    }

    @Override
    public void synSettlementsFromTrip(Map<String, Object> params) {
        if (runPlugin("synSettlementsFromTrip", params)) {
            return;
        }
        JSONObject answer = post("/settlement/list", params);
        JSONArray settlements = answer.getJSONArray("settlements");
        if (settlements == null) {
            return;
        }
        List<DynamicObject> toSave = new ArrayList<>(settlements.size());
        for (int i = 0; i < settlements.size(); i++) {
            JSONObject settlement = settlements.getJSONObject(i);
            // A settlement without a bill number is skipped.
            String billnum = settlement.getString("billNumber");
            if (billnum == null) {
                continue;
            }
            // New bills get billno equal to billnum and status "1"; a bill that is found keeps its
            // status.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("er_checkingbill",
                    new QFilter[]{new QFilter("billnum", "=", billnum), new QFilter("server", "=", getServer())});
            if (bill == null) {
                bill = BusinessDataServiceHelper.newDynamicObject("er_checkingbill");
                bill.set("billno", billnum);
                bill.set("billnum", billnum);
                bill.set("server", getServer());
                bill.set("billstatusname", "1");
            }
            String operationType = settlement.getString("operationType");
            // A code such as "1" gives HOTEL and so the form er_hotelcheckingbill. An unknown code
            // is still stored as the operation type, with a null formid.
            TripType tripType = TripType.getTripType(operationType);
            bill.set("operationtype", operationType);
            bill.set("formid", tripType == null ? null : tripType.getChecking());
            bill.set("settlementamount", settlement.getBigDecimal("amount"));
            // The settlement's own settlemain wins over the request's. It is used only when it is
            // all digits, as the id of a bos_org; otherwise the bill keeps its current value.
            Object settlemain = settlement.get("settlemain") != null ? settlement.get("settlemain") : params.get("settlemain");
            if (settlemain != null && StringUtils.isNumeric(settlemain.toString())) {
                bill.set("settlemain", BusinessDataServiceHelper.loadSingle(Long.valueOf(settlemain.toString()), "bos_org"));
            }
            // The period comes from the request, not from the settlement. Its month's first and
            // last day are formatted as yyyy-MM-dd text and parsed back, which drops the time of
            // day.
            Object period = params.get("perioddate");
            if (period instanceof Date) {
                bill.set("periodstartdate", TripCommonUtil.strToDate(TripCommonUtil.getMonthFirstDay((Date) period), "yyyy-MM-dd"));
                bill.set("periodenddate", TripCommonUtil.strToDate(TripCommonUtil.getMonthLastDay((Date) period), "yyyy-MM-dd"));
            }
            toSave.add(bill);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[toSave.size()]));
    }

    @Override
    public void synImageFromTrip(Map<String, Object> params) {
        if (runPlugin("synImageFromTrip", params)) {
            return;
        }
        JSONObject answer = post("/order/image", params);
        // The answer is only logged; nothing is stored.
        logger.info("商旅集成,服务商[{}]行程单影像：{}", getServer(), answer.toJSONString());
    }

    @Override
    public void syncCheckingImageInfoFromTrip(Map<String, List<String>> params) {
        // The answer of this function is also only logged.
        if (runPlugin("syncCheckingImageInfoFromTrip", params)) {
            return;
        }
        JSONObject answer = post("/settlement/invoice", params);
        logger.info("商旅集成,服务商[{}]账单发票信息：{}", getServer(), answer.toJSONString());
    }

    /**
     * Asks for the invoices of the batches and writes the invoice code and status the supplier
     * gives into its invoice order bills of those batches (a bill's batch number is the batch's, or it with a "-n" suffix).
     */
    @Override
    public String getInvoiceDetail(Map<String, List<Object>> params) {
        // A plug-in run counts as success and gives "200".
        if (runPlugin("getInvoiceDetail", params)) {
            return "200";
        }
        JSONObject answer = post("/invoice/detail", params);
        // By this point post has already thrown on "success": false. A code other than the text
        // "200" returns the supplier's message and changes no bill.
        if (!"200".equals(answer.getString("code"))) {
            return answer.getString("message");
        }
        JSONArray invoices = answer.getJSONArray("invoices");
        if (invoices != null) {
            List<DynamicObject> toSave = new ArrayList<>(invoices.size());
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                String batchNo = invoice.getString("batchNo");
                // Batch "B1" matches the bills "B1" and "B1-2" but not "B10", because the like
                // pattern needs the dash.
                DynamicObject[] bills = BusinessDataServiceHelper.load("er_invoiceorderbill",
                        "id,batchno,invoicecode,invoicestatus",
                        new QFilter[]{new QFilter("batchno", "=", batchNo).or(new QFilter("batchno", "like", batchNo + "-%")),
                                new QFilter("server", "=", getServer())});
                // An invoice with no matching bill adds nothing to the save.
                for (DynamicObject bill : bills) {
                    bill.set("invoicecode", invoice.getString("invoiceCode"));
                    bill.set("invoicestatus", invoice.getString("invoiceStatus"));
                    toSave.add(bill);
                }
            }
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[toSave.size()]));
        }
        return "200";
    }

    /** Asks the supplier to invoice the orders, and gives the orders the batch and the state the supplier answers. */
    @Override
    public void sendInvoiceRequest(DynamicObject[] invoiceOrders) {
        // Each order is sent as its number and total amount. The list is built before the plug-in
        // check, so a plug-in sees the same orders.
        Map<String, Object> params = new HashMap<>(2);
        List<Map<String, Object>> orders = new ArrayList<>(invoiceOrders.length);
        for (DynamicObject invoiceOrder : invoiceOrders) {
            Map<String, Object> order = new HashMap<>(4);
            order.put("orderNumber", invoiceOrder.getString("ordernum"));
            order.put("amount", invoiceOrder.get("totalamount"));
            orders.add(order);
        }
        params.put("orders", orders);
        if (runPlugin("sendInvoiceRequest", params)) {
            return;
        }
        JSONObject answer = post("/invoice/apply", params);
        String batchNo = answer.getString("batchNo");
        // Every order of the call gets the same status. A missing batchNo leaves each order's
        // earlier batch in place, while the status is still overwritten.
        for (DynamicObject invoiceOrder : invoiceOrders) {
            invoiceOrder.set("invoicestatus", answer.getString("invoiceStatus"));
            if (batchNo != null) {
                invoiceOrder.set("batchno", batchNo);
            }
        }
        SaveServiceHelper.save(invoiceOrders);
    }

    /**
     * Builds one map per row, in row order, holding just the named fields; the field names become
     * the JSON keys sent to the supplier.
     */
    protected static List<Map<String, Object>> toRows(DynamicObjectCollection rows, String... fields) {
        List<Map<String, Object>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> map = new HashMap<>(fields.length);
            for (String field : fields) {
                map.put(field, row.get(field));
            }
            list.add(map);
        }
        return list;
    }
}

// Replacement of an outside travel supplier: answers the travel integration's requests from the supplier's cities, orders, statements and invoices loaded into the store.
package kd.bos.host.outside;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One travel supplier at trip.supplier.NUMBER.url. The supplier knows its clients by its own records
 * ({@value #CLIENT}: clientid, secret, signkey the DiDi sign key, enable true): an authorisation with the id and
 * secret of an enabled client gives a token (Travel No.1's /auth/token, Ctrip's ticket, DiDi's access token,
 * each request of DiDi signed with the sign key), and every later call must carry one. Records, each
 * with supplier = NUMBER: {@value #CLIENT}, {@value #CITY} (cityid, name, country, province), {@value #COMPANY} (clientid,
 * companyid, name), {@value #REGULATION} (regulationid, name, status, description), {@value #ORDER}
 * (businessType, orderNumber, orderDate, amount, orderStatus, oabillnum the trip request's number, imageUrl),
 * {@value #SETTLEMENT} (billNumber, operationType, amount, period yyyy-MM, settlemain, productType), {@value #INVOICE}
 * (batchNo, invoiceCode, invoiceStatus, orders), {@value #MAPDATA} (mapping: the number of a field mapping, and
 * the supplier's keys of one row). What the application sends it (users, organisations, pushed rows, invoice
 * requests of its orders) is kept the same way, and the answer tells what was kept. A record without a field
 * that a request asks for does not match it.
 */
class TripSupplierService extends OutsideService {

    static final String CLIENT = "tripsupplier_client";
    static final String CITY = "tripsupplier_city";
    static final String COMPANY = "tripsupplier_company";
    static final String REGULATION = "tripsupplier_regulation";
    static final String ORDER = "tripsupplier_order";
    static final String SETTLEMENT = "tripsupplier_settlement";
    static final String INVOICE = "tripsupplier_invoice";
    static final String MAPDATA = "tripsupplier_mapdata";

    private final String supplier;
    private final String address;
    /** The tokens (DiDi access tokens, Ctrip tickets, sign-on tickets) given out. */
    private final Map<String, String> tokens = new HashMap<>();

    TripSupplierService(String supplier, String address) {
        this.supplier = supplier;
        this.address = address;
    }

    @Override
    protected Object answer(String path, Map<String, String> query, JSONObject body) {
        if (path.startsWith("/river/")) {
            Map<String, Object> params = path.equals("/river/Auth/authorize") ? body : new HashMap<String, Object>(query);
            return didi(path, params, client(params.get("client_id")));
        }
        switch (path) {
            case "/auth/ticket":
                return client(body.getString("appKey"), body.getString("appSecurity")) != null
                        ? new JSONObject().fluentPut("Ticket", token("ticket")).fluentPut("Status", status(true, null))
                        : new JSONObject().fluentPut("Status", status(false, "appKey 或 appSecurity 不对"));
            case "/auth/token":
                return client(body.getString("account"), body.getString("secret")) != null
                        ? new JSONObject().fluentPut("token", token("token")).fluentPut("expiresIn", 7200)
                        : refuse("账号或密钥不对");
            case "/city/getCities":
            case "/city/getDomesticCities":
            case "/city/getInternationalCities":
                return ctripCities(path, body);
            default:
                break;
        }
        if (!"token".equals(tokens.get(body.getString("token")))) {
            return refuse("token 无效，请先取得授权");
        }
        switch (path) {
            case "/sso/login":
                return new JSONObject().fluentPut("url", address + "/sso/page?ticket=" + token("sso")
                        + "&businessType=" + StringUtils.defaultString(body.getString("businessType")));
            case "/order/list":
                return new JSONObject().fluentPut("orders", rows(mine(ORDER, "oabillnum", body.get("oabillnums"))));
            case "/order/image":
                return new JSONObject().fluentPut("images", rows(mine(ORDER, "orderNumber", list(body, "orderIds")), "oabillnum"));
            case "/settlement/list":
                return new JSONObject().fluentPut("settlements", rows(settlements(body)));
            case "/settlement/invoice":
                return new JSONObject().fluentPut("settlements", rows(mine(SETTLEMENT, "billNumber", list(body, "all"))));
            case "/invoice/detail":
                return new JSONObject().fluentPut("code", "200")
                        .fluentPut("invoices", rows(mine(INVOICE, "batchNo", list(body, "batchnos"))));
            case "/invoice/apply":
                return applyInvoice(body);
            case "/user/sync":
            case "/org/sync":
            case "/user/syncByOrg":
                return received(path.substring(1).replace('/', '_'), body.getJSONArray(path.startsWith("/org") ? "orgs"
                        : path.endsWith("ByOrg") ? "orgList" : "users"));
            default:
                return path.lastIndexOf('/') == 0 ? fieldMapping(path.substring(1), body) : null;
        }
    }

    /** The enabled client of this supplier with the id; null when it has none. */
    private DynamicObject client(Object clientId) {
        List<DynamicObject> clients = clientId == null ? new ArrayList<DynamicObject>() : mine(CLIENT, "clientid", clientId, "enable", true);
        return clients.isEmpty() ? null : clients.get(0);
    }

    /** The enabled client with the id and secret; null when they are not one of its clients'. */
    private DynamicObject client(String clientId, Object secret) {
        DynamicObject client = client(clientId);
        return client != null && secret != null && secret.equals(client.getString("secret")) ? client : null;
    }

    private static JSONObject refuse(String message) {
        return new JSONObject().fluentPut("success", false).fluentPut("message", message);
    }

    /**
     * Tokens given here are never dropped, so they stay valid for the life of the program, even
     * though the answers report expiresIn 7200 and expires_in 1800 seconds. The real suppliers
     * refuse a token once that time has passed.
     */
    private String token(String kind) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, kind);
        return token;
    }

    /** DiDi: every request signed with the sign key; the authorisation gives an access token that the others carry. */
    private Object didi(String path, Map<String, Object> params, DynamicObject client) {
        if (client == null) {
            return new JSONObject().fluentPut("errno", 401).fluentPut("errmsg", "服务商 " + supplier + " 没有这个企业客户");
        }
        if (!sign(params, client.getString("signkey")).equals(params.get("sign"))) {
            return new JSONObject().fluentPut("errno", 403).fluentPut("errmsg", "签名不对");
        }
        if (path.equals("/river/Auth/authorize")) {
            return client((String) params.get("client_id"), params.get("client_secret")) != null
                    ? new JSONObject().fluentPut("access_token", token("access_token")).fluentPut("expires_in", 1800)
                    : new JSONObject().fluentPut("errno", 401).fluentPut("errmsg", "client_id 或 client_secret 不对");
        }
        if (!"access_token".equals(tokens.get(String.valueOf(params.get("access_token"))))) {
            return new JSONObject().fluentPut("errno", 401).fluentPut("errmsg", "access_token 无效");
        }
        JSONArray data = new JSONArray();
        switch (path) {
            case "/river/City/get":
                for (DynamicObject city : mine(CITY)) {
                    data.add(new JSONObject(true).fluentPut("city_id", city.get("cityid")).fluentPut("name", city.get("name")));
                }
                return didiData(data);
            case "/river/Regulation/get":
                for (DynamicObject rule : mine(REGULATION)) {
                    data.add(new JSONObject(true).fluentPut("regulation_id", rule.get("regulationid"))
                            .fluentPut("regulation_name", rule.get("name")).fluentPut("regulation_status", rule.get("status"))
                            .fluentPut("regulation_desc", rule.get("description")));
                }
                return didiData(data);
            case "/river/Company/get":
                List<DynamicObject> companies = mine(COMPANY, "clientid", params.get("client_id"));
                return companies.isEmpty() ? new JSONObject().fluentPut("errno", 404).fluentPut("errmsg", "没有这个客户的企业")
                        : didiData(new JSONObject().fluentPut("company_id", companies.get(0).get("companyid"))
                                .fluentPut("company_name", companies.get(0).get("name")));
            case "/river/Login/getLoginEncryptStr":
                return didiData(new JSONObject().fluentPut("url", address + "/sso/page?ticket=" + token("sso")));
            default:
                return null;
        }
    }

    private static JSONObject didiData(Object data) {
        return new JSONObject(true).fluentPut("errno", 0).fluentPut("errmsg", "SUCCESS").fluentPut("data", data);
    }

    static String sign(Map<String, Object> params, String signKey) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> param : new TreeMap<>(params).entrySet()) {
            if (param.getValue() != null && !"sign".equals(param.getKey())) {
                text.append(text.length() > 0 ? "&" : "").append(param.getKey()).append('=').append(param.getValue());
            }
        }
        return md5(text + StringUtils.defaultString(signKey));
    }

    /** Ctrip: the request's ticket must be one it gave; all cities, or those in China, or those outside it. */
    private Object ctripCities(String path, JSONObject body) {
        JSONObject auth = body.getJSONObject("Auth");
        if (auth == null || !"ticket".equals(tokens.get(auth.getString("Ticket")))) {
            return new JSONObject().fluentPut("Status", status(false, "Ticket 无效"));
        }
        JSONArray cities = new JSONArray();
        for (DynamicObject city : mine(CITY)) {
            boolean china = StringUtils.isBlank(city.getString("country")) || "中国".equals(city.getString("country"));
            if (path.endsWith("getCities") || path.endsWith("getDomesticCities") == china) {
                cities.add(new JSONObject(true).fluentPut("CityID", city.get("cityid")).fluentPut("CityName", city.get("name"))
                        .fluentPut("CountryName", city.get("country")).fluentPut("ProvinceName", city.get("province")));
            }
        }
        return new JSONObject().fluentPut("Status", status(true, null)).fluentPut("CityList", cities);
    }

    private static JSONObject status(boolean success, String message) {
        return new JSONObject().fluentPut("Success", success).fluentPut("Message", message);
    }

    /** The statements of the month of perioddate (and of the settlement company and product, where both name one). */
    private List<DynamicObject> settlements(JSONObject body) {
        String month = body.getDate("perioddate") == null ? null : new SimpleDateFormat("yyyy-MM").format(body.getDate("perioddate"));
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject settlement : mine(SETTLEMENT, "period", month)) {
            if (fits(settlement, "settlemain", body.get("settlemain")) && fits(settlement, "productType", body.get("productType"))) {
                found.add(settlement);
            }
        }
        return found;
    }

    private static boolean fits(DynamicObject record, String field, Object asked) {
        return asked == null || same(record.get(field), asked);
    }

    /** An invoice request: a new batch of the supplier's orders it names, kept as accepted and being invoiced ("2"); the answer gives the batch and its state. */
    private Object applyInvoice(JSONObject body) {
        JSONArray orders = body.getJSONArray("orders");
        List<String> numbers = new ArrayList<>();
        for (int i = 0; orders != null && i < orders.size(); i++) {
            String number = orders.getJSONObject(i).getString("orderNumber");
            if (number == null || mine(ORDER, "orderNumber", number).isEmpty()) {
                return refuse("没有订单 " + number);
            }
            numbers.add(number);
        }
        if (numbers.isEmpty()) {
            return refuse("请求中没有订单");
        }
        Map<String, Object> batch = new HashMap<>();
        batch.put("supplier", supplier);
        batch.put("batchNo", "B" + System.currentTimeMillis());
        batch.put("invoiceStatus", "2");
        batch.put("orders", String.join(",", numbers));
        keep(INVOICE, batch);
        return new JSONObject().fluentPut("success", true).fluentPut("batchNo", batch.get("batchNo"))
                .fluentPut("invoiceStatus", batch.get("invoiceStatus"));
    }

    /** Users or organisations the application sent: kept as the supplier's records (tripsupplier_user_sync ...); refused when there are none. */
    private Object received(String kind, JSONArray rows) {
        if (rows == null || rows.isEmpty()) {
            return refuse("请求中没有数据");
        }
        for (Object row : rows) {
            Map<String, Object> record = new HashMap<>((JSONObject) row);
            record.put("supplier", supplier);
            keep("tripsupplier_" + kind, record);
        }
        return new JSONObject().fluentPut("success", true).fluentPut("count", rows.size());
    }

    /**
     * A field mapping's path (its number): a push ({"data": rows, "params": ...}) is kept as the rows of the
     * mapping; a pull answers the rows of the mapping that hold every key the request names, but its token, equal to its value
     * (the keys of a row are the supplier's fields it was given: the store's own key id is none of them).
     */
    private Object fieldMapping(String mapping, JSONObject body) {
        if (body.get("data") instanceof JSONArray && body.containsKey("params")) {
            if (body.getJSONArray("data").isEmpty()) {
                return refuse("请求中没有数据");
            }
            for (Object row : body.getJSONArray("data")) {
                Map<String, Object> record = new HashMap<>((JSONObject) row);
                record.put("supplier", supplier);
                record.put("mapping", mapping);
                keep(MAPDATA, record);
            }
            return new JSONObject().fluentPut("success", true).fluentPut("message", body.getJSONArray("data").size() + " 行已接收");
        }
        JSONArray rows = new JSONArray();
        for (DynamicObject record : mine(MAPDATA, "mapping", mapping)) {
            JSONObject row = json(record, "supplier", "mapping");
            boolean match = true;
            for (Map.Entry<String, Object> param : body.entrySet()) {
                match &= "token".equals(param.getKey()) || row.containsKey(param.getKey()) && same(row.get(param.getKey()), param.getValue());
            }
            if (match) {
                rows.add(row);
            }
        }
        return new JSONObject().fluentPut("success", true).fluentPut("data", rows);
    }

    /** This supplier's records of an entity, the given fields equal to the values asked. */
    private List<DynamicObject> mine(String entity, Object... fieldValues) {
        Object[] all = new Object[fieldValues.length + 2];
        all[0] = "supplier";
        all[1] = supplier;
        System.arraycopy(fieldValues, 0, all, 2, fieldValues.length);
        return records(entity, all);
    }

    private static JSONArray rows(List<DynamicObject> records, String... leaveOut) {
        JSONArray rows = new JSONArray();
        for (DynamicObject record : records) {
            String[] left = new String[leaveOut.length + 1];
            left[0] = "supplier";
            System.arraycopy(leaveOut, 0, left, 1, leaveOut.length);
            rows.add(json(record, left));
        }
        return rows;
    }

    private static Object list(JSONObject body, String key) {
        return body.getJSONArray(key) == null ? new JSONArray() : body.getJSONArray(key);
    }
}

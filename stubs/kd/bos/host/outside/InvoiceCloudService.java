// Replacement of the outside invoice cloud service: answers the application's signed JSON requests from the cloud's invoices and attachments loaded into the store.
package kd.bos.host.outside;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The invoice cloud under the address invoicecloud.api.url; each function under the path its setting
 * (invoicecloud.api.*) gives. Every request carries client_id, timestamp and sign = MD5(client_id +
 * client_secret + timestamp), checked against the enabled invoice cloud settings of the organisations
 * (er_invoicecloudcfg; a setting without a client has the client of invoicecloud.properties). Every answer is
 * {"errcode": "0000", "data": ..., "description": ...}, another errcode with the reason when it refuses.
 * Records: {@value #INVOICE} (tin, serialNo and the invoice's fields, items rows; fileName: the image it is
 * read from) and {@value #ATTACHMENT} (tin, bxd_key and the attachment's fields).
 */
class InvoiceCloudService extends OutsideService {

    static final String INVOICE = "invoicecloud_invoice";
    static final String ATTACHMENT = "invoicecloud_attachment";

    /** Function path to the name of its setting (invoicecloud.api.NAME). */
    private final Map<String, String> functions = new HashMap<>();
    private final String defaultClientId;
    private final String defaultClientSecret;
    /** The user keys given out, with the request that asked for each. */
    private final Map<String, JSONObject> userKeys = new HashMap<>();

    InvoiceCloudService(OutsideServices.Settings settings) {
        for (String key : settings.names("invoicecloud.api.")) {
            String path = settings.get(key);
            if (path.startsWith("/")) {
                functions.put(path, key.substring("invoicecloud.api.".length()));
            }
        }
        defaultClientId = settings.get("invoicecloud.client.id");
        defaultClientSecret = settings.get("invoicecloud.client.secret");
    }

    @Override
    protected Object answer(String path, Map<String, String> query, JSONObject body) {
        String function = functions.get(path);
        if (function == null) {
            return null;
        }
        String refused = checkSign(body);
        if (refused != null) {
            return refuse("1001", refused);
        }
        String tin = StringUtils.trimToNull(body.getString("tin"));
        JSONArray serialNos = body.getJSONArray("serialNos");
        switch (function) {
            case "queryDetail":
                return ok(jsonOf(invoices(tin, serialNos)));
            case "attachments":
                return ok(jsonOf(records(ATTACHMENT, "tin", tin, "bxd_key", body.getString("bxd_key"))));
            case "updateStatus":
                return ok(mark(invoices(tin, serialNos), body, "status", "bxd_key", "billNumber"));
            case "cacheSerialNos":
                return ok(mark(invoices(tin, serialNos), body, "bxd_key"));
            case "saveVoucher":
                body.put("voucher", String.valueOf(body.get("voucher")));
                return ok(mark(invoices(tin, serialNos), body, "voucher"));
            case "validate":
                return ok(validate(tin, body.getString("serialNo")));
            case "userKey":
                String userKey = UUID.randomUUID().toString();
                userKeys.put(userKey, body);
                return ok(new JSONObject().fluentPut("userKey", userKey));
            case "uploadImage":
                return upload(body.getString("userKey"), body.getString("fileUrl"));
            case "imageNotify":
                List<String> pulled = new ArrayList<>();
                for (DynamicObject invoice : records(INVOICE, "tin", tin, "billNumber", body.getString("billNumber"))) {
                    pulled.add(invoice.getString("serialNo"));
                }
                return ok(new JSONObject().fluentPut("serialNos", pulled));
            default:
                return null;
        }
    }

    /** Null when the sign is that of an enabled client (of the organisation of the tax number, when one is given). */
    private String checkSign(JSONObject body) {
        String clientId = StringUtils.defaultString(body.getString("client_id"));
        String timestamp = body.getString("timestamp");
        String sign = body.getString("sign");
        if (timestamp == null || sign == null) {
            return "请求没有签名";
        }
        String tin = StringUtils.trimToNull(body.getString("tin"));
        List<String[]> clients = new ArrayList<>();
        for (DynamicObject cfg : records("er_invoicecloudcfg", "taxregnum", tin)) {
            if (cfg.getBoolean("enable")) {
                clients.add(new String[] {StringUtils.defaultIfBlank(cfg.getString("clientid"), defaultClientId),
                        StringUtils.defaultIfBlank(cfg.getString("clientsecret"), defaultClientSecret)});
            }
        }
        if (tin == null) {
            clients.add(new String[] {defaultClientId, defaultClientSecret});
        } else if (clients.isEmpty()) {
            return "税号 " + tin + " 的企业没有开通发票云";
        }
        for (String[] client : clients) {
            if (client[0].equals(clientId) && md5(client[0] + client[1] + timestamp).equalsIgnoreCase(sign)) {
                return null;
            }
        }
        return "签名校验失败";
    }

    private static List<DynamicObject> invoices(String tin, Object serialNos) {
        return records(INVOICE, "tin", tin, "serialNo", serialNos == null ? new JSONArray() : serialNos);
    }

    private static JSONObject validate(String tin, String serialNo) {
        JSONObject data = new JSONObject(true);
        List<DynamicObject> found = invoices(tin, java.util.Collections.singletonList(serialNo));
        if (found.isEmpty()) {
            return data.fluentPut("pass", false).fluentPut("message", "发票云中没有序列号为 " + serialNo + " 的发票");
        }
        String status = found.get(0).getString("invoiceStatus");
        boolean pass = StringUtils.isBlank(status) || "0".equals(status);
        return data.fluentPut("pass", pass).fluentPut("message", pass ? "查验通过" : "发票状态异常：" + status)
                .fluentPut("invoice", json(found.get(0)));
    }

    /** The invoice read from the uploaded image: the one of the user key's company whose image file the address names. */
    private Object upload(String userKey, String fileUrl) {
        JSONObject asked = userKey == null ? null : userKeys.get(userKey);
        if (asked == null) {
            return refuse("1002", "用户令牌无效");
        }
        for (DynamicObject invoice : records(INVOICE, "tin", StringUtils.trimToNull(asked.getString("tin")))) {
            String fileName = invoice.getString("fileName");
            if (StringUtils.isNotBlank(fileName) && fileUrl != null && fileUrl.contains(fileName)) {
                invoice.set("bxd_key", asked.getString("bxd_key"));
                save(java.util.Collections.singletonList(invoice));
                return ok(new JSONObject().fluentPut("serialNo", invoice.getString("serialNo")));
            }
        }
        return refuse("1003", "影像中没有识别出发票");
    }

    /** Sets the fields of the request on the invoices; the data: how many. */
    private static JSONObject mark(List<DynamicObject> invoices, JSONObject body, String... fields) {
        for (DynamicObject invoice : invoices) {
            for (String field : fields) {
                invoice.set(field, body.get(field));
            }
        }
        save(invoices);
        return new JSONObject().fluentPut("count", invoices.size());
    }

    private static JSONArray jsonOf(List<DynamicObject> records) {
        JSONArray rows = new JSONArray();
        for (DynamicObject record : records) {
            rows.add(json(record));
        }
        return rows;
    }

    private static JSONObject ok(Object data) {
        return new JSONObject(true).fluentPut("errcode", "0000").fluentPut("data", data).fluentPut("description", "成功");
    }

    private static JSONObject refuse(String errcode, String description) {
        return new JSONObject(true).fluentPut("errcode", errcode).fluentPut("description", description);
    }
}

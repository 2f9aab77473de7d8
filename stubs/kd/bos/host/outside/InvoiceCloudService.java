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
 * (invoicecloud.api.*) gives. Every request carries the company's tax number (tin), client_id, timestamp and
 * sign = MD5(client_id + client_secret + timestamp), checked against the cloud's own clients of that tax number
 * ({@value #CLIENT}: tin, client_id, client_secret); an image upload carries instead a user key that the cloud
 * gave to such a signed request. Every answer is {"errcode": "0000", "data": ..., "description": ...}, another
 * errcode with the reason when it refuses, as it refuses an attachment list without bxd_key and an image notice
 * without billNumber. Records: {@value #CLIENT}, {@value #INVOICE} (tin, serialNo and the invoice's fields,
 * invoiceStatus "0" normal, items rows; fileName: the image it is read from) and {@value #ATTACHMENT} (tin, bxd_key and
 * the attachment's fields).
 */
class InvoiceCloudService extends OutsideService {

    static final String CLIENT = "invoicecloud_client";
    static final String INVOICE = "invoicecloud_invoice";
    static final String ATTACHMENT = "invoicecloud_attachment";

    /** Function path to the name of its setting (invoicecloud.api.NAME). */
    private final Map<String, String> functions = new HashMap<>();
    /** The user keys given out, with the request that asked for each. */
    private final Map<String, JSONObject> userKeys = new HashMap<>();

    InvoiceCloudService(OutsideServices.Settings settings) {
        for (String key : settings.names("invoicecloud.api.")) {
            String path = settings.get(key);
            if (path.startsWith("/")) {
                functions.put(path, key.substring("invoicecloud.api.".length()));
            }
        }
    }

    @Override
    protected Object answer(String path, Map<String, String> query, JSONObject body) {
        String function = functions.get(path);
        if (function == null) {
            return null;
        }
        String refused = "uploadImage".equals(function) ? null : checkSign(body);
        if (refused != null) {
            return refuse("1001", refused);
        }
        String tin = StringUtils.trimToNull(body.getString("tin"));
        JSONArray serialNos = body.getJSONArray("serialNos");
        switch (function) {
            case "queryDetail":
                return ok(jsonOf(invoices(tin, serialNos)));
            case "attachments":
                String bxdKey = StringUtils.trimToNull(body.getString("bxd_key"));
                return bxdKey == null ? refuse("1005", "请求没有单据标识 bxd_key")
                        : ok(jsonOf(records(ATTACHMENT, "tin", tin, "bxd_key", bxdKey)));
            case "updateStatus":
                return mark(invoices(tin, serialNos), body, "status", "bxd_key", "billNumber");
            case "cacheSerialNos":
                return mark(invoices(tin, serialNos), body, "bxd_key");
            case "saveVoucher":
                body.put("voucher", String.valueOf(body.get("voucher")));
                return mark(invoices(tin, serialNos), body, "voucher");
            case "validate":
                return ok(validate(tin, body.getString("serialNo")));
            case "userKey":
                String userKey = UUID.randomUUID().toString();
                userKeys.put(userKey, body);
                return ok(new JSONObject().fluentPut("userKey", userKey));
            case "uploadImage":
                return upload(body.getString("userKey"), body.getString("fileUrl"));
            case "imageNotify":
                String billNumber = StringUtils.trimToNull(body.getString("billNumber"));
                if (billNumber == null) {
                    return refuse("1005", "请求没有单据编号 billNumber");
                }
                List<String> pulled = new ArrayList<>();
                for (DynamicObject invoice : records(INVOICE, "tin", tin, "billNumber", billNumber)) {
                    pulled.add(invoice.getString("serialNo"));
                }
                return ok(new JSONObject().fluentPut("serialNos", pulled));
            default:
                return null;
        }
    }

    /** Null when the request names a tax number and is signed by a client of it. */
    private String checkSign(JSONObject body) {
        String clientId = StringUtils.defaultString(body.getString("client_id"));
        String timestamp = body.getString("timestamp");
        String sign = body.getString("sign");
        String tin = StringUtils.trimToNull(body.getString("tin"));
        if (tin == null) {
            return "请求没有企业税号";
        }
        if (timestamp == null || sign == null) {
            return "请求没有签名";
        }
        if (records(CLIENT, "tin", tin).isEmpty()) {
            return "税号 " + tin + " 的企业没有开通发票云";
        }
        for (DynamicObject client : records(CLIENT, "tin", tin, "client_id", clientId)) {
            if (md5(clientId + StringUtils.defaultString(client.getString("client_secret")) + timestamp).equalsIgnoreCase(sign)) {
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
        boolean pass = "0".equals(status);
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

    /** Sets the fields of the request on the invoices; the data: how many. Refused when none matched. */
    private static JSONObject mark(List<DynamicObject> invoices, JSONObject body, String... fields) {
        if (invoices.isEmpty()) {
            return refuse("1004", "发票云中没有请求的发票");
        }
        for (DynamicObject invoice : invoices) {
            for (String field : fields) {
                invoice.set(field, body.get(field));
            }
        }
        save(invoices);
        return ok(new JSONObject().fluentPut("count", invoices.size()));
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

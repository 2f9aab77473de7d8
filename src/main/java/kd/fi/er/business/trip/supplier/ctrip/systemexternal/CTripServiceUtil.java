package kd.fi.er.business.trip.supplier.ctrip.systemexternal;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.TripSupplierClient;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * Request building of the Ctrip enterprise interface. Every request carries an authentication
 * ticket, which Ctrip gives for the app key and security of the Ctrip business info (platformid,
 * appsecurity).
 */
public class CTripServiceUtil {

    private CTripServiceUtil() {
    }

    /**
     * A new ticket is asked for on every call; none is kept.
     */
    public static String getTicket() {
        DynamicObject bizInfo = TripCommonUtil.getBizInfo(Supplier.XIECHENG.getValue());
        if (bizInfo == null) {
            throw new KDBizException("商旅集成,未找到携程的业务信息。");
        }
        Map<String, Object> request = new HashMap<>(4);
        request.put("appKey", bizInfo.getString("platformid"));
        request.put("appSecurity", bizInfo.getString("appsecurity"));
        JSONObject answer = TripSupplierClient.postJson(Supplier.XIECHENG.getValue(), "/auth/ticket", request);
        String ticket = answer.getString("Ticket");
        // Only a missing ticket fails here, and the whole answer goes into the message.
        if (ticket == null) {
            throw new KDBizException("商旅集成,携程获取授权失败：" + answer.toJSONString());
        }
        return ticket;
    }

    /** Posts a request with the ticket to a Ctrip function and gives back the answer. */
    public static JSONObject call(String path, Map<String, Object> params) {
        // Copied so the caller's map does not get the Auth entry. An "Auth" key already in params
        // is replaced.
        Map<String, Object> request = new HashMap<>(params);
        Map<String, Object> auth = new HashMap<>(4);
        auth.put("Ticket", getTicket());
        request.put("Auth", auth);
        JSONObject answer = TripSupplierClient.postJson(Supplier.XIECHENG.getValue(), path, request);
        JSONObject status = answer.getJSONObject("Status");
        // An answer without "Status" counts as success. With a Status, Success must be true, and a
        // missing flag reads as false.
        if (status != null && !status.getBooleanValue("Success")) {
            throw new KDBizException("商旅集成,携程接口请求失败：" + status.getString("Message"));
        }
        return answer;
    }
}

package kd.fi.er.business.trip.supplier.didi.invoke;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.AbstractTripInvoke;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;

/**
 * The enterprise authorization sign-on of DiDi: DiDi answers with the address of its sign-on page
 * for the company.
 */
public class DiDiTripAuthLoginInvoke extends AbstractTripInvoke {

    private static final Log logger = LogFactory.getLog(DiDiTripAuthLoginInvoke.class);

    /** The sign-on address, or null when DiDi gave none. */
    public String login() {
        // execute logs and swallows failures, so a failed sign-on comes back as null, not as an
        // exception.
        Object data = execute();
        if (data == null) {
            return null;
        }
        // The data may come as an object, as JSON text, or as the address itself.
        if (data instanceof JSONObject) {
            return ((JSONObject) data).getString("url");
        }
        String text = data.toString();
        if (text.startsWith("{")) {
            return JSON.parseObject(text).getString("url");
        }
        return text;
    }

    @Override
    public Object execute() {
        // Copied because the call adds the common parameters and the sign to the map it gets.
        Map<String, Object> request = new HashMap<>(params);
        try {
            return DiDiServiceUtil.call("loginKey", request, "authLoginInvoke");
        } catch (RuntimeException e) {
            logger.error("商旅集成,滴滴企业授权登录失败", e);
            return null;
        }
    }
}

package kd.fi.er.business.messagepublish;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Publishes the bills' events (a trip request deleted, a loan submitted, ...) on the message
 * queue of a region, where the systems that follow them read them (er_mqmessage: region, topic,
 * content, publishtime, consumed).
 */
public class ErMessagePublisher {

    /**
     * A null message is stored as "{}", so content is never empty. The row is saved with consumed
     * false, which is how readers find messages not yet taken.
     */
    public static void publishMessageToMq(String region, String topic, Map<String, ?> message) {
        DynamicObject mqMessage = BusinessDataServiceHelper.newDynamicObject("er_mqmessage");
        mqMessage.set("region", region);
        mqMessage.set("topic", topic);
        mqMessage.set("content", message == null ? "{}" : JSON.toJSONString(message));
        mqMessage.set("publishtime", new Date());
        mqMessage.set("consumed", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{mqMessage});
    }
}

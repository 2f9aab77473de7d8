// Stand-in for the host platform: the message centre records each message sent (store entity "wf_msg_message").
package kd.bos.servicehelper.workflow;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /** Records the message; answers its id. */
    public static long sendMessage(MessageInfo message) {
        // This stub only records the message; the platform's message centre also delivers it to
        // the users.
        DynamicObject record = MemoryStore.newObject("wf_msg_message");
        record.set("message", message);
        record.set("sendtime", new java.util.Date());
        MemoryStore.saveOne(record);
        return (Long) MemoryStore.key(record.getPkValue());
    }
}

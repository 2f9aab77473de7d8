/*
 * Sends message-centre notices about checking exception lists and trip orders. For each bill it
 * picks the first user field that holds a non-zero id and formats a notice with the bill or order
 * number. It then sends the notice through one shared routine, which skips any bill without a
 * recipient.
 */
package kd.fi.er.business.message;

import java.util.ArrayList;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Messages about trip orders and checking exceptions, sent through the message centre to the
 * people concerned.
 */
public class ErMessageServiceHelper {

    /**
     * Tag put on every message this class sends.
     */
    private static final String TAG = "差旅服务";

    private static void send(Long userId, String title, String content) {
        // A null or zero user id means no message is sent, and nothing is reported.
        if (userId == null || userId == 0L) {
            return;
        }
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTag(TAG);
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        // The single recipient is wrapped in a new modifiable list.
        messageInfo.setUserIds(new ArrayList<>(Collections.singletonList(userId)));
        messageInfo.setType("message");
        messageInfo.setMobContentUrl("");
        messageInfo.setNotifyType("");
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Fields are tried in the given order, and fields missing from the bill's type are skipped;
     * null is returned when no field gives a non-zero user.
     */
    private static Long firstUser(DynamicObject bill, String... fields) {
        for (String field : fields) {
            if (bill.getDataEntityType().getProperties().containsKey(field)) {
                Long userId = ErCommonUtils.getPk(bill.get(field));
                if (userId != null && userId != 0L) {
                    return userId;
                }
            }
        }
        return null;
    }

    /**
     * Tells the people of the checking exception lists that their orders need explaining.
     */
    public static void sendMsgOfcheckingExpList(DynamicObject[] expLists, String billFormId) {
        for (DynamicObject expList : expLists) {
            // Tries the applier first, then the source booker, then the creator.
            Long userId = firstUser(expList, "applier", "sourcebookedid", "creator");
            // A bill type without a billno field puts empty text in the message.
            String billNo = expList.getDataEntityType().getProperties().containsKey("billno") ? expList.getString("billno") : "";
            send(userId, "对账异常提醒", String.format("对账异常单%s有待处理的订单，请及时说明。", billNo));
        }
    }

    /**
     * Asks the bookers of the orders to confirm them or to give feedback.
     */
    public static void sendTripOrderConfrimMessage(DynamicObject[] orders, String orderFormId, boolean isFeedback, boolean isConfirm) {
        for (DynamicObject order : orders) {
            Long userId = firstUser(order, "sourcebookedid", "sourcetravelerid", "passeger");
            String orderNum = order.getDataEntityType().getProperties().containsKey("ordernum") ? order.getString("ordernum") : "";
            // The content follows isConfirm, while the title follows isFeedback; each flag is
            // applied on its own.
            String content = isConfirm ? String.format("订单%s待确认，请及时确认。", orderNum)
                : String.format("订单%s待反馈，请及时反馈。", orderNum);
            send(userId, isFeedback ? "订单反馈提醒" : "订单确认提醒", content);
        }
    }
}

package kd.fi.er.formplugin.trip.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Start;
import kd.bos.mvc.list.AbstractListView;
import kd.fi.er.formplugin.trip.BehindLicence;

public class OrderBillListForEMTest {

    @Test
    public void pushingConfirmationsLeavesOutConfirmedOrdersAndOnNoThoseWithFeedback() {
        BehindLicence.save("er_allorderbill", "ordernum", "EM-C", "isconfirm", Boolean.TRUE);
        BehindLicence.save("er_allorderbill", "ordernum", "EM-F", "isconfirm", Boolean.FALSE, "feedback", "wrong seat");
        BehindLicence.save("er_allorderbill", "ordernum", "EM-P", "isconfirm", Boolean.FALSE);

        AbstractListView list = (AbstractListView) Start.openList("er_allorderbill");
        List<Integer> mine = new ArrayList<>();
        for (int i = 0; i < list.getData().size(); i++) {
            if (String.valueOf(list.getData().get(i).get("ordernum")).startsWith("EM-")) {
                mine.add(i);
            }
        }
        assertEquals(3, mine.size());
        list.select(mine.get(0), mine.get(1), mine.get(2));

        list.itemClick("pushmessage", null);
        assertEquals(1, list.getPrompts().size());
        assertTrue(list.answerConfirm("ok", MessageBoxResult.No));

        String shown = list.getShown().toString();
        assertTrue(shown, shown.contains("success: 成功推送消息1条，失败2条。"));
        assertTrue(shown, shown.contains("[EM-F]已反馈") && shown.contains("[EM-C]已确认"));
    }
}

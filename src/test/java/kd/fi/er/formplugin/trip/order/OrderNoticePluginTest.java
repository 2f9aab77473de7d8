package kd.fi.er.formplugin.trip.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.trip.BehindLicence;

public class OrderNoticePluginTest {

    @Test
    public void confirmingAnOrderNoticeSavesItConfirmed() {
        // Saved unconfirmed, so the confirmed panel starts hidden and the confirm button has
        // something to do.
        DynamicObject order = BehindLicence.save("er_planebill", "billno", "PL-1", "isconfirm", Boolean.FALSE);

        FormView view = BehindLicence.open("er_planebill", order.getPkValue(), null);
        assertEquals(Boolean.FALSE, view.getVisible().get("confirmed"));
        // The button asks first. Only Yes stores isconfirm and swaps the confirming panel for the
        // confirmed one.
        assertTrue(view.itemClick("confrimbutton", null));
        assertTrue(view.answerConfirm("ok", MessageBoxResult.Yes));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "er_planebill");
        // Read back from storage, so the saved value is checked and not just the view's model.
        assertTrue(String.valueOf(stored.get("isconfirm")), stored.getBoolean("isconfirm"));
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("确认成功"));
        assertEquals(Boolean.TRUE, view.getVisible().get("confirmed"));
        assertEquals(Boolean.FALSE, view.getVisible().get("confirming"));
    }
}

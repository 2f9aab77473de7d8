package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class TripTimeLineMobileEditTest {

    @Test
    public void theTimelineShowsOnceTheUserHasAnApprovedTripRequest() {
        Fixtures.load();
        DynamicObject request = BusinessDataServiceHelper.newDynamicObject("er_tripreqbill");
        request.set("billno", "TR-TIMELINE-1");
        request.set("billstatus", "E");
        request.set("bizdate", new java.util.Date());
        request.set("applier", BusinessDataServiceHelper.loadSingle(100001L, "bos_user"));
        SaveServiceHelper.save(new DynamicObject[] {request});
        FormView view = Start.open("er_timeline", null);
        assertEquals(Boolean.TRUE, view.getVisible().get("timelineflex"));
    }
}

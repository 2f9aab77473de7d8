package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;
import kd.fi.er.formplugin.trip.BehindLicence;

public class GetCheckingBillPluginTest {

    /**
     * Saves at once, so the next click sees the new state.
     */
    private static void enable(DynamicObject info, String enable) {
        info.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[] {info});
    }

    @Test
    public void statementsAreNotFetchedFromADisabledSupplierNorMealsFromDiDi() {
        // Reuses the business info numbered DIDI if one exists.
        DynamicObject info = BusinessDataServiceHelper.loadSingle("er_biz_info", new QFilter[] {new QFilter("number", "=", "DIDI")});
        if (info == null) {
            info = BehindLicence.save("er_biz_info", "number", "DIDI", "name", "DiDi", "enable", "0");
        }
        try {
            enable(info, "0");
            FormView view = BehindLicence.open("er_getcheckingbill", null, null);
            view.getModel().setValue("server", "DIDI");
            view.getModel().setValue("producttype", "8");
            view.click("btnok");
            assertTrue(view.getShown().toString(), view.getShown().toString().contains("服务商已被禁用"));

            // The same view is clicked again. Product type "8" is refused with its own message,
            // and the view stays open.
            enable(info, "1");
            view.click("btnok");
            assertTrue(view.getShown().toString(), view.getShown().toString().contains("滴滴暂不支持用餐业务"));
            assertTrue(view.getShown().toString(), !view.isClosed());
        } finally {
            enable(info, "0");
        }
    }

    /** A fetch that fails goes back to the list once, as failed. */
    @Test
    public void aFailedFetchFromQichengIsReturnedAsFailedOnly() {
        // No supplier records are loaded for QICHENG, so its fetch fails.
        DynamicObject info = BehindLicence.save("er_biz_info", "number", "QICHENG", "name", "Qicheng", "enable", "1");
        try {
            FormView view = BehindLicence.open("er_getcheckingbill", null, null);
            Fixtures.act(view, "set server QICHENG", "set producttype 1", "set perioddate 2026-04-01", "click btnok");
            assertTrue(view.getShown().toString(), view.getShown().toString().contains("isSuccess=false"));
            // The failure must be reported once, with no success reported alongside it.
            assertFalse(view.getShown().toString(), view.getShown().toString().contains("isSuccess=true"));
        } finally {
            enable(info, "0");
        }
    }
}

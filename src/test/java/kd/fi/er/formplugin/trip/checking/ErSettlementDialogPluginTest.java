package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.trip.BehindLicence;

public class ErSettlementDialogPluginTest {

    private static FormView dialog(Object settlementId, String type) {
        Map<String, Object> params = new HashMap<>();
        JSONArray orders = new JSONArray();
        orders.add(settlementId);
        params.put("orders", orders);
        params.put("formId", "er_planecheckingbill");
        params.put("show", Boolean.TRUE);
        params.put("type", type);
        return Start.open("er_settlementdialog", null, params);
    }

    @Test
    public void revertingASettlementMarksItAndItsDetailsWithTheReason() {
        DynamicObject settlement = BehindLicence.save("er_planecheckingbill", "ordernum", "SD-1", "totalamount",
                new BigDecimal("350"), "checkingbillnum", "CK90-1", "isbalance", "1", "isreconciliation", Boolean.FALSE);
        DynamicObject detail = BehindLicence.save("er_allcheckingbill", "checkingid", String.valueOf(settlement.getPkValue()),
                "isbalance", "1", "isreconciliation", Boolean.TRUE);

        FormView view = dialog(settlement.getPkValue(), "3");
        view.click("btnok");
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("请输入原因"));

        view.getModel().setValue("reason", "wrong amount");
        view.click("btnok");

        DynamicObject s = BusinessDataServiceHelper.loadSingle(settlement.getPkValue(), "er_planecheckingbill");
        assertEquals("3", s.getString("isbalance"));
        assertEquals("wrong amount", s.getString("balanceremark"));
        assertTrue(s.getBoolean("isreconciliation"));
        DynamicObject d = BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "er_allcheckingbill");
        assertEquals("3", d.getString("isbalance"));
        assertEquals(Boolean.FALSE, d.getBoolean("isreconciliation"));
    }
}

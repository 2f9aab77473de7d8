package kd.fi.er.formplugin.mealapplicationbill.web.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ErMealApplicationBillPluginTest {

    @Test
    public void mealApplicationIsRefusedWithoutTheEscEntLicence() {
        FormView view = Start.open("er_mealapplication_bill", null);
        assertTrue(view.isRefused());
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("央国企招待/会议费管理分组许可"));
    }

    /** Behind the licence check: the bill with its editing plug-in alone. */
    @Test
    public void dinnerAmountIsConvertedIntoTheBillCurrency() {
        Fixtures.load("meal/mealbill.json");
        FormView view = Fixtures.openBill("er_mealapplication_bill", 7101L, new ErMealApplicationBillPlugin());
        view.getModel().setValue("dinneramount", new BigDecimal("200"));
        assertEquals(0, new BigDecimal("1300").compareTo((BigDecimal) view.getModel().getValue("tripamount")));
    }
}

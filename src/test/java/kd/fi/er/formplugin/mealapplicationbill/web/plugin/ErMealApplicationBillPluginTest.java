/*
 * Tests the meal application bill. Opened directly, it is refused for lack of the licence.
 * BehindLicence opens it past that check so that the amount and cost-company rules can be tested.
 * The last two tests load the meal fixtures and open bill 7101.
 */
package kd.fi.er.formplugin.mealapplicationbill.web.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;
import kd.fi.er.formplugin.trip.BehindLicence;

public class ErMealApplicationBillPluginTest {

    @Test
    public void mealApplicationIsRefusedWithoutTheEscEntLicence() {
        FormView view = Start.open("er_mealapplication_bill", null);
        assertTrue(view.isRefused());
        // The refusal message names the licence group the bill needs.
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("央国企招待/会议费管理分组许可"));
    }

    /** Behind the licence check: the dinner amount in the bill currency. */
    @Test
    public void dinnerAmountIsConvertedIntoTheBillCurrency() {
        Fixtures.load("meal/mealbill.json");
        FormView view = BehindLicence.open("er_mealapplication_bill", 7101L, null);
        view.getModel().setValue("dinneramount", new BigDecimal("200"));
        // 200 in, 1300 out: the fixture sets a factor of 6.5 between the dinner amount and the
        // bill currency.
        assertEquals(0, new BigDecimal("1300").compareTo((BigDecimal) view.getModel().getValue("tripamount")));
    }

    /** Behind the licence check: the cost company may not be cleared, and one of another base currency brings that currency. */
    @Test
    public void costCompanyStaysAndBringsItsBaseCurrency() {
        // branch.json adds the company of another base currency that is picked below.
        Fixtures.load("meal/mealbill.json", "meal/branch.json");
        FormView view = BehindLicence.open("er_mealapplication_bill", 7101L, null);
        // Clearing the cost company is undone, and company 100001 stays.
        Fixtures.act(view, "set costcompany null");
        assertEquals(100001L, ((DynamicObject) view.getModel().getValue("costcompany")).getPkValue());
        // Picking company 100006 brings its base currency, key 2, with exchange rate 1 and quote
        // type "0".
        Fixtures.act(view, "pick costcompany 100006");
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) view.getModel().getValue("exchangerate")));
        assertEquals("0", view.getModel().getValue("stdexpquotetype"));
    }
}

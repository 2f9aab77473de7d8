package kd.fi.er.formplugin.daily.web.apply;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ErApplyBaseBillEditTest {

    private static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void appliedAmountGivesLoanableAmountsAndBillTotals() {
        Fixtures.load("daily/applybill.json");
        FormView view = Start.open("er_dailyapplybill", 7401L);
        Fixtures.act(view, "set expenseamount 100.00 0");
        IDataModel model = view.getModel();
        assertAmount("100", model.getValue("canloanamount", 0));
        assertAmount("650", model.getValue("canloancurramount", 0));
        assertAmount("650", model.getValue("applyamount"));
        assertAmount("650", model.getValue("approveamount"));
        assertAmount("650", model.getValue("billcanloanamount"));
    }
}

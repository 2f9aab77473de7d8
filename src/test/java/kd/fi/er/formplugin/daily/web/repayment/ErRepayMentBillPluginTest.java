package kd.fi.er.formplugin.daily.web.repayment;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ErRepayMentBillPluginTest {

    private static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void repaymentAmountIsConvertedAndTotalled() {
        Fixtures.load("daily/repaymentbill.json");
        FormView view = Start.open("er_repaymentbill", 7301L);
        Fixtures.act(view, "set orirepayamount 100.00 0");
        IDataModel model = view.getModel();
        assertAmount("650", model.getValue("repayamount", 0));
        assertAmount("650", model.getValue("repayapproveamount", 0));
        assertAmount("650", model.getValue("reverserepayamount", 0));
        assertAmount("700", model.getValue("amount"));
        assertAmount("700", model.getValue("totalnotactrecamt"));
    }
}

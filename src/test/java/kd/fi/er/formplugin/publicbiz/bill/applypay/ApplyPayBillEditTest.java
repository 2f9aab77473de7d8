/*
 * Checks how the apply-pay bill derives its totals from its receive rows. Approved amounts are
 * capped by the row's receive amount and drive the unpaid amounts, and the loan amount sums the
 * receive amounts.
 */
package kd.fi.er.formplugin.publicbiz.bill.applypay;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ApplyPayBillEditTest {

    /**
     * compareTo ignores scale, so 100 matches 100.00; the actual value is printed as the failure
     * message.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(String.valueOf(actual), 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void theApprovedAmountStaysWithinTheReceiveAmountAndSetsWhatIsUnpaid() {
        FormView view = Start.open("er_applypaybill", null);
        IDataModel model = view.getModel();
        // The set on row 1 relies on the bill holding two receive rows after a single addrow.
        Fixtures.act(view, "addrow accountentry", "set orireceiveamount 100 0", "set orireceiveamount 50 1",
                "set accapproveamount 150 0");
        // Approving 150 on a row that receives 100 is cut to 100; unpaid is then 100 on row 0 plus
        // 50 on row 1, which is 150.
        assertAmount("100", model.getValue("accapproveamount", 0));
        assertAmount("100", model.getValue("oriaccnotpayamount", 0));
        assertAmount("50", model.getValue("accnotpayamount", 1));
        assertAmount("150", model.getValue("notpayamount"));

        Fixtures.act(view, "set accapproveamount 60 0");
        // Approving 60 on row 0 gives 60 + 50 from row 1 = 110, both approved and unpaid.
        assertAmount("110", model.getValue("approveamount"));
        assertAmount("60", model.getValue("oriaccnotpayamount", 0));
        assertAmount("110", model.getValue("notpayamount"));
    }

    @Test
    public void theLoanAmountIsTheSumOfTheReceiveRows() {
        FormView view = Start.open("er_applypaybill", null);
        Fixtures.act(view, "addrow accountentry", "set orireceiveamount 100 0");
        assertAmount("100", view.getModel().getValue("loanamount"));
        Fixtures.act(view, "set orireceiveamount 50 1");
        assertAmount("150", view.getModel().getValue("loanamount"));
    }
}

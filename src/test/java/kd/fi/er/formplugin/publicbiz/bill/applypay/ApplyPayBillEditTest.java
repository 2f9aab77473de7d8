package kd.fi.er.formplugin.publicbiz.bill.applypay;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

public class ApplyPayBillEditTest {

    private static void assertAmount(String expected, Object actual) {
        assertEquals(String.valueOf(actual), 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void theApprovedAmountStaysWithinTheReceiveAmountAndSetsWhatIsUnpaid() {
        FormView view = Start.open("er_applypaybill", null);
        IDataModel model = view.getModel();
        model.deleteEntryData("accountentry");
        int row = model.createNewEntryRow("accountentry");
        model.setValue("accexchangerate", BigDecimal.ONE, row);
        model.setValue("oriaccpayedamount", new BigDecimal("20"), row);
        model.setValue("accpayedamount", new BigDecimal("20"), row);
        model.setValue("orireceiveamount", new BigDecimal("100"), row);
        assertAmount("100", model.getValue("accapproveamount", row));

        model.setValue("accapproveamount", new BigDecimal("150"), row);
        assertAmount("100", model.getValue("accapproveamount", row));

        model.setValue("accapproveamount", new BigDecimal("60"), row);
        assertAmount("60", model.getValue("approveamount"));
        assertAmount("40", model.getValue("oriaccnotpayamount", row));
        assertAmount("40", model.getValue("notpayamount"));
    }
}

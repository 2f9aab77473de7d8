package kd.fi.er.formplugin.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ExpensePoolBillPlugInTest {

    /** A new expense record is the signed-in user's, in his company's currency; saved, it pushes to a reimbursement row. */
    @Test
    public void aNewRecordOfTheUserPushesToAReimbursementRow() {
        Fixtures.load("pool/expenseitems.json");
        FormView view = Start.open("er_expense_recordbill", null);
        IDataModel model = view.getModel();
        assertEquals(100001L, ((DynamicObject) model.getValue("applier")).getPkValue());
        assertEquals(100001L, ((DynamicObject) model.getValue("company")).getPkValue());
        assertEquals(1L, ((DynamicObject) model.getValue("currency")).getPkValue());
        String printed = Fixtures.act(view, "set expenseitem 8601", "set expenseamount 100", "op save", "push er_dailyreimbursebill");
        assertTrue(printed, printed.matches("(?s).*target er_dailyreimbursebill: .*expenseentryentity=\\[\\{id=[1-9]\\d*, seq=1, "
            + "expenseitem=<8601 POOL-OFFICE 办公费>, .*entrycurrency=<1 CNY 人民币>, orientryamount=100.00, .*wbsrcbillid="
            + model.getDataEntity().getPkValue() + ",.*"));
    }

    /** An expense record of 159 with a 9% rate and an airport fee of 50. */
    private static FormView open() {
        FormView view = Start.open("er_expense_recordbill", null);
        Fixtures.act(view, "set airportconstructionfee 50", "set taxrate 9", "set expenseamount 159");
        return view;
    }

    @Test
    public void theExpenseAmountSplitsIntoTaxAndNetAfterTheAirportFee() {
        IDataModel model = open().getModel();
        assertEquals(new BigDecimal("9.00"), model.getValue("taxamount"));
        assertEquals(new BigDecimal("150.00"), model.getValue("orientryamount"));
    }

    @Test
    public void anItemWithoutAirportFeesDropsTheFeeFromTheTaxBase() {
        Fixtures.load("pool/expenseitems.json");
        FormView view = open();
        Fixtures.act(view, "set expenseitem 8602");
        IDataModel model = view.getModel();
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("airportconstructionfee")));
        assertEquals(new BigDecimal("13.13"), model.getValue("taxamount"));
    }
}

package kd.fi.er.formplugin.pool;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ExpensePoolBillPlugInTest {

    /** An expense record of 159 with a 9% rate and an airport fee of 50. */
    private static FormView open() {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("number", "CNY-P");
        currency.set("amtprecision", 2);
        SaveServiceHelper.save(new DynamicObject[] {currency});

        FormView view = Start.open("er_expense_recordbill", null);
        IDataModel model = view.getModel();
        model.setValue("currency", currency);
        model.setValue("airportconstructionfee", new BigDecimal("50"));
        model.setValue("taxrate", new BigDecimal("9"));
        model.setValue("expenseamount", new BigDecimal("159"));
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
        FormView view = open();
        IDataModel model = view.getModel();
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("er_expenseitemedit");
        item.set("number", "POOL-HOTEL");
        item.set("attribute", "5");
        SaveServiceHelper.save(new DynamicObject[] {item});
        model.setValue("expenseitem", item);

        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("airportconstructionfee")));
        assertEquals(new BigDecimal("13.13"), model.getValue("taxamount"));
    }
}

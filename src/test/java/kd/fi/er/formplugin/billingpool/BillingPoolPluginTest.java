package kd.fi.er.formplugin.billingpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillingPoolPluginTest {

    private static DynamicObject taxRate(int percent) {
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bd_taxrate");
        rate.set("number", "T" + percent);
        rate.set("taxrate", BigDecimal.valueOf(percent));
        SaveServiceHelper.save(new DynamicObject[] {rate});
        return rate;
    }

    private static int row(IDataModel model, DynamicObject rate, String amount) {
        int row = model.createNewEntryRow("entryentity");
        model.setValue("invoiceitembasetaxrate", rate, row);
        model.setValue("entryamount", new BigDecimal(amount), row);
        return row;
    }

    @Test
    public void rowAmountsSplitOutTheirTaxAndAddUpInTheHeader() {
        FormView view = Start.open("er_billingpool", null);
        IDataModel model = view.getModel();
        DynamicObject rate13 = taxRate(13);
        row(model, rate13, "113");
        row(model, rate13, "226");

        assertEquals(0, new BigDecimal("13").compareTo((BigDecimal) model.getValue("invoiceitemtaxamount", 0)));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("excludeamount", 0)));
        assertEquals(0, new BigDecimal("339").compareTo((BigDecimal) model.getValue("totalamount")));
        assertEquals(0, new BigDecimal("39").compareTo((BigDecimal) model.getValue("taxamount_invoice")));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) model.getValue("invoicenotaxamount")));
        assertEquals(rate13.getPkValue(), ((DynamicObject) model.getValue("basealltaxrate")).getPkValue());
    }

    @Test
    public void rowsOfDifferentRatesLeaveTheHeaderRateEmpty() {
        FormView view = Start.open("er_billingpool", null);
        IDataModel model = view.getModel();
        row(model, taxRate(13), "113");
        row(model, taxRate(6), "106");

        assertEquals(0, new BigDecimal("19").compareTo((BigDecimal) model.getValue("taxamount_invoice")));
        assertNull(model.getValue("basealltaxrate"));
    }
}

/*
 * Exercises the billing pool bill. It covers adding entry rows, splitting each row's tax-inclusive
 * amount into tax and net, the header totals and rate, and the unaudit and delete status checks.
 * taxRate and row set values straight on the data model, while the fixture-driven tests act on the
 * view through toolbar clicks and field sets.
 */
package kd.fi.er.formplugin.billingpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class BillingPoolPluginTest {

    /**
     * Saves a bd_taxrate that holds the whole percent and is numbered after it; for example,
     * taxRate(13) stores 13 under number T13.
     */
    private static DynamicObject taxRate(int percent) {
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bd_taxrate");
        rate.set("number", "T" + percent);
        rate.set("taxrate", BigDecimal.valueOf(percent));
        SaveServiceHelper.save(new DynamicObject[] {rate});
        return rate;
    }

    /**
     * Appends an entry row, sets its tax rate and its tax-inclusive amount, and returns the new
     * row's index.
     */
    private static int row(IDataModel model, DynamicObject rate, String amount) {
        int row = model.createNewEntryRow("entryentity");
        model.setValue("invoiceitembasetaxrate", rate, row);
        model.setValue("entryamount", new BigDecimal(amount), row);
        return row;
    }

    /** A new bill takes rows from its entry toolbar only once it has an invoice type; the rows split out their tax and add up in the header. */
    @Test
    public void rowsAddedThroughTheToolbarSplitOutTheirTaxAndAddUpInTheHeader() {
        Fixtures.load("billingpool/invoicetypes.json");
        FormView view = Start.open("er_billingpool", null);
        IDataModel model = view.getModel();
        assertEquals(100001L, ((DynamicObject) model.getValue("applier")).getPkValue());
        String refused = Fixtures.act(view, "itemclick addnewrow");
        assertTrue(refused, refused.contains("请先选择发票类型。"));
        assertEquals(0, model.getEntryRowCount("entryentity"));

        // Worked numbers at 13%: row 0 is 113, split into 100 net and 13 tax, and row 1 is 226,
        // split into 200 net and 26 tax. The header then sums to 339 total, 39 tax and 300 net.
        // Because both rows share rate 8302, the header rate takes that rate.
        Fixtures.act(view, "set invoicetype 8301", "itemclick addnewrow", "itemclick addnewrow",
            "set invoiceitembasetaxrate 8302 0", "set invoiceitembasetaxrate 8302 1", "set entryamount 113 0", "set entryamount 226 1");
        assertEquals(0, new BigDecimal("13").compareTo((BigDecimal) model.getValue("invoiceitemtaxamount", 0)));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("excludeamount", 0)));
        assertEquals(0, new BigDecimal("339").compareTo((BigDecimal) model.getValue("totalamount")));
        assertEquals(0, new BigDecimal("39").compareTo((BigDecimal) model.getValue("taxamount_invoice")));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) model.getValue("invoicenotaxamount")));
        assertEquals(8302L, ((DynamicObject) model.getValue("basealltaxrate")).getPkValue());
    }

    @Test
    public void rowsOfDifferentRatesLeaveTheHeaderRateEmpty() {
        // No fixture is loaded here; both rates are saved on the spot by taxRate.
        FormView view = Start.open("er_billingpool", null);
        IDataModel model = view.getModel();
        row(model, taxRate(13), "113");
        row(model, taxRate(6), "106");

        // 13% of 113 is 13 tax and 6% of 106 is 6 tax, which gives 19. The two rows' rates differ,
        // so basealltaxrate stays null.
        assertEquals(0, new BigDecimal("19").compareTo((BigDecimal) model.getValue("taxamount_invoice")));
        assertNull(model.getValue("basealltaxrate"));
    }

    @Test
    public void anAuditedBillIsUnauditedFromTheList() {
        Fixtures.load("billingpool/audited.json");
        Fixtures.act(Start.openList("er_billingpool"), "select 0", "itemclick tblunaudit");
        assertEquals("B", BusinessDataServiceHelper.loadSingle(8401L, "er_billingpool").getString("billstatus"));
    }

    /** An audited bill is not deleted, and a bill un-audited once is not un-audited again. */
    @Test
    public void anAuditedBillIsNotDeletedNorAnUnauditedOneUnauditedAgain() {
        Fixtures.load("billingpool/audited.json");
        // All three operations run in order on one view of bill 8401. Delete fails because the
        // bill is audited, the first unaudit succeeds, and the second unaudit fails because the
        // bill is no longer audited. The messages of all three land in the returned text.
        String printed = Fixtures.act(Start.open("er_billingpool", 8401L), "op delete", "op unaudit", "op unaudit");
        assertTrue(printed, printed.contains("operation delete: failed 单据已提交或已审核，不能删除。"));
        assertTrue(printed, printed.contains("operation unaudit: failed 单据未审核，不能反审核。"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(8401L, "er_billingpool").getString("billstatus"));
    }
}

/*
 * Drives the public reimbursement bill form through scripted actions and checks the values its
 * model computes. Each test opens a fresh bill with Start.open, sometimes after loading fixture
 * data. It then passes action strings such as addrow, set and op to Fixtures.act, whose returned
 * text carries the operation results. Assertions read back header fields, entry row fields by
 * index, and the text of a label control.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class PublicReimBillEditTest {

    /**
     * Compares with BigDecimal.compareTo, so scale is ignored and "200" matches a model value of
     * 200.00. The printed actual value is the failure message. A null or non-BigDecimal actual
     * throws instead of failing the assertion.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(String.valueOf(actual), 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void twoExpenseRowsAndAnAssetRowTotalSaveAndSubmit() {
        Fixtures.load("publicbiz/items.json");
        FormView view = Start.open("er_publicreimbursebill", null);
        // Each set names its row index within its own entry. The second expense row is therefore
        // 1, while the asset row, the first in assetentry, is 0.
        String printed = Fixtures.act(view, "addrow expenseentryentity", "set expenseitem 5201 0", "set expenseamount 120.50 0",
                "addrow expenseentryentity", "set expenseitem 5201 1", "set expenseamount 79.50 1",
                "addrow assetentry", "set assettaxrate 13 0", "set assetorientryamount 1000 0", "op save", "op submit");
        IDataModel model = view.getModel();
        // Both header totals come from the two expense rows only, 120.50 + 79.50 = 200, so the
        // asset row's 1130 does not enter them.
        assertAmount("200", model.getValue("reimburseamount"));
        assertAmount("200", model.getValue("approveamount"));
        assertAmount("79.50", model.getValue("expeapprovecurramount", 1));
        // Tax is the rate taken as a percent of the original amount, 1000 × 13% = 130. The asset
        // total adds the tax back, 1000 + 130 = 1130.
        assertAmount("130", model.getValue("assettaxamount", 0));
        assertAmount("1130", model.getValue("assetexpenseamount", 0));
        assertTrue(printed, printed.contains("operation submit: success"));
        assertEquals("B", model.getValue("billstatus"));
    }

    @Test
    public void thePayerShowsItsPrepayBalanceInTheBillsCostCompany() {
        Fixtures.load("publicbiz/prepaybalance.json");
        FormView view = Start.open("er_publicreimbursebill", null);
        Fixtures.act(view, "set billpayerid 931060");
        // The expected text is the prepay balance from the loaded fixture for payer 931060,
        // formatted with its currency sign.
        assertEquals("¥500.50", ((Label) view.getControl("lab_totalbillpayeramount")).getText());
    }

    /** With an employee payer, a cleared applier clears the payer, and the applier picked again is the payer again. */
    @Test
    public void theEmployeePayerFollowsAClearedAndRepickedApplier() {
        FormView view = Start.open("er_publicreimbursebill", null);
        Fixtures.act(view, "set applier");
        assertNull(view.getModel().getValue("billpayerid"));
        Fixtures.act(view, "set applier 100001");
        assertEquals(100001L, ((DynamicObject) view.getModel().getValue("billpayerid")).getPkValue());
    }

    /** On a contract bill a payee row added for an employee payer without a default account leaves the row entered before it. */
    @Test
    public void aPayeeRowAddedOnAContractBillKeepsTheRowBefore() {
        FormView view = Start.open("er_publicreimbursebill", null);
        Fixtures.act(view, "set detailtype biztype_contract", "addrow accountentry", "set payername Alice 0",
                "set payeraccount 6222001 0", "addrow accountentry");
        assertEquals("Alice", view.getModel().getValue("payername", 0));
        assertEquals("6222001", view.getModel().getValue("payeraccount", 0));
    }
}

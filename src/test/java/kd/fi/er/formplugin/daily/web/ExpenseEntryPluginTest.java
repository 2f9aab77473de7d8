/*
 * Checks how an expense row's amounts, exchange rate and required fields are derived when the row
 * is edited or the bill opens. Tests open stored bill 7001 or a new bill, then read the row's
 * local, approved and receive amounts, its quote type and rate, or a control's must-input flag.
 * Two tests change shared state, a system parameter and the request's user. Each restores that
 * state in a finally block, so later tests see it unchanged.
 */
package kd.fi.er.formplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ExpenseEntryPluginTest {

    /**
     * 100 in the row's currency becomes 650 in local currency, a factor of 6.5. The approved
     * amount copies the row amount, and the approved local and receive amounts copy the local one.
     */
    @Test
    public void dailyReimbursementExpenseAmountGivesLocalApprovedAndPayeeAmounts() {
        Fixtures.load("daily/reimbursebill.json");
        FormView view = Start.open("er_dailyreimbursebill", 7001L);
        Fixtures.act(view, "set expenseamount 100.00 0");
        IDataModel model = view.getModel();
        assertEquals(0, new BigDecimal("650").compareTo((BigDecimal) model.getValue("currexpenseamount", 0)));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("expeapproveamount", 0)));
        assertEquals(0, new BigDecimal("650").compareTo((BigDecimal) model.getValue("expeapprovecurramount", 0)));
        assertEquals(0, new BigDecimal("650").compareTo((BigDecimal) model.getValue("receiveamount", 0)));
    }

    /** The rate table: the latest rate in force at the bill date, else the reverse rate quoted indirectly; a cleared currency comes back. */
    @Test
    public void entryCurrencyTakesTheRateInForceAtTheBillDate() {
        // exrates.json supplies the rates. Currency 3 is quoted indirectly (type 1), so 100 gives
        // 800. Currency 2 is quoted directly (type 0) at 7.0, so 100 gives 7.0 × 100 = 700.
        Fixtures.load("daily/reimbursebill.json", "daily/exrates.json");
        FormView view = Start.open("er_dailyreimbursebill", 7001L);
        IDataModel model = view.getModel();
        Fixtures.act(view, "pick entrycurrency 3 0", "set expenseamount 100.00 0");
        assertEquals("1", model.getValue("expquotetype", 0));
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) model.getValue("currexpenseamount", 0)));
        Fixtures.act(view, "pick entrycurrency 2 0");
        assertEquals("0", model.getValue("expquotetype", 0));
        assertEquals(0, new BigDecimal("7.0").compareTo((BigDecimal) model.getValue("exchangerate", 0)));
        assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) model.getValue("currexpenseamount", 0)));
        // Clearing the row currency does not leave it empty: currency 2 and its 7.0 rate come
        // back.
        Fixtures.act(view, "set entrycurrency null 0");
        assertEquals(2L, ((kd.bos.dataentity.entity.DynamicObject) model.getValue("entrycurrency", 0)).getPkValue());
        assertEquals(0, new BigDecimal("7.0").compareTo((BigDecimal) model.getValue("exchangerate", 0)));
    }

    /** A new bill that starts without expense rows still makes the rows' cost center required where the company's cost org mode asks for it. */
    @Test
    public void aNewBillWithoutRowsMakesTheRowCostCenterRequired() {
        Fixtures.load();
        // parameter sets costorgusemode to 1 for org 100001 and returns the record that unset
        // removes in finally. The setting is removed even when an assertion fails, so it cannot
        // reach other tests.
        DynamicObject mode = Fixtures.parameter(100001L, "costorgusemode", "1");
        try {
            FormView view = Start.open("er_withholdingbill", null);
            // With zero rows, the must-input flag can only come from the row column's control, not
            // from any row value.
            assertEquals(0, view.getModel().getEntryRowCount("expenseentryentity"));
            assertTrue(((BasedataEdit) view.getControl("std_entrycostcenter")).isMustInput());
        } finally {
            Fixtures.unset(mode);
        }
    }

    /** A user without a company opens a new bill that starts with an expense row; the rows' required fields take the default mode. */
    @Test
    public void aUserWithoutCompanyOpensANewBillWithARow() {
        // The new user gets only a number and a name, so no company can be found for them when the
        // bill opens.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "entry-nocompany");
        user.set("name", "entry-nocompany");
        SaveServiceHelper.save(new DynamicObject[] {user});
        String signedIn = RequestContext.get().getUserId();
        // The user id is swapped only around the open and is restored in finally, even if the open
        // throws. The assertions then read the view that was built under the new user.
        RequestContext.get().setUserId(String.valueOf(user.getPkValue()));
        FormView view;
        try {
            view = Start.open("er_dailyloanbill_ssc", null);
        } finally {
            RequestContext.get().setUserId(signedIn);
        }
        assertEquals(1, view.getModel().getEntryRowCount("expenseentryentity"));
        assertTrue(((BasedataEdit) view.getControl("entrycostcompany")).isMustInput());
    }
}

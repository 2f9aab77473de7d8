package kd.fi.er.formplugin.daily.mobile.reimburse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ErDailyReimburseExpenseAddEditTest {

    /** The expense page edits a row of the bill's own expense entry and puts it back into the bill. */
    @Test
    public void theMobileBillTakesTwoRowsThroughItsExpensePageAndSumsAndSavesThem() {
        Fixtures.load("daily/payees.json");
        FormView view = Start.open("er_dailyreimbursebill_mob", null);
        Fixtures.act(view, "click btn_expense_add", "child", "set expenseitem 18001 0", "set expenseamount 120.50 0", "click btn_save",
                "click btn_expense_add", "child", "set expenseitem 18001 0", "set expenseamount 80 0", "click btn_save", "op save");
        assertEquals(2, view.getModel().getEntryRowCount("expenseentryentity"));
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) view.getModel().getValue("expeapprovecurramount", 1)));
        assertEquals("¥200.50", ((Label) view.getControl("label_expense_amount")).getText());
        assertEquals(0, new BigDecimal("200.50").compareTo((BigDecimal) view.getModel().getValue("receiveamount", 0)));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(view.getModel().getValue("id"), "er_dailyreimbursebill");
        assertEquals(0, new BigDecimal("200.50").compareTo(saved.getBigDecimal("reimburseamount")));
    }

    /** The public bill's expense page, with its fee standard plug-in, puts its rows back into the public bill alike. */
    @Test
    public void theMobilePublicBillTakesItsRowsThroughItsExpensePage() {
        Fixtures.load("daily/payees.json");
        FormView view = Start.open("er_publicreimbursebill_mob", null);
        Fixtures.act(view, "click btn_expense_add", "child", "set expenseitem 18001 0", "set expenseamount 120.50 0", "click btn_save",
                "click btn_expense_add", "child", "set expenseitem 18001 0", "set expenseamount 80 0", "click btn_save");
        assertEquals(2, view.getModel().getEntryRowCount("expenseentryentity"));
        assertEquals(0, new BigDecimal("200.50").compareTo((BigDecimal) view.getModel().getValue("reimburseamount")));
    }

    /** Opened from the new-bill dialog of the home page, the submitted bill closes the dialog and shows its mobile list. */
    @Test
    public void theSubmittedMobileBillClosesTheDialogItCameFromAndShowsItsList() {
        Fixtures.load("daily/payees.json");
        FormView view = Start.open("er_dailyreimbursebill_mob", null);
        FormView dialog = (FormView) view.getParentView();
        String printed = Fixtures.act(view, "click btn_expense_add", "child", "set expenseitem 18001 0", "set expenseamount 120.50 0",
                "click btn_save", "op submit");
        assertEquals("er_addnew_dialog_daily", dialog.getFormId());
        assertTrue(dialog.isClosed());
        assertTrue(printed, printed.contains("MobileListShowParameter{formId=er_reimbursebill_moblist"));
    }

    /** Under write-off in local currency, a local amount edited on an application row converts back and leaves the loan rows alone. */
    @Test
    public void aLocalAmountOfAnApplicationRowKeepsTheLoanWriteOffRows() {
        Fixtures.loadFor("er_dailyreimbursebill_mob", "daily/reimbursebill_writeoff.json", "er_dailyreimbursebill");
        FormView view = Start.open("er_dailyreimbursebill_mob", 7003L);
        Fixtures.act(view, "set reimbursedcurramount 325.00 0");
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) view.getModel().getValue("reimbursedamount", 0)));
        assertEquals(1, view.getModel().getEntryRowCount("writeoffmoney"));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) view.getModel().getValue("curraccloanamount", 0)));
    }

    /** Saved on the mobile page after an approver lowered a row's approved amount, the bill keeps its claimed local total. */
    @Test
    public void theMobileBillWithALoweredApprovedAmountKeepsTheClaimedTotal() {
        Fixtures.loadFor("er_dailyreimbursebill_mob", "daily/reimbursebill_approved.json", "er_dailyreimbursebill");
        FormView view = Start.open("er_dailyreimbursebill_mob", 7004L);
        Fixtures.act(view, "op save");
        assertEquals(0, new BigDecimal("650").compareTo((BigDecimal) view.getModel().getValue("reimburseamount")));
        assertEquals(0, new BigDecimal("520").compareTo((BigDecimal) view.getModel().getValue("approveamount")));
    }
}

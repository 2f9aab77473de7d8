/*
 * Each test drives a source bill through a push and checks the resulting target data. Most tests
 * send text commands to an opened form and search its printed output for field values. One test
 * calls ConvertServiceHelper directly. Several tests then save or delete targets and read the
 * source bills back to check their balances. All tests share the records loaded once by load, and
 * the first repayment test takes loan 917001's balance down to zero and back within itself.
 */
package kd.bos.entity.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Start;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.formplugin.trip.BehindLicence;

/** The conversion rules that ship as data, each through the start's push on records loaded from a file. */
public class ConversionRulesTest {

    @BeforeClass
    public static void load() throws Exception {
        Start.load("src/test/resources/botp/loan.json");
        Start.load("src/test/resources/botp/bills.json");
    }

    /** Performs the actions from the start on the form; answers what it printed (an action that fails fails the test). */
    private static String act(FormView view, String... lines) throws UnsupportedEncodingException {
        // Each call gets its own buffer, so the failure check and the returned text cover only
        // these lines.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Start start = Start.on(view, new PrintStream(out, true, "UTF-8"));
        for (String line : lines) {
            start.perform(line);
        }
        String printed = out.toString("UTF-8");
        // A failure is recognised only by a line that starts with "failed: ". The whole output
        // serves as the assertion message, so a failing test shows everything that ran.
        assertTrue(printed, !printed.contains("\nfailed: "));
        return printed;
    }

    private static String push(String formId, long pk, String target) throws UnsupportedEncodingException {
        String printed = act(Start.open(formId, pk), "push " + target);
        // This is asserted before cutting, because otherwise indexOf would give -1 and substring
        // would throw.
        assertTrue(printed, printed.contains("target " + target + ": {"));
        printed = printed.substring(printed.indexOf("target " + target));
        // The text is kept from "target <id>" up to the next line starting with "==", so counts in
        // the tests see only this target's block.
        return printed.substring(0, printed.indexOf("\n=="));
    }

    /** A push behind the start (of a bill whose form the licence service refuses to open). */
    private static ConvertOperationResult push(String source, long pk, String target, boolean succeeds) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(pk)));
        ConvertOperationResult pushed = ConvertServiceHelper.push(args);
        // The service's message becomes the assertion text, so an unexpected outcome shows the
        // reason given.
        assertEquals(pushed.getMessage(), succeeds, pushed.isSuccess());
        return pushed;
    }

    private static int count(String text, String part) {
        // Splitting on the quoted part counts non-overlapping matches. The -1 limit keeps trailing
        // empty pieces, so a match at the very end still counts: "a,b," split on "," gives 3
        // pieces, which is a count of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void aLoanPushesToARepaymentOfItsRowsWhoseSavingLowersTheBalance() throws Exception {
        String printed = push("er_dailyloanbill", 917001L, "er_repaymentbill");
        // There is one target row per loan row, two here, and each quotes the loan number.
        assertEquals(printed, 2, count(printed, "loanbillno=JK-917001, loanamount="));
        assertTrue(printed, printed.contains("loanamount=200"));

        // pushed from the loan's form, opened and saved as a user does, the repayment repays the loan's balance
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This keeps the Start so that later lines act on the repayment child that pushrepay
        // opens.
        Start start = Start.on(Start.open("er_dailyloanbill", 917001L), new PrintStream(out, true, "UTF-8"));
        for (String line : new String[] {"op pushrepay", "child er_repaymentbill", "op save"}) {
            start.perform(line);
        }
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("operation save: success"));
        // Saved with rows of 100 and 200, the repayment covers the loan's whole 300 and leaves a
        // balance of 0.
        assertEquals(0, BigDecimal.ZERO.compareTo(balance()));
        // The saved repayment is read back by the id on the form now shown.
        DynamicObject repayment = BusinessDataServiceHelper.loadSingle(start.view().getModel().getValue("id"), "er_repaymentbill");
        assertEquals(0, new BigDecimal("300").compareTo(repayment.getBigDecimal("approveamount")));
        assertEquals(0, new BigDecimal("300").compareTo(repayment.getBigDecimal("totalnotactrecamt")));
        DynamicObjectCollection repaid = repayment.getDynamicObjectCollection("repaymententry");
        assertEquals(0, new BigDecimal("100").compareTo(repaid.get(0).getBigDecimal("repayapproveamount")));
        assertEquals(0, new BigDecimal("200").compareTo(repaid.get(1).getBigDecimal("orirepayapproveamount")));
        // the row of 200 taken out, saved again, the repayment of 100 leaves 200 of the loan
        start.perform("delrow repaymententry 1");
        start.perform("op save");
        DynamicObject loan = BusinessDataServiceHelper.loadSingle(917001L, "er_dailyloanbill");
        assertEquals(0, new BigDecimal("200").compareTo(loan.getBigDecimal("balanceamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(loan.getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("expebalanceamount")));
        // deleted, it gives the balance back
        start.perform("op delete");
        loan = BusinessDataServiceHelper.loadSingle(917001L, "er_dailyloanbill");
        assertEquals(0, new BigDecimal("300").compareTo(loan.getBigDecimal("balanceamount")));
        assertEquals(0, new BigDecimal("100").compareTo(loan.getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("orgiexpebalanceamount")));
    }

    private static BigDecimal balance() {
        return BusinessDataServiceHelper.loadSingle(917001L, "er_dailyloanbill").getBigDecimal("balanceamount");
    }

    @Test
    public void aLoanPushesToAReimbursementThatWritesOffItsRows() throws Exception {
        String printed = push("er_dailyloanbill", 917001L, "er_dailyreimbursebill");
        assertEquals(printed, 2, count(printed, "loanbillno=JK-917001,"));
        // A reimbursement prints amounts with two decimals, unlike the "loanamount=200" of the
        // repayment push.
        assertTrue(printed, printed.contains("loanamount=200.00"));
        assertTrue(printed, printed.contains("writeofftype=0"));
    }

    @Test
    public void aLoansPayeeRowPushesToAnAccountChangeAsItsOriginalAndChangeRow() throws Exception {
        String printed = push("er_dailyloanbill", 917001L, "er_accountchangebill");
        assertTrue(printed, printed.contains("sourcebillno=JK-917001, sourcebillid=917001, sourceentryid="));
        assertTrue(printed, printed.contains("sourcebilltype=er_dailyloanbill"));
        // the convert plug-in makes the change row from the original row
        assertTrue(printed, printed.contains("changebillno=JK-917001"));
        assertTrue(printed, printed.contains("changeamount=300.00"));
    }

    @Test
    public void aTripRequestPushesToATripReimbursementThatUsesUpItsTripsAndTakesItsOrders() throws Exception {
        String printed = push("er_tripreqbill", 917101L, "er_tripreimbursebill");
        assertEquals(printed, 2, count(printed, "applybillno=SQ-917101, applyamount="));
        assertTrue(printed, printed.contains("applyamount=300.00"));
        assertTrue(printed, !printed.contains("formid=er_tripreqbill"));
        // the request's plane order is an expense of its first trip, once
        assertEquals(printed, 1, count(printed, "ordernum=JP-917951"));
    }

    @Test
    public void aContractPushesToItsChangeWithTheChangeableAmounts() throws Exception {
        String printed = push("er_contractbill", 917201L, "er_contractbill");
        // the least of the loanable balance 500, the expense balance 300 and the unpaid 400
        assertTrue(printed, printed.contains("entrychangeableamount=300.00"));
        assertTrue(printed, printed.contains("contactperson=李四"));
    }

    @Test
    public void aPublicReimbursementPushesToApplyPayWithWhatIsLeftToPay() throws Exception {
        String printed = push("er_publicreimbursebill", 917301L, "er_applypaybill");
        assertTrue(printed, printed.contains("orireceiveamount=700.00"));
        assertTrue(printed, printed.contains("recsrcbillno=DG-917301"));
    }

    @Test
    public void aPublicReimbursementIsPaidDirectlyOnlyWhereItsCompanyDoesNotPayThroughPayables() throws Exception {
        // Two public reimbursements are used: 917301 pushes to a payment bill and 917302 is
        // refused.
        String printed = push("er_publicreimbursebill", 917301L, "cas_paybill");
        assertTrue(printed, printed.contains("e_sourcebillid=917301"));
        // The refusal text has "failed: " mid-line rather than after a line break, so act does not
        // fail the test here.
        printed = act(Start.open("er_publicreimbursebill", 917302L), "push cas_paybill");
        assertTrue(printed, printed.contains("push to cas_paybill failed: 申请公司已启用生成应付单参数，无法直接付款。"));
    }

    @Test
    public void anExpenseRecordWithoutRowsPushesToAReimbursementOfOneRow() throws Exception {
        String printed = push("er_expense_recordbill", 917401L, "er_dailyreimbursebill");
        assertEquals(printed, 1, count(printed, "wbsrcbillid=917401"));
        assertTrue(printed, printed.contains("expenseamount=50.00"));
    }

    @Test
    public void aCheckingBillPushesToACheckingPayBillWithItsRows() {
        // loadTargetDataObjects reads the pushed targets, and the checks look at the first
        // target's rows.
        DynamicObject pay = push("er_checkingbill", 917501L, "er_checkingpaybill", true).loadTargetDataObjects(null, null).get(0);
        assertEquals("DZ-917501", pay.getDynamicObjectCollection("entryentity").get(0).getString("checkingbillno"));
        assertEquals(0, new BigDecimal("900").compareTo(pay.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("actentryamount")));
        assertEquals(2, pay.getDynamicObjectCollection("invoiceentry").size());
        assertEquals("91750102", pay.getDynamicObjectCollection("invoiceentry").get(1).getString("invoiceno"));
    }

    @Test
    public void theRepaymentListPicksALoanAndPushesItToARepayment() throws Exception {
        FormView list = Start.openList("er_repaymentbill");
        act(list, "itemclick create toolbarap");
        // The most recently shown form is taken as the one the create click opened.
        FormShowParameter shown = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("er_botp_repaybilllist", shown.getFormId());
        FormView picker = Start.openChild(list, shown);
        DynamicObjectCollection rows = picker.getModel().getEntryEntity("entryentity");
        int row = -1;
        // Every row is scanned and the last one whose billno matches is kept, which leaves -1 when
        // none does.
        for (int i = 0; i < rows.size(); i++) {
            row = "JK-917002".equals(rows.get(i).getString("billno")) ? i : row;
        }
        assertTrue("the closed loan with a balance is listed", row >= 0);
        ((EntryGrid) picker.getControl("entryentity")).selectRows(row);
        // Confirming the picker is expected to show the repayment as the next form of the list.
        act(picker, "click btn_ok");
        FormShowParameter shownRepayment = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("er_repaymentbill", shownRepayment.getFormId());
        // the repayment opens on the pushed data; saved, it repays the loan's balance
        FormView repayment = Start.openChild(list, shownRepayment);
        assertEquals("JK-917002", repayment.getModel().getValue("loanbillno", 0));
        act(repayment, "op save");
        // A zero balance on JK-917002 after the save means the repayment covered the whole
        // balance.
        assertEquals(0, BigDecimal.ZERO.compareTo(
                BusinessDataServiceHelper.loadSingle(917002L, "er_dailyloanbill").getBigDecimal("balanceamount")));
    }

    @Test
    public void aPrepaymentDrawnIntoAPublicReimbursementBringsItsRowsToWriteOff() throws Exception {
        // A new bill, with pk null, gets a user as payer before draw_prepay. Closing draw_prepay
        // with [917601] hands that prepayment back as the one chosen.
        String printed = act(Start.open("er_publicreimbursebill", null),
                "set billpayertype bos_user", "set billpayerid 100001", "op draw_prepay", "close draw_prepay [917601]");
        assertTrue(printed, printed.contains("loanbillno=YF-917601, sourceentryid="));
        assertTrue(printed, printed.contains("loanamount=400.00"));
    }

    @Test
    public void twoStatementsChosenForACheckingPayBillBringTheirCheckedOrdersAsRowsOfTheOpenBill() throws Exception {
        // Both the bill and its drawing child are opened through BehindLicence instead of Start.
        FormView pay = BehindLicence.open("er_checkingpaybill", null, null);
        act(pay, "op drawchecking");
        // The period is set on the drawing form, and the two statements are then returned on
        // close.
        act(BehindLicence.openChild(pay, pay.getShownForms().get(pay.getShownForms().size() - 1)), "set perioddate 2026-03-01",
                "itemclick btnok", "close er_checkingbill [917501, 917502]");
        DynamicObjectCollection rows = pay.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // The rows follow the order of the ids returned on close, 917501 first.
        assertEquals("DZ-917501", rows.get(0).getString("checkingbillnum"));
        assertEquals(0, new BigDecimal("640.00").compareTo(rows.get(0).getBigDecimal("actentryamount")));
        assertEquals("DZ-917502", rows.get(1).getString("checkingbillnum"));
        assertEquals(0, new BigDecimal("360").compareTo(rows.get(1).getBigDecimal("actentryamount")));
    }
}

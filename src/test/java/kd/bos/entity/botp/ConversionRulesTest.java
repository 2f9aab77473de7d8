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

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Start;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The conversion rules that ship as data, each through the start's push on records loaded from a file. */
public class ConversionRulesTest {

    @BeforeClass
    public static void load() throws Exception {
        Start.load("src/test/resources/botp/loan.json");
        Start.load("src/test/resources/botp/bills.json");
    }

    private static String push(String formId, long pk, String target) throws UnsupportedEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Start.on(Start.open(formId, pk), new PrintStream(out, true, "UTF-8")).perform("push " + target);
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.contains("target " + target + ": {"));
        return printed.substring(printed.indexOf("target " + target));
    }

    /** A push behind the start (of a bill whose form the licence service refuses to open). */
    private static ConvertOperationResult push(String source, long pk, String target, boolean succeeds) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(pk)));
        ConvertOperationResult pushed = ConvertServiceHelper.push(args);
        assertEquals(pushed.getMessage(), succeeds, pushed.isSuccess());
        return pushed;
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void aLoanPushesToARepaymentOfItsRowsWhoseSavingLowersTheBalance() throws Exception {
        String printed = push("er_dailyloanbill", 917001L, "er_repaymentbill");
        assertEquals(printed, 2, count(printed, "loanbillno=JK-917001, loanamount="));
        assertTrue(printed, printed.contains("loanamount=200"));

        DynamicObject repayment = push("er_dailyloanbill", 917001L, "er_repaymentbill", true).loadTargetDataObjects(null, null).get(0);
        repayment.getDynamicObjectCollection("repaymententry").remove(1);
        OperationResult saved = OperationServiceHelper.executeOperate("save", "er_repaymentbill",
                new DynamicObject[] {repayment}, OperateOption.create());
        assertTrue(saved.getMessage(), saved.isSuccess());
        DynamicObject loan = BusinessDataServiceHelper.loadSingle(917001L, "er_dailyloanbill");
        assertEquals(0, new BigDecimal("200").compareTo(loan.getBigDecimal("balanceamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(loan.getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("expebalanceamount")));
        // saved again, the repayment commits nothing more; deleted, it gives the balance back
        OperationServiceHelper.executeOperate("save", "er_repaymentbill", new DynamicObject[] {repayment}, OperateOption.create());
        assertEquals(0, new BigDecimal("200").compareTo(BusinessDataServiceHelper.loadSingle(917001L, "er_dailyloanbill").getBigDecimal("balanceamount")));
        OperationServiceHelper.executeOperate("delete", "er_repaymentbill", new DynamicObject[] {repayment}, OperateOption.create());
        loan = BusinessDataServiceHelper.loadSingle(917001L, "er_dailyloanbill");
        assertEquals(0, new BigDecimal("300").compareTo(loan.getBigDecimal("balanceamount")));
        assertEquals(0, new BigDecimal("100").compareTo(loan.getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("orgiexpebalanceamount")));
    }

    @Test
    public void aLoanPushesToAReimbursementThatWritesOffItsRows() throws Exception {
        String printed = push("er_dailyloanbill", 917001L, "er_dailyreimbursebill");
        assertEquals(printed, 2, count(printed, "loanbillno=JK-917001,"));
        assertTrue(printed, printed.contains("loanamount=200.00"));
        assertTrue(printed, printed.contains("writeofftype=0"));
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
        String printed = push("er_publicreimbursebill", 917301L, "cas_paybill");
        assertTrue(printed, printed.contains("e_sourcebillid=917301"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Start.on(Start.open("er_publicreimbursebill", 917302L), new PrintStream(out, true, "UTF-8")).perform("push cas_paybill");
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("push to cas_paybill failed: 申请公司已启用生成应付单参数，无法直接付款。"));
    }

    @Test
    public void anExpenseRecordWithoutRowsPushesToAReimbursementOfOneRow() throws Exception {
        String printed = push("er_expense_recordbill", 917401L, "er_dailyreimbursebill");
        assertEquals(printed, 1, count(printed, "wbsrcbillid=917401"));
        assertTrue(printed, printed.contains("expenseamount=50.00"));
    }

    @Test
    public void aCheckingBillPushesToACheckingPayBillWithItsRows() {
        DynamicObject pay = push("er_checkingbill", 917501L, "er_checkingpaybill", true).loadTargetDataObjects(null, null).get(0);
        assertEquals("DZ-917501", pay.getDynamicObjectCollection("entryentity").get(0).getString("checkingbillno"));
        assertEquals(2, pay.getDynamicObjectCollection("invoiceentry").size());
        assertEquals("91750102", pay.getDynamicObjectCollection("invoiceentry").get(1).getString("invoiceno"));
    }
}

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
    }

    private static String push(String formId, long pk, String target) throws UnsupportedEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Start.on(Start.open(formId, pk), new PrintStream(out, true, "UTF-8")).perform("push " + target);
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.contains("target " + target + ": {"));
        return printed.substring(printed.indexOf("target " + target));
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void aLoanPushesToARepaymentOfItsRowsWhoseSavingLowersTheBalance() throws Exception {
        String printed = push("er_dailyloanbill", 917001L, "er_repaymentbill");
        assertEquals(printed, 2, count(printed, "loanbillno=JK-917001, loanamount="));
        assertTrue(printed, printed.contains("loanamount=200"));

        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("er_dailyloanbill");
        args.setTargetEntityNumber("er_repaymentbill");
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(917001L)));
        ConvertOperationResult pushed = ConvertServiceHelper.push(args);
        DynamicObject repayment = pushed.loadTargetDataObjects(null, null).get(0);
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
}

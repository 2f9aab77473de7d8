package kd.fi.er.formplugin.botp.wb.repayment.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Write-back of a repayment onto the loan it repays. This base serves loans whose rows are
 * expense rows (orgiexpebalanceamount / expebalanceamount, the balance in the loan's and in the
 * bill currency); subclasses add what other loans need.
 */
public abstract class AbstractRepaymentWbService {

    /** The operation the write-back runs for. */
    protected String opType;

    /**
     * The fields of the loan the write-back reads.
     */
    public void addKeys(List<String> fieldKeys) {
        fieldKeys.add("billno");
        fieldKeys.add("company");
        fieldKeys.add("balanceamount");
        fieldKeys.add("orgiexpebalanceamount");
        fieldKeys.add("expebalanceamount");
        fieldKeys.add("exchangerate");
    }

    /**
     * After the repaid amounts are written to the loan row, the loan's balance is the sum of its
     * rows' balances in the bill currency.
     */
    public void writeBack(DynamicObject sourceRow, DynamicObject targetRow) {
        // A row not held by a loan object is left alone.
        Object parent = sourceRow.getParent();
        if (!(parent instanceof DynamicObject)) {
            return;
        }
        DynamicObject loan = (DynamicObject) parent;
        // The row's entity name is the key of its collection on the loan.
        String rowEntry = sourceRow.getDataEntityType().getName();
        if (!loan.getDataEntityType().getProperties().containsKey("balanceamount")
                || !loan.getDataEntityType().getProperties().containsKey(rowEntry)) {
            return;
        }
        // Rows with expebalanceamount are summed on it; other rows use accbalanceamount.
        String balanceField = sourceRow.getDataEntityType().getProperties().containsKey("expebalanceamount")
                ? "expebalanceamount" : "accbalanceamount";
        // If the rows have neither field, the loan's balance is not touched.
        if (!sourceRow.getDataEntityType().getProperties().containsKey(balanceField)) {
            return;
        }
        BigDecimal balance = BigDecimal.ZERO;
        DynamicObjectCollection rows = loan.getDynamicObjectCollection(rowEntry);
        for (DynamicObject row : rows) {
            BigDecimal rowBalance = row.getBigDecimal(balanceField);
            // A null row balance counts as zero. For example, rows of 100, null and 50.5 give
            // 150.5.
            balance = balance.add(rowBalance == null ? BigDecimal.ZERO : rowBalance);
        }
        // This overwrites the header balance; a loan with no rows gets zero.
        loan.set("balanceamount", balance);
    }

    /**
     * A repayment may not take a loan row below zero: in the loan's currency when the company
     * writes off in original currency ("1"), else in the bill currency.
     */
    public void validator(DynamicObject currObject, DynamicObject tarObject, AfterExcessCheckEventArgs e) {
        // Rows without an original-currency balance are not checked.
        if (!currObject.getDataEntityType().getProperties().containsKey("orgiexpebalanceamount")) {
            return;
        }
        Object repayment = tarObject.getParent();
        // Without a repayment parent or its company, the write-off type is unknown and no check is
        // made.
        if (!(repayment instanceof DynamicObject) || ((DynamicObject) repayment).getDynamicObject("company") == null) {
            return;
        }
        Long companyId = ErCommonUtils.getPk(((DynamicObject) repayment).getDynamicObject("company"));
        Object writeOffType = ErCommonUtils.getLoanCheckType(companyId);
        // Write-off type "1" checks the balance in the loan's currency; any other type checks it
        // in the bill currency.
        String balanceField = "1".equals(writeOffType) ? "orgiexpebalanceamount" : "expebalanceamount";
        BigDecimal balance = currObject.getBigDecimal(balanceField);
        // Zero is allowed and a null balance is not flagged; only a negative balance is excess.
        if (balance != null && balance.compareTo(BigDecimal.ZERO) < 0) {
            e.setExcess(true);
            e.setMessage(ResManager.loadKDString("分录还款金额不能超出借款单分录的未还余额。",
                    "AbstractRepaymentWbService_0", "fi-er-formplugin"));
        }
    }
}

package kd.fi.er.business.trip.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Amounts of the checking pay bill after its loans and prepayments are written off.
 */
public class CheckingPayBillWriteOffMoneyUtil {

    private CheckingPayBillWriteOffMoneyUtil() {
    }

    /**
     * Sets the head amounts from the rows: the total (totalamount_head) is the sum of the actual
     * amounts of the details, the written-off amount (totalaccloanamount) the sum of the write-off
     * rows in the bill's currency, and what is left to settle (settleamount) the total less the
     * written-off amount.
     */
    public static void refreshCheckingPayHeadAmount(DynamicObject bill) {
        // A null entry collection counts as zero, so a bill without details or without write-off
        // rows still gets all three head amounts set.
        BigDecimal total = sum(bill.getDynamicObjectCollection("entryentity"), "actentryamount");
        BigDecimal writtenOff = sum(bill.getDynamicObjectCollection("writeoffmoney"), "curraccloanamount");
        bill.set("totalamount_head", total);
        bill.set("totalaccloanamount", writtenOff);
        // This is not floored at zero: 100 of details against 120 written off sets settleamount to
        // -20.
        bill.set("settleamount", total.subtract(writtenOff));
    }

    private static BigDecimal sum(DynamicObjectCollection rows, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        // A null field value is skipped, so such a row adds nothing instead of failing the sum.
        if (rows == null) {
            return sum;
        }
        for (DynamicObject row : rows) {
            BigDecimal value = row.getBigDecimal(field);
            if (value != null) {
                sum = sum.add(value);
            }
        }
        return sum;
    }
}

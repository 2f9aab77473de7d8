package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What employees still owe of their loans.
 */
public class LoanBalanceServiceHelper {

    /** loans that have been approved or paid */
    private static final String[] LOAN_STATUSES = {"E", "F", "G"};

    /**
     * What is left of a user's loans in a currency: the balances of his approved and paid loan
     * bills and trip requests with loans.
     */
    public static BigDecimal getPersonalLoanBalance(Long userId, long currencyId) {
        BigDecimal balance = BigDecimal.ZERO;
        QFilter[] loanFilters = {new QFilter("applier", "=", userId), new QFilter("currency", "=", currencyId),
            new QFilter("billstatus", "in", LOAN_STATUSES)};
        // Loan bills and trip requests are queried apart and added together. Both queries must
        // select balanceamount, because sum reads that field.
        balance = balance.add(sum(QueryServiceHelper.query("er_dailyloanbill", "balanceamount", loanFilters)));
        // Trip requests count only when isloan is set, so a trip request without a loan adds
        // nothing to the balance.
        QFilter[] tripFilters = {new QFilter("applier", "=", userId), new QFilter("currency", "=", currencyId),
            new QFilter("billstatus", "in", LOAN_STATUSES), new QFilter("isloan", "=", Boolean.TRUE)};
        balance = balance.add(sum(QueryServiceHelper.query("er_tripreqbill", "balanceamount", tripFilters)));
        return balance;
    }

    private static BigDecimal sum(Iterable<DynamicObject> rows) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // A row with no balance adds nothing instead of failing. For example, balances 100,
            // null and 50 give 150.
            BigDecimal amount = row.getBigDecimal("balanceamount");
            if (amount != null) {
                total = total.add(amount);
            }
        }
        return total;
    }
}

package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Checking the trip orders of a period with the supplier and paying them (er_checkingpaybill).
 */
public class CheckingBillServiceHelper {

    private static final Log log = LogFactory.getLog(CheckingBillServiceHelper.class);

    /** pay records made */
    public static final int RESULT_SUCCESS = 1;
    /** orders of the period are not checked or approved yet */
    public static final int RESULT_NOT_CHECKED = 0;
    /** the pay record could not be made */
    public static final int RESULT_FAILED = 2;

    /** the first and last day of a checking period */
    public static class CheckDateRange {

        private final Date startDate;
        private final Date endDate;

        public CheckDateRange(Date startDate, Date endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }
    }

    private static Date toDate(LocalDate date) {
        // Midnight in the server's default time zone, so the end of a period is the start of its
        // last day.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The checking period (the calendar month) that a date lies in.
     */
    public static CheckDateRange getCheckDateRange(Date date) {
        // A null date means today. Any day of February in a leap year gives the 1st and the 29th.
        LocalDate day = (date == null ? new Date() : date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate first = day.withDayOfMonth(1);
        LocalDate last = day.withDayOfMonth(day.lengthOfMonth());
        return new CheckDateRange(toDate(first), toDate(last));
    }

    /**
     * A pay record for the orders of a company, operation type and period (the settings page's
     * company, operationtype, orderformid, happenddate and curApplier): made only when every order
     * of the period has been checked.
     */
    public static int createCheckingPayBill(Map<String, Object> settings) {
        try {
            Long companyId = ErCommonUtils.getPk(settings.get("company"));
            // Plane orders are checked when no order form is given.
            String orderFormId = settings.get("orderformid") == null ? "er_planebill" : settings.get("orderformid").toString();
            Object operationType = settings.get("operationtype");
            Object happenDate = settings.get("happenddate");
            // A happen date that is missing or not a Date means the current month.
            CheckDateRange range = getCheckDateRange(happenDate instanceof Date ? (Date) happenDate : new Date());
            // Orders of product type "2" are left out of both the check and the total.
            QFilter filter = new QFilter("company", "=", companyId)
                .and(new QFilter("happenddate", ">=", range.getStartDate()))
                .and(new QFilter("happenddate", "<=", range.getEndDate()))
                .and(new QFilter("producttype", "!=", "2"));
            // Without an operation type, the orders of all types are checked and summed together.
            if (operationType != null) {
                filter = filter.and(new QFilter("operationtype", "=", operationType));
            }
            DynamicObjectCollection orders = QueryServiceHelper.query(orderFormId, "id,totalamount,isreconciliation",
                new QFilter[]{filter});
            // A period without orders counts as not checked, so no empty pay record is made.
            if (orders.isEmpty()) {
                return RESULT_NOT_CHECKED;
            }
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject order : orders) {
                // One unchecked order stops the whole period before anything is saved.
                if (!order.getBoolean("isreconciliation")) {
                    return RESULT_NOT_CHECKED;
                }
                BigDecimal amount = order.getBigDecimal("totalamount");
                // A missing amount counts as zero.
                total = total.add(amount == null ? BigDecimal.ZERO : amount);
            }
            DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject("er_checkingpaybill");
            payBill.set("company", companyId);
            payBill.set("orderformid", orderFormId);
            payBill.set("operationtype", operationType);
            // The record carries the first day of the period, not the happen date given.
            payBill.set("happenddate", range.getStartDate());
            payBill.set("applier", ErCommonUtils.getPk(settings.get("curApplier")));
            payBill.set("totalamount", total);
            payBill.set("billstatus", "A");
            payBill.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{payBill});
            return RESULT_SUCCESS;
        } catch (RuntimeException e) {
            log.error("checking pay bill failed", e);
            return RESULT_FAILED;
        }
    }
}

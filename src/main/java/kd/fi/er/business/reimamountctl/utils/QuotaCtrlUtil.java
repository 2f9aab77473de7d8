package kd.fi.er.business.reimamountctl.utils;

import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;

/**
 * Helpers of the quota questions: the currency a quota is kept in, the expense item's control
 * settings, the department whose quota controls a row, and the happen dates a quota row may take.
 */
public class QuotaCtrlUtil {

    /**
     * The quota is kept in the row's original currency when the company says so ("1"), else in
     * the bill's local currency.
     */
    public static void genQuotaCurrency(QuotaAmountBO bo, String ctrlCurrency, Long oriCurrencyId, Long currencyId) {
        // Any value but "1", null included, picks the local currency; the chosen id may itself be
        // null.
        bo.setCurrencyId("1".equals(ctrlCurrency) ? oriCurrencyId : currencyId);
    }

    /**
     * The control settings of the expense item.
     */
    public static void genQuotaExpItem(QuotaAmountBO bo, Long expenseItemId) {
        // The item id is set even when the item cannot be loaded; the control fields then keep
        // what they held, ctrlCount its default 0.
        bo.setExpenseItemId(expenseItemId);
        DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache(expenseItemId, "er_expenseitemedit");
        if (item == null) {
            return;
        }
        bo.setCtrlMode(item.getString("isreimburseamountctl"));
        bo.setCtrlMethod(item.getString("reimburseamountctlmethod"));
        bo.setCtrlType(item.getString("reimctltype"));
        bo.setCtrlCount(item.getInt("reimburseamountctlcount"));
    }

    /**
     * The department whose quota controls a row of a department-controlled item: the cost
     * department, or the nearest department above it that keeps a quota for the item.
     */
    public static Long getQuotaCtrlDeptId(DynamicObject expenseItem, DynamicObject costDept, IDataModel model) {
        if (costDept == null) {
            return null;
        }
        Long costDeptId = (Long) costDept.getPkValue();
        // Without an item, or for an item not controlled by department, the cost department itself
        // is the answer.
        if (expenseItem == null || !"2".equals(expenseItem.getString("isreimburseamountctl"))) {
            return costDeptId;
        }
        List<Long> candidates = new ArrayList<>();
        candidates.add(costDeptId);
        // The cost department is tried first, then its superiors in the order the service returns
        // them; the first one keeping a quota wins.
        List<Long> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs("01", costDeptId.longValue());
        if (superiors != null) {
            candidates.addAll(superiors);
        }
        // Only quotas of the current calendar year count, whatever the bill's date; the year is
        // compared as text.
        String year = String.valueOf(Year.now().getValue());
        for (Long deptId : candidates) {
            if (QueryServiceHelper.exists("er_dept_reimctl", new QFilter[]{new QFilter("dept", "=", deptId),
                new QFilter("expenseitem", "=", expenseItem.getPkValue()), new QFilter("dateyear", "=", year)})) {
                return deptId;
            }
        }
        // When no candidate keeps a quota for the item, the cost department is still returned.
        return costDeptId;
    }

    /**
     * Happen dates run up to today, from the start of this year, or of last year where the
     * company still takes last year's expenses.
     */
    public static void setHappenDateSelectedRange(IDataModel model, DateEdit... dateEdits) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        LocalDate today = LocalDate.now();
        LocalDate first = LocalDate.of(today.getYear(), 1, 1);
        // Without a company the range starts on the first of January of this year.
        if (companyId != null && ReimburseControlUtils.isAllowPreviousYear(companyId)) {
            // Moves the start back to the first of January of the year before.
            first = first.minusYears(1L);
        }
        for (DateEdit dateEdit : dateEdits) {
            // Null editors are skipped; every editor gets the same range, with today as the last
            // day it allows.
            if (dateEdit != null) {
                dateEdit.setMinDate(ErCommonUtils.getDateFromLocalDate(first));
                dateEdit.setMaxDate(ErCommonUtils.getDateFromLocalDate(today));
            }
        }
    }
}

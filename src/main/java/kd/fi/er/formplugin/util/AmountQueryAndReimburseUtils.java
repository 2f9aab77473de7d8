/*
 * Two entry points build one mobile show parameter for a new daily reimbursement bill in a
 * floating window. It carries the quota's user, company, expense item, currency, balance and date
 * as custom parameters, adds the quota kind (and for a department, its id) and is shown from the
 * calling plug-in's view. On the opened bill, setExpenseInfoFromQueryAmount reads those parameters
 * back and writes them into the first expense row. A page cache flag lets that fill run only once
 * per page, so later calls leave the user's edits alone.
 */
package kd.fi.er.formplugin.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.formplugin.daily.web.reimburse.ErReimburseBaseBillEdit;

/**
 * Reimbursing straight from the quota query: the query page opens a new daily reimbursement
 * bill carrying the quota's expense item, currency, balance and date, and the bill fills its
 * first expense row from them.
 */
public class AmountQueryAndReimburseUtils {

    /** Marks a bill opened from the quota query. */
    public static final String FROM_AMOUNT_QUERY = "fromamountquery";
    /**
     * Form id of the mobile reimbursement bill that both entry points open.
     */
    private static final String MOB_REIMBURSE_FORM = "er_dailyreimbursebill_mob";
    /**
     * Page cache key that holds "true" once the first expense row has been filled.
     */
    private static final String FILLED_CACHE_KEY = "amountquery_filled";

    private AmountQueryAndReimburseUtils() {
    }

    /**
     * Department quota: the base parameters plus amounttype "2" and the department id; the param's
     * form plugin must be set, because its view shows the form.
     */
    public static void createDailyReimburseByDeptReim(CreateDailyReimburseByDeptReimParam param) {
        MobileBillShowParameter showParameter = buildShowParameter(param);
        showParameter.setCustomParam("amounttype", "2");
        showParameter.setCustomParam("amountdept", param.getDeptId());
        param.getFormPlugin().getView().showForm(showParameter);
    }

    /**
     * Personal quota: the base parameters plus amounttype "1", with no department.
     */
    public static void createDailyReimburseByEmployeeReim(CreateDailyReimburseByEmployeeReimParam param) {
        MobileBillShowParameter showParameter = buildShowParameter(param);
        showParameter.setCustomParam("amounttype", "1");
        param.getFormPlugin().getView().showForm(showParameter);
    }

    /**
     * Takes the base type so both param kinds can share it; null ids, amounts or dates are passed
     * on as null, and setExpenseInfoFromQueryAmount skips them.
     */
    private static MobileBillShowParameter buildShowParameter(CreateDailyReimburseByEmployeeReimParam param) {
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(MOB_REIMBURSE_FORM);
        showParameter.setCaption(ResManager.loadKDString("费用报销单", "AmountQueryAndReimburseUtils_0", "fi-er-formplugin"));
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setHasRight(true);
        // setExpenseInfoFromQueryAmount checks this flag with Boolean.TRUE.equals, so it must stay
        // a Boolean and not a string.
        showParameter.setCustomParam(FROM_AMOUNT_QUERY, Boolean.TRUE);
        showParameter.setCustomParam("amountuser", param.getUserId());
        showParameter.setCustomParam("amountcompany", param.getCompanyId());
        showParameter.setCustomParam("amountexpenseitem", param.getExpenseItemId());
        showParameter.setCustomParam("amountcurrency", param.getCurrencyId());
        showParameter.setCustomParam("amountbalance", param.getBalanceAmount());
        showParameter.setCustomParam("amounthappendate", param.getHappendDate());
        return showParameter;
    }

    /**
     * On a new bill opened from the quota query, the first expense row takes the quota's expense
     * item, currency, date and the remaining balance as its amount. This is done once per page.
     */
    public static void setExpenseInfoFromQueryAmount(ErReimburseBaseBillEdit plugin) {
        IFormView view = plugin.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // Bills that were not opened from the quota query are left untouched.
        if (customParams == null || !Boolean.TRUE.equals(customParams.get(FROM_AMOUNT_QUERY))) {
            return;
        }
        // Only a new bill is filled, and only once: the flag is cached before any value is set, so
        // a second call in the same page returns here and does not overwrite what the user
        // changed.
        if (!OperationStatus.ADDNEW.equals(view.getFormShowParameter().getStatus())
                || "true".equals(view.getPageCache().get(FILLED_CACHE_KEY))) {
            return;
        }
        view.getPageCache().put(FILLED_CACHE_KEY, "true");
        IDataModel model = plugin.getModel();
        // Every value below goes to row 0, so a bill with no expense rows gets one first.
        if (model.getEntryRowCount("expenseentryentity") == 0) {
            model.createNewEntryRow("expenseentryentity");
        }
        Object expenseItemId = customParams.get("amountexpenseitem");
        if (expenseItemId != null) {
            model.setValue("expenseitem", expenseItemId, 0);
        }
        Object currencyId = customParams.get("amountcurrency");
        // The currency must print as a whole number; an id of 0 counts as no currency and keeps
        // the row's own currency.
        if (currencyId != null && !Long.valueOf(0L).equals(Long.valueOf(currencyId.toString()))) {
            model.setValue("entrycurrency", currencyId, 0);
        }
        Object happenDate = customParams.get("amounthappendate");
        if (happenDate != null) {
            model.setValue("happendate", happenDate, 0);
        }
        Object balance = customParams.get("amountbalance");
        if (balance != null) {
            // The balance is read back through its text, so any number-like value works; for
            // example, 120.50 becomes the row amount 120.50, while 0 or -3 leave the amount as it
            // is.
            BigDecimal amount = new BigDecimal(balance.toString());
            if (amount.compareTo(BigDecimal.ZERO) > 0) {
                model.setValue("orientryamount", amount, 0);
            }
        }
    }

    /**
     * What a new bill from a personal quota needs.
     */
    public static class CreateDailyReimburseByEmployeeReimParam {
        private AbstractFormPlugin formPlugin;
        private Long userId;
        private Long companyId;
        private Long expenseItemId;
        private Long currencyId;
        private BigDecimal balanceAmount;
        private Date happendDate;

        public AbstractFormPlugin getFormPlugin() {
            return formPlugin;
        }

        public void setFormPlugin(AbstractFormPlugin formPlugin) {
            this.formPlugin = formPlugin;
        }

        public Long getUserId() {
            return userId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public Long getCompanyId() {
            return companyId;
        }

        public void setCompanyId(Long companyId) {
            this.companyId = companyId;
        }

        public Long getExpenseItemId() {
            return expenseItemId;
        }

        public void setExpenseItemId(Long expenseItemId) {
            this.expenseItemId = expenseItemId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public BigDecimal getBalanceAmount() {
            return balanceAmount;
        }

        public void setBalanceAmount(BigDecimal balanceAmount) {
            this.balanceAmount = balanceAmount;
        }

        public Date getHappendDate() {
            return happendDate;
        }

        public void setHappendDate(Date happendDate) {
            this.happendDate = happendDate;
        }
    }

    /**
     * What a new bill from a department quota needs: the personal data and the department.
     */
    public static class CreateDailyReimburseByDeptReimParam extends CreateDailyReimburseByEmployeeReimParam {
        /**
         * Sent as amountdept, and only by the department entry point.
         */
        private Long deptId;

        public Long getDeptId() {
            return deptId;
        }

        public void setDeptId(Long deptId) {
            this.deptId = deptId;
        }
    }
}

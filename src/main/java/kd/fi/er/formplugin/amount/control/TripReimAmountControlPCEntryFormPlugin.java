/*
 * Shows, on a trip-expense entry form opened inside a trip reimbursement bill, the remaining quota
 * balance for the current row in "tripbalanceamount", or "--" when no balance applies. Each hook
 * first checks the parent view's entity type and does nothing outside such a bill. Header values
 * such as company, currency, status and applier are read from the parent model, while row values
 * are read from this form's model, using row 0 on mobile views. The balance is recomputed after
 * binding and whenever one of the listed row fields changes. For expense items whose control flag
 * is "1", the traveler picker and value are kept to a single person.
 */
package kd.fi.er.formplugin.amount.control;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class TripReimAmountControlPCEntryFormPlugin extends AbstractBillPlugIn {
    private static final Log log = LogFactory.getLog(TripReimAmountControlPCEntryFormPlugin.class);
    /**
     * Row fields that feed the balance lookup. A change to any of them triggers a recomputation in
     * propertyChanged.
     */
    protected static final String[] reimburseControlRelativeFields = new String[]{"tripexpenseitem", "triphappendate", "tripcurrency", "travelers", "entrycostdept"};

    public TripReimAmountControlPCEntryFormPlugin() {
    }

    /**
     * The parent view is the reimbursement bill that hosts this entry form. Without one, the form
     * is treated as not belonging to such a bill.
     */
    private boolean isTripReimBill() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return false;
        } else {
            return ErEntityTypeUtils.isTripReimburseBill(parentView.getEntityId());
        }
    }

    /**
     * The picker filter is registered only inside a trip reimbursement bill, so other hosts keep
     * the default picker behaviour.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (!this.isTripReimBill()) {
            return;
        }
        this.addTravelersF7BeforeFilter();
    }

    private void addTravelersF7BeforeFilter() {
        MulBasedataEdit applierF7 = (MulBasedataEdit)this.getControl("travelers");
        if (applierF7 != null) {
            // Runs each time the traveler picker opens, so it sees the expense item selected at
            // that moment.
            applierF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                DynamicObject tripexpenseitem = (DynamicObject)this.getEntryValue("tripexpenseitem");
                if (tripexpenseitem != null) {
                    String isreimburseamountctl = tripexpenseitem.getString("isreimburseamountctl");
                    // Flag "1" makes the balance depend on exactly one traveler, so the picker is
                    // switched to single selection.
                    if ("1".equals(isreimburseamountctl)) {
                        listShowParameter.setMultiSelect(false);
                    }
                }

            });
        }

    }

    public void afterBindData(EventObject e) {
        if (!this.isTripReimBill()) {
            return;
        }
        IDataModel parentModel = this.getView().getParentView().getModel();
        // Limits the selectable happen dates using the parent bill's data before the first balance
        // is shown.
        QuotaCtrlUtil.setHappenDateSelectedRange(parentModel, new DateEdit[]{(DateEdit)this.getControl("triphappendate")});
        this.showExpenseBalanceAmount();
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!this.isTripReimBill()) {
            return;
        }
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is used, both for the new value and for the row
        // to write back to.
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "tripexpenseitem":
                // Clearing the expense item returns here, so the balance is not recomputed and
                // keeps its old text.
                if (propValue == null) {
                    return;
                }

                DynamicObject tripexpenseitem = (DynamicObject)propValue;
                String isreimburseamountctl = tripexpenseitem.getString("isreimburseamountctl");
                if ("1".equals(isreimburseamountctl)) {
                    DynamicObjectCollection travelers = (DynamicObjectCollection)this.getEntryValue("travelers");
                    // A row that already has several travelers is reset to the bill's applier
                    // alone. The tip says personal quota control does not support multiple
                    // travelers and asks the user to pick one.
                    if (travelers.size() > 1) {
                        DynamicObject applierOb = (DynamicObject)this.getView().getParentView().getModel().getValue("applier");
                        Long pkid = (Long)applierOb.getPkValue();
                        Long[] applierIds = new Long[]{pkid};
                        this.getModel().setValue("travelers", applierIds, rowIndex);
                        this.getView().showTipNotification(ResManager.loadKDString("不支持多出差人的个人额度控制，出差人已重置，请重新选择单个出差人。", "TripReimAmountControlPCEntryFormPlugin_1", "fi-er-formplugin", new Object[0]));
                    }
                }
                break;
            case "triphappendate":
                IDataModel billBaseModel = this.getView().getParentView().getModel();
                break;
        }

        // Runs after the switch, so a new expense item is checked first and then the balance is
        // recomputed with the corrected travelers.
        if (Arrays.asList(reimburseControlRelativeFields).contains(propName)) {
            this.showExpenseBalanceAmount();
        }

    }

    /**
     * Each missing or unsupported input ends in the "--" default. A balance is looked up only when
     * currency, company, an allowed status, happen date and expense item are all present, and the
     * item's flag is not "0" or "3".
     */
    private void showExpenseBalanceAmount() {
        if (this.getEntryValue("tripcurrency") == null) {
            this.setBalanceAmountDefaultValue();
        } else {
            DynamicObject company = (DynamicObject)this.getHeadValue("company");
            if (company == null) {
                this.setBalanceAmountDefaultValue();
            } else {
                String billstatus = (String)this.getHeadValue("billstatus");
                // A null status passes this check. Any status other than A, D, B or C shows the
                // default.
                if (billstatus != null && !Arrays.asList("A", "D", "B", "C").contains(billstatus)) {
                    this.setBalanceAmountDefaultValue();
                } else {
                    Date triphappendate = (Date)this.getEntryValue("triphappendate");
                    if (triphappendate == null) {
                        this.setBalanceAmountDefaultValue();
                    } else {
                        DynamicObject expenseitem = (DynamicObject)this.getEntryValue("tripexpenseitem");
                        if (expenseitem == null) {
                            this.setBalanceAmountDefaultValue();
                        } else {
                            String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
                            if (!"0".equals(isreimburseamountctl) && !"3".equals(isreimburseamountctl)) {
                                if ("1".equals(isreimburseamountctl)) {
                                    DynamicObjectCollection travelers = (DynamicObjectCollection)this.getEntryValue("travelers");
                                    // Flag "1" needs exactly one traveler with an id. Zero or
                                    // several travelers show "--", the same rule the picker and
                                    // propertyChanged enforce.
                                    if (travelers == null || travelers.size() != 1) {
                                        this.setBalanceAmountDefaultValue();
                                        return;
                                    }

                                    Long trip2travelers = (Long)travelers.get(0).get("fbasedataid.id");
                                    if (trip2travelers == null) {
                                        this.setBalanceAmountDefaultValue();
                                        return;
                                    }
                                }

                                // Quota control must be switched on for the header company, and a
                                // control company must be resolvable from the whole parent bill.
                                boolean enableReimburseControlByCompany = SystemParamterUtil.isEnableReimburseControlByCompany(ErCommonUtils.getPk(company));
                                if (!enableReimburseControlByCompany) {
                                    this.setBalanceAmountDefaultValue();
                                    return;
                                }

                                DynamicObject amountControlCompanyDO = ReimburseControlUtils.getReimburseControlCompany(this.getView().getParentView().getModel().getDataEntity(true));
                                if (amountControlCompanyDO == null) {
                                    this.setBalanceAmountDefaultValue();
                                    return;
                                }

                                List<String> empCltList = SystemParamterUtil.getEmpCltBillList(ErCommonUtils.getPk(company));
                                List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(ErCommonUtils.getPk(company));
                                // At least one of the employee or department bill lists configured
                                // for the company must contain "2". Otherwise no balance is shown.
                                if (!empCltList.contains("2") && !deptCltList.contains("2")) {
                                    this.setBalanceAmountDefaultValue();
                                    return;
                                }

                                // Gathers the company, item settings and control flag into one
                                // object. The factory uses it to pick the control mode, which then
                                // computes the balance.
                                QuotaAmountBO reimAmountBO = new QuotaAmountBO();
                                reimAmountBO.setCompanyId((Long)amountControlCompanyDO.getPkValue());
                                reimAmountBO.setEmpCtlBill(empCltList);
                                reimAmountBO.setDeptCtlBill(deptCltList);
                                reimAmountBO.setExpenseItemId((Long)expenseitem.getPkValue());
                                reimAmountBO.setCtrlCount(expenseitem.getInt("reimburseamountctlcount"));
                                reimAmountBO.setCtrlMethod(expenseitem.getString("reimburseamountctlmethod"));
                                reimAmountBO.setCtrlType(expenseitem.getString("reimctltype"));
                                reimAmountBO.setCtrlMode(isreimburseamountctl);
                                DynamicObject tripcurrency = (DynamicObject)this.getEntryValue("tripcurrency");
                                // The trip currency is known to be non-null here because of the
                                // check at the top. The header currency may be absent.
                                Long tripcurrencyId = tripcurrency == null ? Long.valueOf(0L) : (Long)tripcurrency.getPkValue();
                                DynamicObject currency = (DynamicObject)this.getHeadValue("currency");
                                Long currencyId = currency == null ? Long.valueOf(0L) : (Long)currency.getPkValue();
                                DynamicObjectCollection travelers;
                                String personCtrlCurrency;
                                // Flag "1" looks up the balance by the single traveler with the
                                // company's person-control currency. Flag "2" looks it up by a
                                // department derived from the row's cost department, the item and
                                // the parent model, with the department-control currency. Other
                                // flags set neither.
                                if ("1".equals(isreimburseamountctl)) {
                                    travelers = (DynamicObjectCollection)this.getEntryValue("travelers");
                                    Long travelerId = (Long)travelers.get(0).get("fbasedataid.id");
                                    reimAmountBO.setUserOrDeptId(travelerId);
                                    personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(company));
                                    QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, tripcurrencyId, currencyId);
                                } else if ("2".equals(isreimburseamountctl)) {
                                    DynamicObject costDept = (DynamicObject)this.getEntryValue("entrycostdept");
                                    Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(expenseitem, costDept, this.getView().getParentView().getModel());
                                    reimAmountBO.setUserOrDeptId(quotaCtrlDeptId);
                                    personCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(company));
                                    QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, tripcurrencyId, currencyId);
                                }

                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(triphappendate);
                                // Calendar field 1 is YEAR and field 2 is the zero-based MONTH, so
                                // a MONTH value of 2 becomes month 3 in the YearMonth.
                                reimAmountBO.setHappenDate(YearMonth.of(calendar.get(1), calendar.get(2) + 1));
                                boolean isAduit = false;
                                // For statuses B and C, the bill's own primary key is passed
                                // through setNotInIds so that the quota lookup leaves this bill
                                // out.
                                if (Arrays.asList("B", "C").contains(billstatus)) {
                                    isAduit = true;
                                }

                                List<Long> excludeReimbureBillIds = new ArrayList();
                                if (isAduit) {
                                    excludeReimbureBillIds.add((Long)this.getView().getParentView().getModel().getDataEntity().getPkValue());
                                    log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
                                }

                                reimAmountBO.setNotInIds(excludeReimbureBillIds);
                                QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
                                BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
                                // With control type "2", a missing balance shows "--". Other types
                                // show a missing balance as zero.
                                if ("2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null) {
                                    this.setBalanceAmountDefaultValue();
                                    return;
                                }

                                if (balanceAmount == null) {
                                    balanceAmount = BigDecimal.ZERO;
                                }

                                // Formats the amount with the symbol of the currency chosen by
                                // genQuotaCurrency, not necessarily the row's currency.
                                String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount, new CurrencyBO(reimAmountBO.getCurrencyId()));
                                // The changed flag is saved and restored so that writing this
                                // display-only text does not mark the form as modified.
                                boolean ischange = this.getModel().getDataChanged();
                                this.getModel().setValue("tripbalanceamount", balanceAmountStr);
                                // Mobile views refresh the field at row 0, matching the row used
                                // by getEntryValue.
                                if (this.getView() instanceof IMobileView) {
                                    this.getView().updateView("tripbalanceamount", 0);
                                } else {
                                    this.getView().updateView("tripbalanceamount");
                                }

                                this.getModel().setDataChanged(ischange);
                            } else {
                                this.setBalanceAmountDefaultValue();
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Writes the "--" placeholder and keeps the form's changed flag as it was, just as the balance
     * path does.
     */
    private void setBalanceAmountDefaultValue() {
        boolean ischange = this.getModel().getDataChanged();
        this.getModel().setValue("tripbalanceamount", "--");
        if (this.getView() instanceof IMobileView) {
            this.getView().updateView("tripbalanceamount", 0);
        } else {
            this.getView().updateView("tripbalanceamount");
        }

        this.getModel().setDataChanged(ischange);
    }

    /**
     * Mobile views read row 0 explicitly. Other views read the value without a row index.
     */
    private Object getEntryValue(String propName) {
        IFormView view = this.getView();
        return view instanceof IMobileView ? this.getModel().getValue(propName, 0) : this.getModel().getValue(propName);
    }

    /**
     * Header fields live on the parent bill's model. This assumes a parent view exists, which the
     * callers ensure through isTripReimBill.
     */
    private Object getHeadValue(String propName) {
        return this.getView().getParentView().getModel().getValue(propName);
    }
}

/*
 * Shows, for each expense row of a mobile reimbursement form opened from a parent view, the
 * remaining quota balance as text in "amount_balanceamount". On bind it limits the happen-date
 * picker. A change to any of the listed fields recomputes the balance for the changed row, or for
 * every row when the change is not tied to a row. The balance method runs a chain of checks
 * (company, bill status, required row fields, company switch, control company, control lists), and
 * each failing check writes "--" and stops. Otherwise it fills a QuotaAmountBO, gets a control
 * mode from the factory for it, and writes the formatted balance.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.web.ReimburseAmountControlFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class ErDailyReimExpAmountControlPluginMob extends AbstractMobBillPlugIn {

    /**
     * The logger is created for ReimburseAmountControlFormPlugin, so this class's log lines appear
     * under that name.
     */
    private static final Log log = LogFactory.getLog(ReimburseAmountControlFormPlugin.class);

    /**
     * Only changes to these fields start a recalculation; changes to any other field are ignored.
     */
    protected static final String[] reimburseControlRelativeFields = new String[] {"expenseitem", "happendate", "entrycurrency","reimburser", "entrycostdept", "reimctldept", "pubreimburser"};

    /**
     * Read once for each plugin instance; a value of "2" makes the bill's bizdate, not the row's
     * happendate, decide the quota month.
     */
    private String quotaDateField = ErStdConfig.get("quotaDateField");

    public ErDailyReimExpAmountControlPluginMob() {

    }

    /**
     * Overridden without calling super, so this class adds no listeners.
     */
    @Override
    public void registerListener(EventObject event) {

    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Both the date range and the balance read the parent model, so with no parent view
        // nothing is done.
        if(getView().getParentView() == null){
            return;
        }
        setHapendDateSelectedRange();
    }

    private void setHapendDateSelectedRange(){
        // The range is applied from the parent model first and then from this form's model, both
        // to the same happendate control. Public bills, and other bills whose parent "specialbill"
        // is blank, then get a fixed minimum of 1990-01-01.
        QuotaCtrlUtil.setHappenDateSelectedRange(getView().getParentView().getModel(), (DateEdit)getControl("happendate"));
        QuotaCtrlUtil.setHappenDateSelectedRange(this.getModel(), (DateEdit)getControl("happendate"));
        if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            LocalDate minLocalDate = LocalDate.of(1990, 1, 1);
            DateEdit happenDE =  (DateEdit)this.getControl("happendate");
            happenDE.setMinDate(ErCommonUtils.getDateFromLocalDate(minLocalDate));
        }else{
            String special = (String)getView().getParentView().getModel().getValue("specialbill");
            if(StringUtils.isBlank(special)){
                LocalDate minLocalDate = LocalDate.of(1990, 1, 1);
                DateEdit happenDE =  (DateEdit)this.getControl("happendate");
                happenDE.setMinDate(ErCommonUtils.getDateFromLocalDate(minLocalDate));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event){
        if(getView().getParentView() == null){
            return;
        }
        String propName = event.getProperty().getName();
        IDataModel dataModel = this.getModel();
        String entityId = dataModel.getDataEntityType().getName();
        // Only the first change's row index is read; a negative index means a header field
        // changed, so every expense row is recomputed.
        int rowIndex = event.getChangeSet()[0].getRowIndex();
        // Only the two shared-service entity ids and the daily and public reimbursement types are
        // handled.
        if ((entityId.equals("er_dailyreimbursebil_ssc") || ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId) || entityId.equals("er_publicreimburse_ssc"))
                && (Arrays.asList(reimburseControlRelativeFields).contains(propName))) {
            if (rowIndex < 0) {
                int count = dataModel.getEntryRowCount("expenseentryentity");
                for (int i = 0; i < count; i++) {
                    showExpenseBalanceAmount(i);
                }
            } else {
                showExpenseBalanceAmount(rowIndex);
            }
        }
    }

    @SuppressWarnings("squid:S1871")
    private void showExpenseBalanceAmount(int index) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection expenseEntries = dataEntity.getDynamicObjectCollection("expenseentryentity");
        if (expenseEntries.size() == 0) {
            return;
        }
        //保存数据变更状态
        boolean ischanged = model.getDataChanged();
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            model.setValue("amount_balanceamount", "--", index);
            return;
        }
        //已提交 暂存 审核中  退回
        String billStatus = (String) model.getValue("billstatus");
        // A null status is let through; any status other than these four shows "--".
        if (billStatus != null) {
            if(!Arrays.asList(new String[]{"A","D","B","C"}).contains(billStatus)){
                model.setValue("amount_balanceamount", "--", index);
                return;
            }
        }
        // Assumes index is within the expense rows; callers pass either a changed row index or 0
        // up to the row count.
        DynamicObject expenseEntry = expenseEntries.get(index);
        // 校验必录字段
        if(!validRow(expenseEntry)){
            model.setValue("amount_balanceamount", "--", index);
            return;
        }
        Long companyId = ErCommonUtils.getPk(company);
        boolean isEnable = SystemParamterUtil.isEnableReimburseControlByCompany(companyId);
        if (!isEnable) {//总开关未开启
            model.setValue("amount_balanceamount", "--", index);
            return;
        }

        // The control company is resolved from the parent model's entity, not from this form's
        // data.
        DynamicObject amountControlCompanyDO = ReimburseControlUtils.getReimburseControlCompany(this.getView().getParentView().getModel().getDataEntity(true));
        if (amountControlCompanyDO == null) {
            model.setValue("amount_balanceamount", "--", index);
            return;
        }
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
        List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(companyId);

        // Public bills need "3" in the employee or the department control list, and other bills
        // need "1"; if neither list has it, the row is not controlled.
        if(ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())){
            if (!empCltList.contains("3") && !deptCltList.contains("3")) {
                //不控制
                model.setValue("amount_balanceamount", "--", index);
                return;
            }
        }else{
            if(!empCltList.contains("1") && !deptCltList.contains("1")) {
                //不控制
                model.setValue("amount_balanceamount", "--", index);
                return;
            }
        }


        String personCtrlCurrency = (String)ErCommonUtils.getEMParameter(companyId,"personctlcurrency");
        String deptCtrlCurrency = (String)ErCommonUtils.getEMParameter(companyId,"deptctlcurrency");

        DynamicObject currency = (DynamicObject) this.getView().getParentView().getModel().getValue("currency");
        // With no bill currency, 0 is passed as the currency id.
        Long currencyId = currency == null ? Long.valueOf(0L) : (Long)currency.getPkValue();

        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        reimAmountBO.setCompanyId((Long) amountControlCompanyDO.getPkValue());
        reimAmountBO.setEmpCtlBill(empCltList);
        reimAmountBO.setDeptCtlBill(deptCltList);
        DynamicObject expenseitem = expenseEntry.getDynamicObject("expenseitem");
        // expenseitem cannot be null here because validRow has already checked it.
        reimAmountBO.setExpenseItemId((Long)expenseitem.getPkValue());

        reimAmountBO.setCtrlCount(expenseitem.getInt("reimburseamountctlcount"));
        reimAmountBO.setCtrlMethod(expenseitem.getString("reimburseamountctlmethod"));
        reimAmountBO.setCtrlType(expenseitem.getString("reimctltype"));

        String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
        reimAmountBO.setCtrlMode(isreimburseamountctl);
        Long oriCurrencyId = (Long)expenseEntry.getDynamicObject("entrycurrency").getPkValue();
        // Mode "1" controls by person and "2" by department. validRow rejected every other mode,
        // so one of these two branches always runs.
        if("1".equals(isreimburseamountctl)){
            if(ErEntityTypeUtils.isPublicReimburseBill(model.getDataEntity().getDynamicObjectType().getName())) {
                // For public bills the row's pubreimburser is used when present and set; otherwise
                // the bill's applier stands in.
                if(expenseEntry.containsProperty("pubreimburser") && expenseEntry.get("pubreimburser") != null){
                    reimAmountBO.setUserOrDeptId((Long)expenseEntry.getDynamicObject("pubreimburser").getPkValue());
                }else{
                    reimAmountBO.setUserOrDeptId((Long)dataEntity.getDynamicObject("applier").getPkValue());
                }
            }else {
                reimAmountBO.setUserOrDeptId((Long)expenseEntry.getDynamicObject("reimburser").getPkValue());
            }
            // Passes the company's person control currency setting along with the row currency and
            // the bill currency, so the BO can be given its quota currency.
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, oriCurrencyId, currencyId);
        }else if("2".equals(isreimburseamountctl)){
            reimAmountBO.setUserOrDeptId((Long)expenseEntry.getDynamicObject("reimctldept").getPkValue());
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, oriCurrencyId, currencyId);
        }

        Date date = expenseEntry.getDate("happendate");
        // When the configured date field is "2", the bill's bizdate replaces the row's happen
        // date.
        if(quotaDateField.equals("2")){
            date = (Date)model.getValue("bizdate");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH counts from zero, so the +1 is needed; a March date gives MONTH 2 and a
        // YearMonth with month 3.
        reimAmountBO.setHappenDate(YearMonth.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1));

        // 是否提交或审核
        boolean isAduit = false;
        // In status B or C the bill's own id goes into NotInIds, so its own amounts are kept out
        // of the balance query.
        if(Arrays.asList(new String[]{"B","C"}).contains((String)model.getValue("billstatus"))){
            isAduit = true;
        }
        List<Long> excludeReimbureBillIds = new ArrayList<>();
        if(isAduit){
            excludeReimbureBillIds.add((Long)model.getDataEntity().getPkValue());
            log.info("是审核状态," +
                    " 排除的单据为: " + excludeReimbureBillIds);
        }
        reimAmountBO.setNotInIds(excludeReimbureBillIds);

        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);

        BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
        // For control type "2" a null balance means no limit applies, so "--" is shown; for any
        // other type a null balance is shown as zero.
        if("2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null){//不控制
            model.setValue("amount_balanceamount", "--", index);
            return;
        }
        if(balanceAmount == null){
            balanceAmount = BigDecimal.ZERO;
        }
        // Formatted with the symbol of the BO's currency id, which may differ from the row
        // currency.
        String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount, new CurrencyBO(reimAmountBO.getCurrencyId()));
        model.setValue("amount_balanceamount", balanceAmountStr, index);
        model.setDataChanged(ischanged);
    }

    /**
     * A row qualifies only when it has an expense item, a row currency and a happen date, and also
     * the person or department that the item's control mode needs. Any mode other than "1" or "2"
     * fails, so items without quota control show "--".
     */
    private boolean validRow(DynamicObject entry){
        DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
        boolean on = expenseitem != null
                && entry.getDynamicObject("entrycurrency") != null
                && entry.getDate("happendate") != null;
        if(!on){
            return false;
        }
        DynamicObject reimburser;
        String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");//额度控制方式
        if("1".equals(isreimburseamountctl)){//个人
            if(ErEntityTypeUtils.isPublicReimburseBill(getModel().getDataEntity().getDynamicObjectType().getName())){
                // When the row has a pubreimburser property its value is used even if it is null,
                // which then fails the check; applier is used only when the property is absent.
                if(entry.containsProperty("pubreimburser")){
                    reimburser = entry.getDynamicObject("pubreimburser");
                }else{
                    reimburser = getModel().getDataEntity().getDynamicObject("applier");
                }
            }else {
                reimburser = entry.getDynamicObject("reimburser");
            }
            if (reimburser == null) {//报销人为空
                return false;
            }
        }else if("2".equals(isreimburseamountctl)){//部门
            DynamicObject reimctldept = entry.getDynamicObject("reimctldept");
            if (reimctldept == null) {//报销部门为空
                return false;
            }
        }else{
            return false;
        }
        return true;
    }
}

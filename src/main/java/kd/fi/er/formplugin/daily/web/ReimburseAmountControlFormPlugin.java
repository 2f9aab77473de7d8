/*
 * Shows the remaining reimbursement quota for the expense entry rows of a reimbursement bill,
 * either as a header label text or per row in the amount_balanceamount column. Recalculation is
 * triggered when data is bound, when a row is clicked, when a related field changes and when an
 * entry row is copied. Field changes are deferred: the first relevant change in a request sets a
 * ThreadCache marker and registers the limitcontrol client callback, which recalculates once.
 * Company-level parameters are cached in the page cache as strings and dropped when the company
 * changes. For each row a QuotaAmountBO is filled from the expense item, person or department,
 * currency and month, then passed to the control mode returned by QuotaCtrlModeFactory.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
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
import kd.fi.er.common.ModelTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class ReimburseAmountControlFormPlugin extends AbstractBillPlugIn {
    /**
     * A change to any of these fields schedules a balance recalculation in propertyChanged. The
     * person-control company field and, under a business-date quota setting, almost every field do
     * so as well.
     */
    protected static final String[] reimburseControlRelativeFields = new String[]{"company", "applier", "expenseitem", "happendate", "entrycurrency", "reimburser", "pubreimburser", "ismultireimburser", "org","entrycostdept","reimctldept"};

    private static final Log log = LogFactory.getLog(ReimburseAmountControlFormPlugin.class);

    /**
     * Page cache key holding the last clicked or changed expense row index as a string.
     * showHeadBalanceAmount reads it to pick the row whose balance goes into the header label.
     */
    public static final String CURRENT_EXPENSE_ENTRY_INDEX = "currentExpenseEntryIndex";

    /**
     * Read once per plugin instance. The show methods compare it with "2" to take the quota month
     * from bizdate instead of the row's happendate.
     */
    private String quotaDateField = ErStdConfig.get("quotaDateField");

    /**
     * Used both as the ThreadCache marker that stops duplicate scheduling in one request and as
     * the client callback action name.
     */
    private static final String LIMITCONTROL = "limitcontrol";

    @Override
    public void registerListener(EventObject e) {
        // The row listener must be attached during listener registration so that clicks on the
        // expense grid reach this plugin.
        this.addEntryRowClick();
    }

    private void addEntryRowClick() {
        // The grid key must match the entry entity expenseentryentity that the balance methods
        // iterate.
        EntryGrid expenseEntry = this.getControl("expenseentryentity");
        expenseEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                int row =  evt.getRow();
                // Remembering the clicked row lets the header label describe that row. The header
                // is refreshed only when the balance is not shown per row and the form is neither
                // mobile bill form, because those forms display the balance in the rows.
                ReimburseAmountControlFormPlugin.this.getPageCache().put(ReimburseAmountControlFormPlugin.this.CURRENT_EXPENSE_ENTRY_INDEX,String.valueOf(row));
                //如果不是显示"可用余额"(报销期间)，单据头才会显示"可用余额"
                if(!ReimburseAmountControlFormPlugin.this.getIsShowInExp()&&
                        !ReimburseAmountControlFormPlugin.this.getView().getFormShowParameter().getFormId().equals("er_dailyreimbursebill_mob")
                        &&!ReimburseAmountControlFormPlugin.this.getView().getFormShowParameter().getFormId().equals("er_publicreimbursebill_mob")
                ){
                    ReimburseAmountControlFormPlugin.this.showBalanceAmount();
                }
            }
        });

    }

    @Override
    public void afterBindData(EventObject e) {
        // Order matters here: visibility is settled before the balance is written, so the column
        // and label state match the company parameters when the amounts arrive.
        this.setHapendDateSelectedRange();
        this.setExpBalanceFieldVisible();
        this.showBalanceAmount();
        //执行showBalanceAmount后，dataChanged变为true，导致多次保存弹出数据已经变更提示框，需重置dataChanged为false
        this.getModel().setDataChanged(false);
    }

    private void setHapendDateSelectedRange() {
        // QuotaCtrlUtil sets the happendate range first. The branches below then relax only the
        // lower bound to 1990-01-01 and keep whatever maximum it set.
        QuotaCtrlUtil.setHappenDateSelectedRange(this.getModel(), this.getControl("happendate"));
        //对公报销单不限制发生日期的最小值；其他单据仅在非特殊单据时不限制
        if(ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())){
            //时间不限制
            LocalDate minLocalDate = LocalDate.of(1990,01,01);
            //设置时间控件的最小可以选的时间
            DateEdit happenDE = this.getControl("happendate");
            happenDE.setMinDate(ErCommonUtils.getDateFromLocalDate(minLocalDate));
        }else{
            // A blank or null specialbill relaxes the minimum date. A non-blank value keeps the
            // minimum that QuotaCtrlUtil chose.
            String special = (String)this.getModel().getValue("specialbill");
            if(StringUtils.isBlank(special)){
                //时间不限制
                LocalDate minLocalDate = LocalDate.of(1990,01,01);
                //设置时间控件的最小可以选的时间
                DateEdit happenDE = this.getControl("happendate");
                happenDE.setMinDate(ErCommonUtils.getDateFromLocalDate(minLocalDate));
            }

        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // The limitcontrol callback is registered by propertyChanged. It therefore runs after all
        // field changes of the request are applied, and all rows are recalculated in one pass.
        String actionId = e.getName();
        //这个clientCallback是为了重算所有行
        if (LIMITCONTROL.equals(actionId))
            this.showBalanceAmount();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        //公司变化了，删除页面该公司相关信息的缓存
        if (StringUtils.equals("company", propName)) {
            // These four keys hold parameters read for the old company. Removing them makes the
            // getters query the new company on their next call.
            getPageCache().remove("empCltBill");
            getPageCache().remove("deptCltBill");
            getPageCache().remove("getIsEnableContrl");
            getPageCache().remove("getIsShowInExp");
            // Visibility is re-evaluated at once, before the ThreadCache check, so a company
            // change updates the column even when a recalculation is already scheduled.
            this.setExpBalanceFieldVisible();
        }
        //同一次请求中已登记过重算回调，直接返回
        if (ThreadCache.get(LIMITCONTROL) != null)
            return;
        // When the quota date is the business date, any property change other than the balance
        // field itself schedules a recalculation, not only the fields listed in
        // reimburseControlRelativeFields.
        boolean isBizDateQuota = ("bizdate".equals(ErStdConfig.getQuotaDateField())) && !"amount_balanceamount".equals(propName);
        // Example: with the quota date field set to "bizdate", a change to any field other than
        // amount_balanceamount schedules a recalculation. With any other setting, only the listed
        // fields and the person-control company field do.
        if (Arrays.asList(reimburseControlRelativeFields).contains(propName) || StringUtils.equals(ReimburseControlUtils.getPersonReimCtlCompanyField(), propName)||isBizDateQuota) {
            // The marker makes later changes in the same request return early above, so only one
            // client callback is queued.
            ThreadCache.put(LIMITCONTROL, LIMITCONTROL);
            //记录变化的明细行，回调时据此显示余额
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // The first changed row is stored for the header display. A negative index makes
            // showHeadBalanceAmount clear the label instead of showing a row.
            this.getPageCache().put(CURRENT_EXPENSE_ENTRY_INDEX,String.valueOf(rowIndex));
            // The recalculation itself happens in clientCallBack, not here.
            this.getView().addClientCallBack(LIMITCONTROL);
        }
    }

    /*
    * 设置"可用余额"控件是否可见
    * */
    private void setExpBalanceFieldVisible(){
        // A null or false result hides the column and clears the label through the else branch.
        Boolean isEnableContrl = this.getIsEnableContrl();
        //员工或部门额度适用单据包含本类单据时，可用余额才可见
        boolean isContainsTripReim = false;
        // The applicable-bill lists hold comma-separated codes: public reimbursement bills look
        // for "3", all other bills for "1".
        if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            isContainsTripReim = this.getEmpCltBill().contains("3") || this.getDeptCltBill().contains("3");
        }else{
            isContainsTripReim = this.getEmpCltBill().contains("1")||this.getDeptCltBill().contains("1");
        }
        String billstatus =(String) this.getModel().getValue("billstatus");
        // Arrays.asList(...).contains(null) is false, so a bill without a status is treated as not
        // eligible and the column is hidden.
        boolean isEnableStatus = Arrays.asList("A","D","B","C").contains(billstatus);
        //启用报销限额控制
        if(isEnableContrl && isContainsTripReim && isEnableStatus){
            //先隐藏
            ((Label)this.getControl("reimbursecontrolinfo")).setText("");
            // Column visibility is toggled only for the PC model type. On other model types the
            // column keeps its designed visibility when control is enabled.
            if (this.getView().getFormShowParameter().getFormConfig().getModelType().equalsIgnoreCase(ModelTypeEnum.PC_BIll.getType())) {
                if (this.getIsShowInExp()){//配置显示在报销期间
                    this.getView().setVisible(true,"amount_balanceamount");
                }else{//不显示在
                    this.getView().setVisible(false,"amount_balanceamount");
                }
            }
        }
        else{
            //直接隐藏
            ((Label)this.getControl("reimbursecontrolinfo")).setText("");
            // The column is hidden whenever control is disabled, the bill type is not applicable
            // or the status is outside A, D, B and C.
            this.getView().setVisible(false,"amount_balanceamount");
        }
    }
    /**
     * Returns the employee-quota applicable-bill codes, split on commas. With no company an empty
     * list is returned and nothing is cached, so the next call queries again.
     */
    private List<String>  getEmpCltBill(){
        //页面缓存有就直接取页面缓存
        String pageEmpCltBill = this.getPageCache().get("empCltBill");
        // A cached blank value is treated as absent, so a company whose parameter is blank is
        // queried again on every call.
        if(StringUtils.isNotBlank(pageEmpCltBill)){
            return Arrays.asList(pageEmpCltBill.split(","));
        }
        //获取并放入缓存
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        // getDeptCltBill below follows the same cache-then-query pattern, using the key
        // deptCltBill and the parameter deptquotaapplicablebill.
        if(company == null){
            return new ArrayList<>();
        }
        String empCltBill = (String)ErCommonUtils.getEMParameter ((Long)company.getPkValue() , "empquotaapplicablebill");
        // The raw comma-separated string is cached, so later calls only split it again.
        getPageCache().put("empCltBill", empCltBill);
        return Arrays.asList(empCltBill.split(","));
    }
    private List<String>  getDeptCltBill(){
        String pageDeptCltBill = this.getPageCache().get("deptCltBill");
        if(StringUtils.isNotBlank(pageDeptCltBill)){
            return Arrays.asList(pageDeptCltBill.split(","));
        }
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        if(company == null){
            return new ArrayList<>();
        }
        String deptCltBill = (String)ErCommonUtils.getEMParameter ((Long)company.getPkValue() , "deptquotaapplicablebill");
        getPageCache().put("deptCltBill", deptCltBill);
        return Arrays.asList(deptCltBill.split(","));
    }
    /**
     * Caches the flag as "true" or "false". Both strings are non-blank, so a cached false also
     * short-circuits the parameter lookup, unlike a blank applicable-bill list.
     */
    private Boolean getIsEnableContrl(){
        String isEnableContrl = this.getPageCache().get("getIsEnableContrl");
        if(StringUtils.isNotBlank(isEnableContrl)){
            return Boolean.valueOf(isEnableContrl);
        }
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        if(company == null ){
            return  false;
        }
        boolean isEnable = SystemParamterUtil.isEnableReimburseControlByCompany((Long)company.getPkValue());
        getPageCache().put("getIsEnableContrl", String.valueOf(isEnable));
        return isEnable;
    }
    /**
     * Same caching pattern as getIsEnableContrl. When true, the PC form shows balances per row
     * instead of in the header label.
     */
    private Boolean getIsShowInExp(){
        //配置是否显示在报销期间费用页签中
        String getIsShowInExp = this.getPageCache().get("getIsShowInExp");
        if(StringUtils.isNotBlank(getIsShowInExp)){
            return Boolean.valueOf(getIsShowInExp);
        }
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        if(company == null){
            return false;
        }
        boolean isShow = SystemParamterUtil.isShowBalanceAmtInExpdetail((Long)company.getPkValue());
        getPageCache().put("getIsShowInExp", String.valueOf(isShow));
        return isShow;
    }
   /*
    * 将"可用余额"显示到报销单头或者报销期间费用明细中
    * */
    private void showBalanceAmount() {
        //如果是批量导入数据，直接返回
        if (ErCommonUtils.isBatchExcelImportExpenseEnry(this.getPageCache())) {
            return;
        }
        // Returns early before any default is written, so a bill without expense rows keeps
        // whatever is shown.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection expenseEntries = dataEntity.getDynamicObjectCollection("expenseentryentity");
        if (expenseEntries.size() == 0) {
            return;
        }
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        if(company == null){
            this.setBalanceAmountDefaultValue();
            return;
        }
        //只有这四个单据状态才计算可用余额
        String billStatus = (String)this.getModel().getValue("billstatus");
        // A null status passes this check, unlike in setExpBalanceFieldVisible, which hides the
        // column for a null status.
        if(billStatus!= null && (!Arrays.asList("A","D","B","C").contains(billStatus))){
            this.setBalanceAmountDefaultValue();
            return;
        }
        //如果没有启用报销限额控制配置的话
        if(!this.getIsEnableContrl()){
            this.setBalanceAmountDefaultValue();
            return;
        }
        // The quota company is resolved from the whole bill. Both show methods later read its
        // primary key without a null check and rely on this guard.
        DynamicObject amountControlCompanyDO = ReimburseControlUtils.getReimburseControlCompany(dataEntity);
        if(amountControlCompanyDO == null){
            this.setBalanceAmountDefaultValue();
            return;
        }
        //员工或部门额度适用单据包含本类单据时，才显示可用余额
        List<String> empCltList = this.getEmpCltBill();
        List<String> deptCltList = this.getDeptCltBill();

        boolean isContainsTripReim = false;
        if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            isContainsTripReim = empCltList.contains("3") || deptCltList.contains("3");
        }else{
            isContainsTripReim = empCltList.contains("1")||deptCltList.contains("1");
        }
        if (!isContainsTripReim){
            this.setBalanceAmountDefaultValue();
            return;
        }
        // On PC the company parameter picks header or row display. Every other model type always
        // fills the rows.
        if(this.getView().getFormShowParameter().getFormConfig().getModelType().equalsIgnoreCase(ModelTypeEnum.PC_BIll.getType())){
            //配置是否显示在报销期间费用页签中
            if (this.getIsShowInExp()){
                this.showExpenseBalanceAmount();
            }else{
                this.showHeadBalanceAmount();
            }
        }else{
            //手机端都显示在费用明细上
            this.showExpenseBalanceAmount();
        }


    }

    /*
    * 统一设置"可用额度"默认值的方法
    * */
    private void setBalanceAmountDefaultValue(){
        // Resets every row to "--" and clears the header label. Each path in showBalanceAmount
        // that decides no balance applies calls this.
        IDataModel model = this.getModel();
        ((Label)this.getControl("reimbursecontrolinfo")).setText("");
        //设置可用余额默认值
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection expenseEntries = dataEntity.getDynamicObjectCollection("expenseentryentity");
        if(expenseEntries!= null && expenseEntries.size() >0){
            for (int j = 0; j < expenseEntries.size(); j++) {
                // The init bracket keeps these writes from firing property-change handling, which
                // is why updateView is called for each row afterwards to refresh the client.
                model.beginInit();
                this.getModel().setValue("amount_balanceamount", "--", j);
                model.endInit();
                this.getView().updateView("amount_balanceamount", j);
            }
        }
    }

    /*
    * 显示"可用余额"统一方法(当期配置显示在报销单头上)
    * */
    private void showHeadBalanceAmount(){
        ((Label)this.getControl("reimbursecontrolinfo")).setText("");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection expenseEntries = dataEntity.getDynamicObjectCollection("expenseentryentity");
        //如果多次点击同一行数据，会多次刷新上面的文本，所以获取最后选中的明细行
        String rowIndexStr = this.getPageCache().get(this.CURRENT_EXPENSE_ENTRY_INDEX);
        // The cached row index, set by a row click or field change, takes priority. The model's
        // current row is used only when nothing is cached.
        int currentRowIndex = 0;
        if(StringUtils.isNotBlank(rowIndexStr)){
            currentRowIndex = Integer.parseInt(rowIndexStr);
        }else{
            currentRowIndex = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
        }

        if(currentRowIndex <0|| expenseEntries.size() <= 0){
            ((Label)this.getControl("reimbursecontrolinfo")).setText("");
            return;
        }else{
            // A cached index can outlive deleted rows. For example, a cached "3" with two rows
            // left falls back to row 0.
            if(currentRowIndex >= expenseEntries.size()){
                currentRowIndex = 0;
            }
            DynamicObject expenseEntry = expenseEntries.get(currentRowIndex);
            //必填项没填齐时，本条明细不显示可用余额
            if(!validRow(expenseEntry)){
                ((Label)this.getControl("reimbursecontrolinfo")).setText("");
                return;
            }
            IDataModel model = this.getModel();
            Long companyId = ErCommonUtils.getPk((DynamicObject)model.getValue("company"));
            String personCtrlCurrency = (String)ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
            String deptCtrlCurrency = (String)ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
            List<String> empCltList = this.getEmpCltBill();
            List<String> deptCltList = this.getDeptCltBill();
            DynamicObject currency = (DynamicObject)model.getValue("currency");
            // A missing header currency is passed to genQuotaCurrency as id 0.
            Long currencyId = currency == null ? Long.valueOf(0L) : (Long)currency.getPkValue();
            // Re-resolved here. showBalanceAmount already checked that it is non-null before
            // calling this method.
            DynamicObject amountControlCompanyDO = ReimburseControlUtils.getReimburseControlCompany(model.getDataEntity());
            QuotaAmountBO reimAmountBO = new QuotaAmountBO();
            reimAmountBO.setCompanyId((Long)amountControlCompanyDO.getPkValue());
            reimAmountBO.setEmpCtlBill(empCltList);
            reimAmountBO.setDeptCtlBill(deptCltList);
            DynamicObject expenseitem = expenseEntry.getDynamicObject("expenseitem");
            reimAmountBO.setExpenseItemId((Long)expenseitem.getPkValue());
            // Count, method, control type and control mode all come from the row's expense item.
            // The mode decides below whether the quota is per person ("1") or per department
            // ("2").
            reimAmountBO.setCtrlCount(expenseitem.getInt("reimburseamountctlcount"));
            reimAmountBO.setCtrlMethod(expenseitem.getString("reimburseamountctlmethod"));
            reimAmountBO.setCtrlType(expenseitem.getString("reimctltype"));//金融管控类型
            String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
            reimAmountBO.setCtrlMode(isreimburseamountctl);
            Long oriCurrencyId = (Long)expenseEntry.getDynamicObject("entrycurrency").getPkValue();
            String showName = "";
            // validRow already rejected every other mode, so one of the two branches always runs
            // and sets the person or department id.
            if ("1".equals(isreimburseamountctl)) {
                if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                    //明细行有代报销人时取代报销人，否则取申请人
                    if(expenseEntry.containsProperty("pubreimburser")&& expenseEntry.getDynamicObject("pubreimburser")!=null){
                        reimAmountBO.setUserOrDeptId((Long)expenseEntry.getDynamicObject("pubreimburser").getPkValue());
                    }else{
                        reimAmountBO.setUserOrDeptId((Long)dataEntity.getDynamicObject("applier").getPkValue());
                    }

                }else{//明细行有报销人
                    reimAmountBO.setUserOrDeptId((Long)expenseEntry.getDynamicObject("reimburser").getPkValue());
                }
                // genQuotaCurrency chooses the quota currency from the control currency parameter,
                // the entry currency and the header currency. It is later read back through
                // getCurrencyId to format the amount.
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, oriCurrencyId, currencyId);

                if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                    if(expenseEntry.containsProperty("pubreimburser")&& expenseEntry.getDynamicObject("pubreimburser")!=null){
                        showName = expenseEntry.getDynamicObject("pubreimburser").getLocaleString("name").getLocaleValue();
                    }else{
                        showName  = dataEntity.getDynamicObject("applier").getLocaleString("name").getLocaleValue();
                    }
                }else{//明细行有报销人
                    showName = expenseEntry.getDynamicObject("reimburser").getLocaleString("name").getLocaleValue();
                }
            } else if ("2".equals(isreimburseamountctl)) {
                reimAmountBO.setUserOrDeptId((Long)expenseEntry.getDynamicObject("reimctldept").getPkValue()); //赋值为明细行的金融管控部门
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, oriCurrencyId, currencyId);
                // The department name is read with getString, while the person branch uses the
                // localized name value.
                showName = expenseEntry.getDynamicObject("reimctldept").getString("name");
            }
            Date date = expenseEntry.getDate("happendate");
            //使用业务日期
            if("2".equals(quotaDateField)){
                date = (Date)model.getValue("bizdate");
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar.MONTH counts from 0, so January gives 0 and the +1 produces YearMonth month
            // 1. The quota is looked up per calendar month.
            reimAmountBO.setHappenDate(YearMonth.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
            /*
             * 审核状态下，查询余额时排除本单据自身占用的额度
             * */
            boolean isAduit = false;
            // Statuses B and C exclude this bill's own id. For A and D the exclusion list stays
            // empty.
            if(Arrays.asList("B","C").contains((String)model.getValue("billstatus"))){
                isAduit = true;
            }
            List<Long> excludeReimbureBillIds = new ArrayList<>();
            if(isAduit){
                excludeReimbureBillIds.add((Long)model.getDataEntity().getPkValue());
                log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
            }
            reimAmountBO.setNotInIds(excludeReimbureBillIds);
            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
            //可用余额不为空的时候设置金额
            //管控类型为"2"且可用余额为空时不显示，其余为空时按0显示
            BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
            // For control type "2", an empty balance clears the label. Any other type shows an
            // empty balance as 0.
            if("2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null){
                ((Label)this.getControl("reimbursecontrolinfo")).setText("");
                return;
            }
            if(balanceAmount == null){
                balanceAmount = BigDecimal.ZERO;
            }
            // The amount is formatted with the symbol of the quota currency chosen by
            // genQuotaCurrency, not the row's entry currency.
            String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount, new CurrencyBO(reimAmountBO.getCurrencyId()));
            String expenseItemName = expenseitem.getLocaleString("name").getLocaleValue();
            // The localized template takes three values: the person or department name, the
            // expense item name and the formatted balance.
            String template = ResManager.loadKDString("可用额度: %1$s|%2$s|%3$s","ReimburseAmountControlFormPlugin_0","fi-er-formplugin", new Object[0]);
            String reimburseControlInfo = String.format(template, showName, expenseItemName, balanceAmountStr);

            ((Label)this.getControl("reimbursecontrolinfo")).setText(reimburseControlInfo);
        }
    }


    /*
    * 显示"可用余额"统一方法(当期配置显示在报销期间上)
    * */
    private void showExpenseBalanceAmount(){
        // Company parameters, currency and quota company are read once and reused for every row in
        // the loop below.
        IDataModel model = this.getModel();
        Long companyId = ErCommonUtils.getPk((DynamicObject)model.getValue("company"));
        String personCtrlCurrency = (String)ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
        String deptCtrlCurrency = (String)ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
        List<String> empCltList = this.getEmpCltBill();
        List<String> deptCltList = this.getDeptCltBill();
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        Long currencyId = currency == null ? Long.valueOf(0L) : (Long)currency.getPkValue();
        DynamicObject amountControlCompanyDO = ReimburseControlUtils.getReimburseControlCompany(model.getDataEntity());
        // Read once and used for every row when the quota date setting is "2".
        Date bizDate = (Date)model.getValue("bizdate");
        //设置可用余额
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection expenseEntries = dataEntity.getDynamicObjectCollection("expenseentryentity");
        for (int i = 0; i < expenseEntries.size(); i++) {
            DynamicObject expenseEntry = expenseEntries.get(i);

            //必填项没填齐时，本条明细不计算可用余额
            if(!validRow(expenseEntry)){
                // Writing amount_balanceamount does not schedule a new recalculation, because
                // propertyChanged neither lists this field nor counts it under the business-date
                // rule.
                model.setValue("amount_balanceamount", "--", i);
                continue;
            }
            QuotaAmountBO reimAmountBO = new QuotaAmountBO();
            // A fresh BO is built per row, so values from one row never carry over to the next.
            reimAmountBO.setCompanyId((Long) amountControlCompanyDO.getPkValue());
            reimAmountBO.setEmpCtlBill(empCltList);
            reimAmountBO.setDeptCtlBill(deptCltList);
            DynamicObject expenseitem = expenseEntry.getDynamicObject("expenseitem");

            reimAmountBO.setExpenseItemId((Long) expenseitem.getPkValue());
            reimAmountBO.setCtrlCount(expenseitem.getInt("reimburseamountctlcount"));
            reimAmountBO.setCtrlMethod(expenseitem.getString("reimburseamountctlmethod"));
            reimAmountBO.setCtrlType(expenseitem.getString("reimctltype"));

            String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
            reimAmountBO.setCtrlMode(isreimburseamountctl);
            Long oriCurrencyId = (Long) expenseEntry.getDynamicObject("entrycurrency").getPkValue();
            if ("1".equals(isreimburseamountctl)) {
                if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                    // As in showHeadBalanceAmount, validRow has already rejected a present but
                    // empty pubreimburser, so the applier is used only when the property is
                    // absent.
                    if(expenseEntry.containsProperty("pubreimburser")&& expenseEntry.getDynamicObject("pubreimburser")!=null){
                        reimAmountBO.setUserOrDeptId((Long)expenseEntry.getDynamicObject("pubreimburser").getPkValue());
                    }else{
                        reimAmountBO.setUserOrDeptId((Long)dataEntity.getDynamicObject("applier").getPkValue());
                    }
                }else{//明细行有报销人
                    reimAmountBO.setUserOrDeptId((Long) expenseEntry.getDynamicObject("reimburser").getPkValue());
                }

                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, oriCurrencyId, currencyId);
            } else if ("2".equals(isreimburseamountctl)) {
                reimAmountBO.setUserOrDeptId((Long)expenseEntry.getDynamicObject("reimctldept").getPkValue());
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, oriCurrencyId, currencyId);
            }

            //额度年月取发生日期，配置为"2"时取业务日期
            Date date = expenseEntry.getDate("happendate");
            //使用业务日期
           if("2".equals(quotaDateField)){
                // The happendate read just above is discarded in this case. validRow still
                // requires it to be filled.
                date = bizDate;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            reimAmountBO.setHappenDate(YearMonth.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
            /*
             * 审核状态下，查询余额时排除本单据自身占用的额度
             * */
            boolean isAduit = false;
            if(Arrays.asList("B","C").contains((String)model.getValue("billstatus"))){
                isAduit = true;
            }
            List<Long> excludeReimbureBillIds = new ArrayList<>();
            if(isAduit){
                excludeReimbureBillIds.add((Long)model.getDataEntity().getPkValue());
                log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
            }
            reimAmountBO.setNotInIds(excludeReimbureBillIds);
            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
            //可用余额不为空的时候设置金额
            //管控类型为"2"且可用余额为空时显示"--"，其余为空时按0显示
            BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
            // The same empty-balance rule as in the header: control type "2" shows "--", anything
            // else shows a zero amount in the quota currency.
            if("2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null){
                model.setValue("amount_balanceamount", "--", i);
            }else{
                if(balanceAmount == null){
                    balanceAmount = BigDecimal.ZERO;
                }
                String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount, new CurrencyBO(reimAmountBO.getCurrencyId()));
                model.setValue("amount_balanceamount", balanceAmountStr, i);
            }

        }
    }

    /**
     * A row qualifies only with an expense item, an entry currency and a happendate, plus a person
     * for mode "1" or a control department for mode "2".
     */
    private boolean validRow(DynamicObject entry){
        DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
        /*
        * 需要费用项目、币别、发生日期
        * */
        boolean on = expenseitem != null && entry.getDynamicObject("entrycurrency") != null && entry.getDate("happendate") != null;
        // happendate is required even when the quota month is taken from bizdate.
        if(!on){
            return false;
        }
        //如果启用员工管控的话
        String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
        if("1".equals(isreimburseamountctl)){
            DynamicObject reimburser;
            if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                // When the entry has a pubreimburser property, an empty value fails the row
                // instead of falling back to the applier.
                if(entry.containsProperty("pubreimburser")){
                    reimburser = entry.getDynamicObject("pubreimburser");
                }else{
                    reimburser = this.getModel().getDataEntity().getDynamicObject("applier");
                }
            }else{
                reimburser = entry.getDynamicObject("reimburser");
            }

            if(reimburser == null){
                return false;
            }
            //如果启用部门管控的话
        }else if("2".equals(isreimburseamountctl)){
            DynamicObject reimctldept = entry.getDynamicObject("reimctldept");
            if(reimctldept == null){
                return false;
            }
        }else{
            // Expense items with any mode other than "1" or "2" are never quota-controlled, so
            // their rows show "--" or no header text.
            return false;
        }
        return true;
    }
    /**
     * 单据上的操作触发afterDoOperation事件
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        //复制明细行特殊处理
        if (StringUtils.equals(operateKey, "copyentryrow")) {
            // Copying a row recalculates at once, directly rather than through the deferred client
            // callback.
            showBalanceAmount();
        }
    }
}

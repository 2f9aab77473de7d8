/*
 * Drives the mobile trip expense-detail entry: it restricts traveler selection and shows the
 * remaining reimbursement quota in travelbalanceamount. When the expense item's
 * isreimburseamountctl is "1", the travelers F7 becomes single-select and an existing
 * multi-traveler value is reset to the parent bill's applier. showExpenseBalanceAmount runs after
 * data binding and whenever one of the reimburseControlRelativeFields changes. It walks a chain of
 * guards that each fall back to "--", then builds a QuotaAmountBO and asks the QuotaCtrlMode
 * chosen by QuotaCtrlModeFactory for the balance. Entry values are always read from row 0. Both
 * display paths restore the model's data-changed flag, so showing the balance does not mark the
 * bill as edited.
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

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 差旅移动端-费用明细页面
 */
public class NewTripReimAmountControlMobEntryPlugin extends AbstractMobBillPlugIn {

    private static final Log log = LogFactory.getLog(NewTripReimAmountControlMobEntryPlugin.class);

    /**
     * A change to any of these fields triggers a fresh balance query in propertyChanged.
     */
    protected static final String[] reimburseControlRelativeFields = {"travelexpenseitem", "entrycurrency", "travelcostdept", "travelhappendate", "trip2travelers"};

    // 事件-注册事件
    @Override
    public void registerListener(EventObject e) {
        // 增加F7筛选
        addTravelersF7BeforeFilter();
    }

    /**
     * 增加F7筛选
     */
    private void addTravelersF7BeforeFilter() {
        // The lambda reads the expense item when the F7 opens, not when the listener is
        // registered, so it follows the latest choice on row 0.
        MulBasedataEdit applierF7 = this.getControl("trip2travelers");
        applierF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 当费用项目的”是否出差人的额度控制“设置为”是“时，出差人为单选状态
            // 获取报销费用
            DynamicObject travelexpenseitem = (DynamicObject) this.getModel().getValue("travelexpenseitem", 0);
            if (travelexpenseitem != null) {
                String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                // 是否出差人额度控制设置为: 是
                if ("1".equals(isreimburseamountctl)) {
                    // Only control mode "1" forces single selection; otherwise the list keeps its
                    // configured multi-select setting.
                    listShowParameter.setMultiSelect(false);
                }
            }
        });
    }

    // 事件-数据绑定结束
    @Override
    public void afterBindData(EventObject e) {

        // Without a parent view, neither the date range nor the balance is set, and
        // travelbalanceamount keeps its current value.
        if (this.getView().getParentView() == null) {
            return;
        }
        IDataModel parentModel = this.getView().getParentView().getModel();
        // 出差日期-日期选择框范围控制
        QuotaCtrlUtil.setHappenDateSelectedRange(parentModel, new DateEdit[] {(DateEdit) this.getControl("travelhappendate")});

        // 使用差旅相关字段查询额度剩余额度
        showExpenseBalanceAmount();
    }

    // 事件-数据值变更
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propName = e.getProperty().getName();
        // Only the first entry of the change set supplies the new value and the row index.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowindex = e.getChangeSet()[0].getRowIndex();

        switch (propName) {
            case "travelexpenseitem":
                // 费用项目
                if (newValue == null) {
                    return;
                }
                DynamicObject travelexpenseitem = (DynamicObject) newValue;
                String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                // 是否出差人额度控制设置为: 是
                if ("1".equals(isreimburseamountctl)) {
                    DynamicObjectCollection trip2travelers = (DynamicObjectCollection) this.getModel().getValue("trip2travelers", rowindex);
                    // 若之前选的出差人数大于1，则自动重置为【申请人】
                    if (trip2travelers.size() > 1) {
                        // The applier comes from the parent bill; for example, two selected
                        // travelers are replaced by an array holding only the applier's pk,
                        // followed by a tip.
                        DynamicObject applierOb = (DynamicObject) this.getView().getParentView().getModel().getValue("applier");
                        Long pkid = (Long) applierOb.getPkValue();
                        Long[] applierIds = {pkid};
                        this.getModel().setValue("trip2travelers", applierIds, rowindex);
                        this.getView().showTipNotification(ResManager.loadKDString("不支持多出差人的个人额度控制，出差人已重置，请重新选择单个出差人。",
                                "NewTripReimAmountControlMobEntryPlugin_0", "fi-er-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }

        // Clearing travelexpenseitem returns early at the null check, so in that case the balance
        // shown is not recomputed.
        if (Arrays.asList(reimburseControlRelativeFields).contains(propName)) {
            // 使用差旅相关字段查询额度剩余额度
            this.showExpenseBalanceAmount();
        }
    }

    /**
     * 使用差旅相关字段查询额度剩余额度
     */
    private void showExpenseBalanceAmount() {

        // The dirty flag is saved first so it can be restored after travelbalanceamount is
        // written.
        boolean ischange = this.getModel().getDataChanged();

        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (company == null) {
            setBalanceAmountDefaultValue();
            return;
        }
        String billstatus = (String) this.getModel().getValue("billstatus");
        // 单据状态判断
        if (billstatus != null && !Arrays.asList("A", "D", "B", "C").contains(billstatus)) {
            setBalanceAmountDefaultValue();
            return;
        }

        DynamicObject entrycurrency = (DynamicObject) this.getModel().getValue("entrycurrency", 0);

        if (entrycurrency == null) {
            setBalanceAmountDefaultValue();
            return;
        }

        // 出差日期
        Date travelhappendate = (Date) this.getModel().getValue("travelhappendate", 0);
        if (travelhappendate == null) {
            setBalanceAmountDefaultValue();
            return;
        }

        DynamicObject expenseitem = (DynamicObject) this.getModel().getValue("travelexpenseitem", 0);
        if (expenseitem == null) {
            setBalanceAmountDefaultValue();
            return;
        }

        // 是否控制，控制方式
        String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
        // Modes "0" and "3" never query a balance.
        if ("0".equals(isreimburseamountctl) || "3".equals(isreimburseamountctl)) {
            // 控制方式为不控制 , 报销时控制， 都取不到结果
            setBalanceAmountDefaultValue();
            return;
        }
        if ("1".equals(isreimburseamountctl)) {
            // 出差人
            DynamicObjectCollection travelers = (DynamicObjectCollection) this.getModel().getValue("trip2travelers", 0);
            // Person control needs exactly one traveler; zero or several show "--".
            if (travelers == null || travelers.size() != 1) {
                setBalanceAmountDefaultValue();
                return;
            }
            Long trip2travelers = (Long) travelers.get(0).get("fbasedataid.id");
            if (trip2travelers == null) {
                setBalanceAmountDefaultValue();
                return;
            }

        } else if ("2".equals(isreimburseamountctl)) {
            // 须出差归属部门维度
            DynamicObject travelquotactldept = (DynamicObject) this.getModel().getValue("travelquotactldept", 0);
            if (travelquotactldept == null) {
                setBalanceAmountDefaultValue();
                return;
            }
        }

        // 判断是否启用-费用报销额度控制
        if (!SystemParamterUtil.isEnableReimburseControlByCompany(ErCommonUtils.getPk(company))) {
            setBalanceAmountDefaultValue();
            return;
        }

        // The control company is resolved from the full data entity and can differ from the bill's
        // company; its pk becomes the query's company id.
        DynamicObject amountControlCompanyDO = ReimburseControlUtils.getReimburseControlCompany(this.getModel().getDataEntity(true));
        if (amountControlCompanyDO == null) {
            setBalanceAmountDefaultValue();
            return;
        }

        // 额度计算规则判断（分为人员和部门）
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList(ErCommonUtils.getPk(company));
        List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(ErCommonUtils.getPk(company));

        // A balance is queried only when "2" appears in the person list or in the department list.
        if (!empCltList.contains("2") && !deptCltList.contains("2")) {
            // 人员和部门都没有预占分支
            setBalanceAmountDefaultValue();
            return;
        }

        // 构造额度查询参数
        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        reimAmountBO.setCompanyId((Long) amountControlCompanyDO.getPkValue());


        reimAmountBO.setEmpCtlBill(empCltList);
        reimAmountBO.setDeptCtlBill(deptCltList);
        reimAmountBO.setExpenseItemId((Long) expenseitem.getPkValue());
        reimAmountBO.setCtrlCount(expenseitem.getInt("reimburseamountctlcount"));
        reimAmountBO.setCtrlMethod(expenseitem.getString("reimburseamountctlmethod"));
        reimAmountBO.setCtrlType(expenseitem.getString("reimctltype"));
        reimAmountBO.setCtrlMode(isreimburseamountctl);
        //币别-申请币别
        Long tripcurrencyId = entrycurrency == null ? Long.valueOf(0L) : (Long) entrycurrency.getPkValue();
        //币别-本位币币别
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        
        Long currencyId = currency == null ? Long.valueOf(0L) : (Long) currency.getPkValue();

        if ("1".equals(isreimburseamountctl)) {
            // 出差人
            DynamicObjectCollection travelers = (DynamicObjectCollection) this.getModel().getValue("trip2travelers", 0);
            // The guard above ensured exactly one traveler, so index 0 is that traveler's id.
            Long travelerId = (Long) travelers.get(0).get("fbasedataid.id");
            reimAmountBO.setUserOrDeptId(travelerId);
            String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(company));
            // The person-control currency setting, the entry currency and the base currency are
            // handed to genQuotaCurrency; the BO's currency id later labels the formatted amount.
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, tripcurrencyId, currencyId);
        } else if ("2".equals(isreimburseamountctl)) {
            // 须出差归属部门维度
            DynamicObject travelquotactldept = (DynamicObject) this.getModel().getValue("travelquotactldept", 0);
            reimAmountBO.setUserOrDeptId((Long) travelquotactldept.getPkValue());
            String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(company));

            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, tripcurrencyId, currencyId);
        }

        // 设置出差日期，在计算剩余额度时使用 -- 根据出差日期计算冻结预占金额
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(travelhappendate);
        // Calendar.MONTH is zero-based, so a March date yields 2 and the +1 builds the YearMonth
        // for month 3.
        reimAmountBO.setHappenDate(YearMonth.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));

        //是否审核状态，单据在原有基础上处理，那么需要在查询剩余可用时 排除原有单据。
        boolean isAduit = false;
        // For statuses B and C the parent bill's own pk is excluded, so the bill's existing
        // occupation does not reduce its own remaining balance.
        if (Arrays.asList("B", "C").contains(billstatus)) {
            isAduit = true;
        }
        List<Long> notInIds = new ArrayList<>();
        if (isAduit) {
            notInIds.add((Long) this.getView().getParentView().getModel().getDataEntity().getPkValue());
            log.info("是审核状态, 排除的单据为: " + notInIds);
        }
        reimAmountBO.setNotInIds(notInIds);
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        //查询余额
        BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
        // 控制类型为2时，取不到额度信息，剩余可用额度为“--”
        if ("2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null) {
            // With control type "2" a null balance shows "--"; for any other type a null balance
            // is shown as zero.
            setBalanceAmountDefaultValue();
            return;
        }
        if (null == balanceAmount) {
            balanceAmount = BigDecimal.ZERO;
        }
        // The amount is formatted with the symbol of the currency id held in the BO, not
        // necessarily the entry currency.
        String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount, new CurrencyBO(reimAmountBO.getCurrencyId()));
        this.getModel().setValue("travelbalanceamount", balanceAmountStr, 0);
        this.getView().updateView("travelbalanceamount", 0);

        this.getModel().setDataChanged(ischange);
    }

    /**
     * Writes "--" into row 0, refreshes that field and restores the saved dirty flag.
     */
    private void setBalanceAmountDefaultValue() {
        boolean ischange = this.getModel().getDataChanged();
        this.getModel().setValue("travelbalanceamount", "--", 0);
        this.getView().updateView("travelbalanceamount", 0);
        this.getModel().setDataChanged(ischange);
    }

}

/*
 * Shows the remaining reimbursement quota on a trip reimbursement bill, both per expense row and
 * in a header label. registerListener hooks the traveler selector, so a row whose expense item
 * uses personal quota ("1") allows only one traveler, and hooks expense-row clicks to refresh the
 * header label. afterBindData and propertyChanged recompute everything: showExpenseBalanceAmount
 * walks each trip row and its nested expense rows, asks the QuotaCtrlMode from
 * QuotaCtrlModeFactory for a balance, and writes formatted text or "--" into travelbalanceamount.
 * showHeadBalanceAmount then copies the current row's text into the label. Company-dependent
 * parameters are cached in the page cache under three keys, which are cleared when the company
 * changes.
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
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

import org.apache.commons.lang3.StringUtils;

public class NewTripReimAmountControlPCFormPlugin extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(NewTripReimAmountControlPCFormPlugin.class);

    /**
     * A change to any of these fields, or to the company field named by
     * ReimburseControlUtils.getPersonReimCtlCompanyField, makes propertyChanged recompute the row
     * and header balances.
     */
    protected static final String[] reimburseControlRelativeFields =
        {"org", "company", "applier", "headhappendate", "headexpenseitem", "travelexpenseitem", "entrycurrency",
            "travelcostdept", "travelhappendate", "travelquotactldept", "trip2travelers",};

    /**
     * Called once when the form is set up, so both listeners stay attached for the life of the
     * view.
     */
    @Override
    public void registerListener(EventObject e) {
        // 出差人字段F7前单选控制
        addTravelersF7BeforeFilter();
        // 明细行点击时刷新单据头余额
        addEntryRowClick();
    }

    /**
     * 给单据头明细添加行点击事件
     */
    private void addEntryRowClick() {
        EntryGrid expenseEntry = this.getControl("entryentity");
        // Without the expense entry grid there is nothing to click, so no listener is added.
        if (expenseEntry == null) {
            return;
        }
        // 普通分录行点击
        expenseEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                showHeadBalanceAmount();
            }
        });
    }

    private void addTravelersF7BeforeFilter() {
        MulBasedataEdit applierF7 = this.getControl("trip2travelers");
        // Runs before the traveler list opens; it only narrows the list when both entries have
        // rows and an expense row is current, and otherwise leaves multi-select as configured.
        applierF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 校验当前是否存在行程及费用明细
            int tripRowCount = this.getModel().getEntryRowCount("tripentry");
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            if (tripRowCount < 1 || entryRowCount < 1) {
                return;
            }
            // 获取费用项目分录的行
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            if (entryCurrentRowIndex < 0) {
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // The third argument is the parent (trip) row index, so the expense item is read from
            // the row with the current expense index under trip row 0.
            DynamicObject travelexpenseitem = (DynamicObject)this.getModel().getValue("travelexpenseitem",entryCurrentRowIndex,0);
            if (travelexpenseitem != null) {
                String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                if ("1".equals(isreimburseamountctl)) {
                    listShowParameter.setMultiSelect(false);
                }
            }
        });
    }


    /**
     * The order matters: row balances are written before showHeadBalanceAmount, which reads the
     * current row's travelbalanceamount text.
     */
    @Override
    public void afterBindData(EventObject e) {
        // Restricts which dates can be picked in the header and row happen-date editors, based on
        // the loaded model.
        QuotaCtrlUtil.setHappenDateSelectedRange(getModel(),
            new DateEdit[] {this.getControl("headhappendate"), this.getControl("travelhappendate")});
        // 设置费用余额列 visible 状态
        setExpBalanceFieldVisible();

        // 显示费用行剩余可用余额
        showExpenseBalanceAmount();
        // 显示单据头剩余可用余额
        showHeadBalanceAmount();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first change set entry is read, so its row index is the changed expense row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowindex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "travelexpenseitem":
                // 选择费用项目时，个人额度控制只支持单个出差人
                if (newValue == null) {
                    // Returning here also skips the balance refresh at the end of the method, so
                    // clearing the expense item leaves the old balance text in place.
                    return;
                }
                DynamicObject travelexpenseitem = (DynamicObject)newValue;
                String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                if ("1".equals(isreimburseamountctl)) {
                    int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
                    // 出差人如果存在多个，重置为申请人
                    DynamicObjectCollection  trip2travelers = (DynamicObjectCollection)this.getModel().getValue("trip2travelers",rowindex,tripRowIndex);
                    if (trip2travelers.size() > 1) {
                        DynamicObject applierOb = (DynamicObject) getModel().getValue("applier");
                        Long pkid = (Long)applierOb.getPkValue();
                        Long[] applierIds = {pkid};
                        // Replaces the travelers with a one-element id array holding the applier's
                        // primary key, which is what validTravelRow requires for mode "1".
                        this.getModel().setValue("trip2travelers", applierIds, rowindex, tripRowIndex);
                        this.getView().showTipNotification(ResManager.loadKDString("不支持多出差人的个人额度控制，出差人已重置，请重新选择单个出差人。", "NewTripReimAmountControlPCFormPlugin_1", "fi-er-formplugin"));
                    }
                }
                break;
            case "ismultiexpitem":
                // 设置费用余额列 visible 状态
                setExpBalanceFieldVisible();
                break;
            case "company":
                // The cached applicable-bill lists and the enable flag belong to the previous
                // company; removing them makes the getters reload for the new company before
                // setExpBalanceFieldVisible uses them.
                getPageCache().remove("empCltBill");
                getPageCache().remove("deptCltBill");
                getPageCache().remove("getIsEnableContrl");
                // 设置费用余额列 visible 状态
                setExpBalanceFieldVisible();
                break;
            default:
                break;
        }

        // 判断用于计算费用项目余额的参数 是否发生变化
        if (Arrays.asList(reimburseControlRelativeFields).contains(propName)
            || StringUtils.equals(ReimburseControlUtils.getPersonReimCtlCompanyField(), propName)) {
            // 显示费用行剩余可用余额
            showExpenseBalanceAmount();
            // 显示单据头剩余可用余额
            showHeadBalanceAmount();
        }

    }

    /**
     * Writes "--" into every row through setBalanceAmountDefaultValue when any bill-level
     * precondition fails (no company, excluded status, control disabled, no control company, no
     * trip quota type). Otherwise it fills each expense row from its own quota lookup.
     */
    private void showExpenseBalanceAmount() {

        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripentries = dataEntity.getDynamicObjectCollection("tripentry");
        if (tripentries == null || tripentries.isEmpty()) {
            return;
        }
        // 标识当前单据是否已经更新
        boolean ischange = getModel().getDataChanged();
        // 1. 未选择公司
        DynamicObject company = (DynamicObject)getModel().getValue("company");
        if (company == null) {
            setBalanceAmountDefaultValue();
            return;
        }
        // 2. 报销单 单据为 提交 审核中 驳回 状态 展示余额 其余赋值--
        String billstatus = (String)getModel().getValue("billstatus");
        // A null status passes this check; only a non-null status outside A, D, B, C falls back to
        // "--".
        if (billstatus != null && !Arrays.asList(new String[] {"A", "D", "B", "C"}).contains(billstatus)) {
            setBalanceAmountDefaultValue();
            return;
        }
        // 3. 未启用报销控制参数
        if (!getIsEnableContrl()) {
            setBalanceAmountDefaultValue();
            return;
        }
        // 4. 报销控制公司为null
        DynamicObject amountControlCompanyDO =
            ReimburseControlUtils.getReimburseControlCompany(getModel().getDataEntity(true));
        if (amountControlCompanyDO == null) {
            setBalanceAmountDefaultValue();
            return;
        }
        Long companyId = ErCommonUtils.getPk(company);
        // 计算员工 / 部门 额度控制类型是否是出差
        List<String> empCltList = getEmpCltBill();
        List<String> deptCltList = getDeptCltBill();
        // 5. 员工 / 部门额度类型不含出差
        if (!empCltList.contains("2") && !deptCltList.contains("2")) {
            setBalanceAmountDefaultValue();
            return;
        }

        // Both currency parameters are read once per call and then reused for every row.
        String personCtrlCurrency = (String)ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
        String deptCtrlCurrency = (String)ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
        for (int i = 0; i < tripentries.size(); i++) {
            DynamicObject entryentity = tripentries.get(i);
            DynamicObjectCollection travelEntries = entryentity.getDynamicObjectCollection("entryentity");
            // 6. 费用单据明细为空
            if (travelEntries == null || travelEntries.isEmpty()) {
                continue;
            }

            DynamicObject currency = (DynamicObject)getModel().getValue("currency");
            // A header with no currency passes id 0 to genQuotaCurrency.
            Long currencyId = currency == null ? Long.valueOf(0L) : (Long)currency.getPkValue();
            // 判断 费用行费用项目 币别 发生日期是否填写
            for (int j = 0; j < travelEntries.size(); j++) {
                DynamicObject travelEntry = travelEntries.get(j);
                if (!validTravelRow(travelEntry)) {
                    // setValue takes the expense row j and then the trip row i as parent index, so
                    // each nested row is addressed under its own trip row.
                    model.setValue("travelbalanceamount", "--", j, i);
                    continue;
                }

                QuotaAmountBO reimAmountBO = new QuotaAmountBO();
                reimAmountBO.setCompanyId((Long)amountControlCompanyDO.getPkValue());
                reimAmountBO.setEmpCtlBill(empCltList);
                reimAmountBO.setDeptCtlBill(deptCltList);
                DynamicObject travelexpenseitem = travelEntry.getDynamicObject("travelexpenseitem");
                reimAmountBO.setExpenseItemId((Long)travelexpenseitem.getPkValue());
                reimAmountBO.setCtrlCount(travelexpenseitem.getInt("reimburseamountctlcount"));
                reimAmountBO.setCtrlMethod(travelexpenseitem.getString("reimburseamountctlmethod"));
                reimAmountBO.setCtrlType(travelexpenseitem.getString("reimctltype"));

                String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                reimAmountBO.setCtrlMode(isreimburseamountctl);
                Long oriCurrencyId = (Long)travelEntry.getDynamicObject("entrycurrency").getPkValue();

                // validTravelRow has already guaranteed exactly one traveler with an id for mode
                // "1" and a quota department for mode "2", so these lookups do not meet empty
                // values. genQuotaCurrency picks the quota currency from the company parameter and
                // the row and header currencies.
                if ("1".equals(isreimburseamountctl)) {
                    // 获取出差人
                    reimAmountBO.setUserOrDeptId((Long)travelEntry.getDynamicObjectCollection("trip2travelers").get(0).get("fbasedataid.id"));
                    QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, oriCurrencyId,  currencyId);
                } else if("2".equals(isreimburseamountctl)){
                    // 获取额度控制部门
                    reimAmountBO.setUserOrDeptId((Long)travelEntry.getDynamicObject("travelquotactldept").getPkValue());
                    QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, oriCurrencyId, currencyId);
                }
                // 出差费用明细行日期
                Date date = travelEntry.getDate("travelhappendate");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Calendar field 1 is YEAR and field 2 is the zero-based MONTH, hence the +1; a
                // date in March gives MONTH 2 and YearMonth year-03.
                reimAmountBO.setHappenDate(YearMonth.of(calendar.get(1), calendar.get(2) + 1));

                boolean isAduit = false;
                // 单据审核中，排除本单据
                if (Arrays.asList(new String[] {"B", "C"}).contains(billstatus)) {
                    isAduit = true;
                }
                List<Long> excludeReimbureBillIds = new ArrayList<>();
                if (isAduit) { // 是审核状态
                    excludeReimbureBillIds.add((Long)model.getDataEntity().getPkValue());
                    log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
                }

                reimAmountBO.setNotInIds(excludeReimbureBillIds);
                QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
                BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);

                // 控制类型为2且获取不到余额时，显示--
                if ("2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null) {
                    model.setValue("travelbalanceamount", "--", j, i);
                } else {
                    if (balanceAmount == null) {
                        balanceAmount = BigDecimal.ZERO;
                    }
                    String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount, new CurrencyBO(reimAmountBO.getCurrencyId()));
                    model.setValue("travelbalanceamount", balanceAmountStr, j, i);
                }
            }
        }

        getModel().setDataChanged(ischange);
    }

    // 判断分录行 关键信息是否填写
    // 1. 费用项目
    // 2. 出差人
    // 3. 币别
    // 4. 发生日期
    private boolean validTravelRow(DynamicObject travelEntity) {
        DynamicObject travelexpenseitem = travelEntity.getDynamicObject("travelexpenseitem");
        boolean on = (travelexpenseitem == null) || travelEntity.getDynamicObject("entrycurrency") == null
            || (travelEntity.getDate("travelhappendate") == null);
        if (on) {
            return false;
        }
        String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
        if ("1".equals(isreimburseamountctl)) {
            DynamicObjectCollection travelers = travelEntity.getDynamicObjectCollection("trip2travelers");
            if (travelers == null || travelers.size() != 1) {
                return false;
            }
            Long trip2travelers = (Long)travelers.get(0).get("fbasedataid.id");
            if (trip2travelers == null) {
                return false;
            }
        } else if ("2".equals(isreimburseamountctl)){
            DynamicObject travelquotactldept = travelEntity.getDynamicObject("travelquotactldept");
            if (travelquotactldept == null) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 不计算余额的业务场景，余额赋值 --
     */
    private void setBalanceAmountDefaultValue() {
        boolean ischange = getModel().getDataChanged();
        DynamicObjectCollection tripEntrys =
            getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (tripEntrys == null || tripEntrys.size() <= 0) {
            getModel().setDataChanged(ischange);
            return;
        }
        for (int i = 0; i < tripEntrys.size(); i++) {
            DynamicObject tripEntry = tripEntrys.get(i);
            DynamicObjectCollection entryEntrys = tripEntry.getDynamicObjectCollection("entryentity");
            if (entryEntrys == null || entryEntrys.size() <= 0) {
                continue;
            }
            for (int j = 0; j < entryEntrys.size(); j++) {
                getModel().setValue("travelbalanceamount", "--", j, i);
            }
        }
        getModel().setDataChanged(ischange);
    }

    /**
     * Reads the balance text at the current expense row under the current trip row and shows it in
     * lab_headbalanceamount. If the label is absent, nothing happens.
     */
    private void showHeadBalanceAmount() {
        int entryRowCouont = getModel().getEntryRowCount("entryentity");
        if (entryRowCouont > 0) {
            int currentIndex = getModel().getEntryCurrentRowIndex("entryentity");
            int tripRowIndex = getModel().getEntryCurrentRowIndex("tripentry");
            // The balance is read from the current trip row at the current expense row index.
            String balanceamount = (String)getModel().getValue("travelbalanceamount", currentIndex, tripRowIndex);
            Label lab_headbalanceamount = (Label)getView().getControl("lab_headbalanceamount");
            if (lab_headbalanceamount == null) {
                return;
            }
            // Clearing first means a row with no balance leaves the label empty rather than
            // showing the previous row's amount.
            lab_headbalanceamount.setText("");
            if (StringUtils.isBlank(balanceamount) || "--".equals(balanceamount)) {
                return;
            }
            lab_headbalanceamount
                .setText(String.format(ResManager.loadKDString("可用余额 %s", "NewTripReimAmountControlPCFormPlugin_2", "fi-er-formplugin"), balanceamount));
            // The label and its container are only made visible here, once there is real balance
            // text to show.
            getView().setVisible(Boolean.TRUE, new String[] {"lab_headbalanceamount", "flex_balanceamount"});
        }
    }

    /**
     * 获取员工单据可执行额度控制的单据类型
     */
    private List<String> getEmpCltBill() {
        String pageEmpCltBill = getPageCache().get("empCltBill");
        if (StringUtils.isNotBlank(pageEmpCltBill)) {
            return Arrays.asList(pageEmpCltBill.split(","));
        }
        DynamicObject company = (DynamicObject)getModel().getValue("company");
        if (company == null) {
            return new ArrayList<>();
        }

        String empCltBill =
            (String)ErCommonUtils.getEMParameter((Long)company.getPkValue(), "empquotaapplicablebill");
        // A blank parameter fails the isNotBlank check on later calls, so it is read from the
        // parameters again each time.
        getPageCache().put("empCltBill", empCltBill);
        return Arrays.asList(empCltBill.split(","));
    }

    /**
     * 获取部门单据可执行额度控制的单据类型
     */
    private List<String> getDeptCltBill() {
        String pageDeptCltBill = getPageCache().get("deptCltBill");
        if (StringUtils.isNotBlank(pageDeptCltBill)) {
            return Arrays.asList(pageDeptCltBill.split(","));
        }

        DynamicObject company = (DynamicObject)getModel().getValue("company");
        if (company == null) {
            return new ArrayList<>();
        }

        String deptCltBill =
            (String)ErCommonUtils.getEMParameter((Long)company.getPkValue(), "deptquotaapplicablebill");
        getPageCache().put("deptCltBill", deptCltBill);
        return Arrays.asList(deptCltBill.split(","));
    }

    /**
     * 获取额度控制参数
     */
    private Boolean getIsEnableContrl() {
        String isEnableContrl = getPageCache().get("getIsEnableContrl");
        if (StringUtils.isNotBlank(isEnableContrl)) {
            return Boolean.valueOf(isEnableContrl);
        }
        DynamicObject company = (DynamicObject)getModel().getValue("company");
        if (company == null) {
            return Boolean.FALSE;
        }
        boolean isEnable = SystemParamterUtil.isEnableReimburseControlByCompany((Long)company.getPkValue());
        getPageCache().put("getIsEnableContrl", String.valueOf(isEnable));
        return isEnable;
    }

    /**
     * Hides the row balance and row happen-date columns unless control is enabled, a trip type
     * ("2") is in the employee or department list, and the status is A, D, B or C. Unlike
     * showExpenseBalanceAmount, a null status hides them here.
     */
    private void setExpBalanceFieldVisible() {
        Boolean ismulit = (Boolean)getModel().getValue("ismultiexpitem");

        Boolean isEnableContrl = getIsEnableContrl();
        // 1. 单已启用额度控制
        // 2. 额度适用单据包含出差类
        boolean isContainsTripReim = getEmpCltBill().contains("2") || getDeptCltBill().contains("2");

        // 3. 查看字段为余额 控制 (单据状态为 已提交 审核中 驳回 已审核)
        String billstatus = (String)getModel().getValue("billstatus");
        boolean isEnableStatus = Arrays.asList(new String[] {"A", "D", "B", "C"}).contains(billstatus);
        if (!isEnableContrl || !isContainsTripReim || !isEnableStatus) {
            getView().setVisible(Boolean.FALSE, new String[] {"travelbalanceamount", "travelhappendate"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[] {"travelbalanceamount"});
            // When the balance column is shown, the row happen date is visible only on bills
            // flagged ismultiexpitem.
            if (ismulit) {
                getView().setVisible(Boolean.TRUE, new String[] {"travelhappendate"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[] {"travelhappendate"});

            }
        }
    }

}

/*
 * Shows or hides budget balance and budget message fields on expense bill forms, and asks
 * BudgetCommonUtil to rebuild budget amount fields. afterBindData decides from the company's
 * budget setting and the bill status whether budget display applies. It stores in the page cache
 * whether budget queries are active and chooses between header and entry display. propertyChanged
 * acts only while that cache flag is set, rebuilding budget fields for rows whose budget-dimension
 * fields changed. A company change instead recomputes visibility and the flag through
 * refreshIsQueryBudget.
 */
package kd.fi.er.formplugin.budget;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据预算显示插件
 */
public class BillShowBudget extends AbstractBillPlugIn {
    private static Log logger = LogFactory.getLog(BillShowBudget.class);

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Long companyId = null;
        // The header company decides both the budget setting and the message parameter; with no
        // company, the current request's org id is used.
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            companyId = (Long) company.getPkValue();
        }

        if (companyId == null) {
            companyId = RequestContext.get().getOrgId();
        }

        String formId = view.getEntityId();
        // Whether budget display applies is decided per form type and company.
        boolean isShowBudget = BudgetCommonUtil.isShowBudget(formId, companyId);
        // 预算信息控制参数
        String budgeMsgValue = (String) ErCommonUtils.getEMParameter(companyId, "budgeMsgControl");
        // Only trip reimbursement and trip request forms store this parameter in their model, as
        // setBudgetMsgControl shows.
        setBudgetMsgControl(budgeMsgValue);
        String showBudgetStatus = "A,B,C,D";
        // 单据状态控制是否显示预算，
        String billStatus = (String) model.getValue("billstatus");
        boolean isBudgetStatus = Boolean.FALSE;
        // The check is a substring test on the joined list, so status "C" enables budget display
        // and "E" or a null status does not.
        if (billStatus != null && showBudgetStatus.contains(billStatus)) {
            isBudgetStatus = Boolean.TRUE;
        }
        if (!isShowBudget) {
            // 按钮
            view.setVisible(false, new String[] {"viewbudget"});
            view.setVisible(false, new String[] {"budgetamount"});
            view.setVisible(false, new String[] {"budgetmsg"});
            // Budget
            view.setVisible(false, new String[] {"flex_budget"});
            view.setVisible(false, new String[] {"lab_budgetbalance"});
            // 单据体预算
            view.setVisible(false, new String[] {"entrybudgetamount"});
            view.setVisible(false, new String[] {"entrybudgetmsg"});
        }

        if (!isBudgetStatus) {
            // 表头预算
            view.setVisible(false, new String[] {"budgetamount"});
            view.setVisible(false, new String[] {"budgetmsg"});
            // Budget
            view.setVisible(false, new String[] {"flex_budget"});
            view.setVisible(false, new String[] {"lab_budgetbalance"});
            // 单据体预算
            view.setVisible(false, new String[] {"entrybudgetamount"});
            view.setVisible(false, new String[] {"entrybudgetmsg"});
        }

        // The EAS query flag in the page cache puts the header budget amount back on screen even
        // if it was just hidden.
        if (BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache())) {
            view.setVisible(true, new String[] {"budgetamount"});
        }
        // The query flag is cleared first, so repayment bills and forms without budget display
        // never trigger rebuilds in propertyChanged.
        BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(), false);
        // 如果是还款单不执行后续
        if (ErEntityTypeUtils.isRepaymentBill(formId)) {
            return;
        }

        if (isShowBudget && isBudgetStatus) {
            // 按单据分录控制预算显示
            this.controlBudgeIsVisible(view, budgeMsgValue);
            // Setting the flag lets later field changes rebuild budget amounts.
            BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(), true);

            if (BudgetCommonUtil.isTripReimGrid(view)) {
                // The display position comes from a company system parameter. "0" puts the budget
                // in entry rows, so the header label is hidden; any other value hides the entry
                // budget fields.
                model.setValue("showbudgetposition", SystemParamterUtil.getShowBudgetPosition(companyId));
                if ("0".equals(model.getValue("showbudgetposition"))) {// 控制表头预算Lable是否显示
                    // 表头预算余额
                    view.setVisible(false, new String[] {"lab_budgetbalance"});
                }
                else {
                    // 表体预算余额
                    view.setVisible(false, new String[] {"entrybudgetamount"});
                    view.setVisible(false, new String[] {"entrybudgetmsg"});
                }
            }
            // 日志
            if (model.getProperty("showbudgetposition") != null) {
                logger.info("调用预算接口前showbudgetposition:" + model.getValue("showbudgetposition"));
            }
            // Because && binds tighter than ||, the header build runs for a trip reimbursement
            // grid with position "1", or for the er_tripreim_grid_mb form whatever its position.
            if (BudgetCommonUtil.isTripReimGrid(view)
                    && "1".equals(model.getValue("showbudgetposition"))
                    || StringUtils.equals("er_tripreim_grid_mb",
                            view.getFormShowParameter().getFormId())) {// 控制在表头
                BudgetCommonUtil.buildBudgetAmountFieldByHead(view);

            }
            else {
                BudgetCommonUtil.buildBudgetAmountField(view);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        // The row index comes from the first change, before any filter, and is used by the
        // entry-level cases below.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // A company change is handled before the query-flag check, because the refresh can turn
        // budget querying on.
        if ("company".equalsIgnoreCase(propName)) {// 公司变更不操作
            refreshIsQueryBudget();
            return;
        }
        if (!BudgetCommonUtil.getIsQueryBudgetFlag(getPageCache())) {
            return;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 表头预算
        if ((BudgetCommonUtil.isTripReimGrid(view)
                || StringUtils.equals("er_tripreim_grid_mb", view.getFormShowParameter().getFormId()))
                && "1".equals((String) model.getValue("showbudgetposition"))) {
            this.buildHeadBgLable(propName, view);
            return;
        }
        // Mobile views rebuild all budget fields instead of a single row in the cases below.
        boolean isPc = !(view instanceof IMobileView);

        boolean isDailyBill = false;
        // A form counts as a daily expense bill when its expenseitem field belongs to the
        // expenseentryentity entry.
        if (model.getProperty("expenseitem") != null
                && "expenseentryentity"
                        .equalsIgnoreCase(model.getProperty("expenseitem").getParent().getName())) {
            isDailyBill = true;
        }
        switch (propName) { // 引起控件重建的字段变更
            case "bizdate": // 业务日期
            case "signdate": // 签报日期
            case "fiperiod": // 会计期间
            case "costcompany": // 费用承担公司
                // 差旅报销单 可能有多行/不存在的情况
                if (BudgetCommonUtil.isTripReimGrid(view)) {
                    // Only the first trip entry's expense rows are rebuilt, one index at a time;
                    // with three rows, indices 0, 1 and 2 are rebuilt, and with no trip entries
                    // nothing is.
                    DynamicObjectCollection dynamicObjects =
                            (DynamicObjectCollection) model.getDataEntity(true).get("tripentry");
                    if (dynamicObjects.size() > 0) {
                        DynamicObjectCollection expenseEntryEntity =
                                dynamicObjects.get(0).getDynamicObjectCollection("entryentity");
                        if (expenseEntryEntity.size() > 0) {
                            for (int i = 0; i < expenseEntryEntity.size(); i++) {
                                BudgetCommonUtil.buildBudgetAmountField(view, i);
                            }
                        }
                    }
                }
                else {
                    BudgetCommonUtil.buildBudgetAmountField(view);
                }
                break;
            case "costdept": // 费用承担部门
                String costDeptShowType = CommonServiceHelper.getBillCostOrgShowType(this.getView());
                // The header cost department triggers a rebuild only when the bill's cost-org show
                // type is "1".
                if ("1".equals(costDeptShowType)) {
                    BudgetCommonUtil.buildBudgetAmountField(view);// 关联费用承担部门时触发显示
                }
                break;
            case "entrycostdept": // 费用承担部门
            case "entrycostcompany":// 费用承担公司有可能未录入

                DynamicObject entryCostCompany =
                        (DynamicObject) model.getValue("entrycostcompany", rowIndex);
                // On daily bills, a row without an expense item is skipped because there is
                // nothing to budget yet.
                if (isDailyBill && model.getValue("expenseitem", rowIndex) == null) {
                    break;
                }
                // 费用承担公司有可能未录入保存时报错
                if (entryCostCompany != null
                        && ((Long) entryCostCompany.getPkValue()).compareTo(0L) != 0) {
                    if (isDailyBill && isPc) {
                        BudgetCommonUtil.buildBudgetAmountField(view, rowIndex);
                    }
                    else {
                        BudgetCommonUtil.buildBudgetAmountField(view);
                    }
                }
                break;
            case "expenseitem":
            case "std_project":
            case "happendate":
            case "std_entrycostcenter":
                // Clearing the cost center changes nothing.
                if ("std_entrycostcenter".equals(propName) && model.getValue(propName,
                        rowIndex) == null) {// 成本中心为空时不处理
                    break;
                }
                // Only daily bills and trip reimbursement grids react to these entry fields; on
                // other forms the change is ignored.
                if (isDailyBill || BudgetCommonUtil.isTripReimGrid(view)) {
                    if (isPc) {
                        int rowindex = e.getChangeSet()[0].getRowIndex();
                        BudgetCommonUtil.buildBudgetAmountField(view, rowindex);
                    }
                    else {
                        BudgetCommonUtil.buildBudgetAmountField(view);
                    }

                }

                break;
            case "travelexpenseitem":
            case "travelcostdept":
            case "travelcostcompany":
                // Travel fields trigger a per-row rebuild only on trip reimbursement grids whose
                // changed row already has a travel expense item.
                if (BudgetCommonUtil.isTripReimGrid(view) && model.getValue("travelexpenseitem",
                        rowIndex) != null) {
                    int rowindex = e.getChangeSet()[0].getRowIndex();
                    BudgetCommonUtil.buildBudgetAmountField(view, rowindex);
                }
                break;
        }
    }

    /**
     * 根据预算字段判断是否需要更改预算
     * 
     * @param propName 变更的字段名
     * @param view 当前视图
     */
    private void buildHeadBgLable(String propName, IFormView view) {
        // 预算维度扩展字段,单据日期，费用承担部门,费用项目，项目
        String extBudgetProp = ErStdConfig.getBudgetPropExt();
        // 不同字段用逗号分割
        String splitStr = ",";
        StringBuilder props = new StringBuilder();
        props.append(extBudgetProp).append(splitStr).append("bizdate").append(splitStr)
                .append("costdept").append(splitStr)
                .append("headexpenseitem").append(splitStr)
                .append("headproject");
        // The match is a substring test on the joined string, so a propName contained in any
        // listed key, for example headproject, triggers the header rebuild.
        if (props.toString().contains(propName)) {
            BudgetCommonUtil.buildBudgetAmountFieldByHead(view);
        }
    }

    /**
     * 重新加载预算模块控制
     */
    protected void refreshIsQueryBudget() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Starting at 0L lets a missing company and a zero key both fall back to the request's org
        // id.
        Long company = 0L;
        if (model.getValue("company") != null) {
            company = (Long) ((DynamicObject) model.getValue("company")).getPkValue();
        }
        if (company == null || company.compareTo(0L) == 0) {// 没选公司
            company = RequestContext.get().getOrgId();
        }
        String formId = this.getView().getEntityId();
        boolean isShowBudget = BudgetCommonUtil.isShowBudget(formId, company);
        // 预算信息控制参数
        String budgeMsgValue = (String) ErCommonUtils.getEMParameter(company, "budgeMsgControl");
        // The view-budget button follows the budget setting, so it becomes visible again when a
        // new company enables budget display.
        view.setVisible(isShowBudget, new String[] {"viewbudget"});
        if (!isShowBudget) {
            // 按钮
            view.setVisible(false, new String[] {"viewbudget"});
            view.setVisible(false, new String[] {"budgetamount"});
            view.setVisible(false, new String[] {"budgetmsg"});
            // Budget
            view.setVisible(false, new String[] {"flex_budget"});
            view.setVisible(false, new String[] {"lab_budgetbalance"});
            // 单据体预算
            view.setVisible(false, new String[] {"entrybudgetamount"});
            view.setVisible(false, new String[] {"entrybudgetmsg"});
        }
        else {
            /*
             * 预算信息控制： “0”显示预算余额 “1”只显示提示预算信息
             */
            if ("0".equals(budgeMsgValue)) {
                view.setVisible(true, new String[] {"budgetamount"});
                view.setVisible(true, new String[] {"entrybudgetamount"});
                view.setVisible(false, new String[] {"budgetmsg"});
                view.setVisible(false, new String[] {"entrybudgetmsg"});
            }
            else if ("1".equals(budgeMsgValue)) {
                view.setVisible(true, new String[] {"budgetmsg"});
                view.setVisible(true, new String[] {"entrybudgetmsg"});
                view.setVisible(false, new String[] {"budgetamount"});
                view.setVisible(false, new String[] {"entrybudgetamount"});
            }
        }

        // Budget
        view.setVisible(isShowBudget, new String[] {"flex_budget"});
        view.setVisible(isShowBudget, new String[] {"lab_budgetbalance"});
        // The page-cache flag is updated so that propertyChanged starts or stops rebuilding for
        // the new company.
        BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(), isShowBudget);
        // isquerybudget is written without marking the form dirty, because the data-changed state
        // is saved before setValue and restored after it.
        boolean dataChange = model.getDataChanged();
        model.setValue("isquerybudget", isShowBudget);
        model.setDataChanged(dataChange);
    }

    private void controlBudgeIsVisible(IFormView view, String budgeMsgValue) {
        // An empty parameter is treated like "0", so the budget balance is shown.
        if (StringUtils.isEmpty(budgeMsgValue)) {
            this.dynamicDisplay(view, "budgetamount", "budgetmsg", "entrybudgetmsg", Boolean.TRUE, Boolean.FALSE);// 为空显示预算余额
        }
        else {
            switch (budgeMsgValue) {
                case "0": // 预算余额
                    this.dynamicDisplay(view, "budgetamount", "budgetmsg", "entrybudgetmsg", Boolean.TRUE, Boolean.FALSE);
                    break;
                case "1": // 预算信息
                    // For "1", the first argument makes entrybudgetmsg visible and the other two
                    // hide budgetamount and entrybudgetamount. budgetmsg is shown separately
                    // because dynamicDisplay does not touch it. Any value other than "0" or "1"
                    // changes nothing here.
                    view.setVisible(Boolean.TRUE, new String[] {"budgetmsg"});
                    this.dynamicDisplay(view, "entrybudgetmsg", "budgetamount", "entrybudgetamount",
                            Boolean.FALSE, Boolean.TRUE);
                    break;
            }
        }
    }

    /**
     * 设置预算显示信息的字段值到模型
     * 
     * @param value 预算显示信息
     */
    private void setBudgetMsgControl(String value) {
        IDataModel model = getModel();

        String formId = this.getView().getEntityId();
        // Only trip reimbursement and trip request forms receive the budget message control value;
        // other forms leave the model unchanged.
        if (!StringUtils.isEmpty(formId)) {
            if (ErEntityTypeUtils.isTripReimburseBill(formId)
                    || ErEntityTypeUtils.isTripReqBill(formId)) {
                model.setValue("budgetmsgcontrol", value);
            }
        }
    }

    /*
     * 动态显示或隐藏预算信息或预算余额字段
     */
    private void dynamicDisplay(IFormView view, String budgetAmountField, String budgetMsgField,
            String entryBudgetMsgField, Boolean showFlag, Boolean hideFlag) {
        // The first field is always shown and the second and third are always hidden; the two
        // flags only affect children inside trip card rows.
        view.setVisible(Boolean.TRUE, new String[] {budgetAmountField});
        view.setVisible(Boolean.FALSE, new String[] {budgetMsgField});// 表头预算信息
        view.setVisible(Boolean.FALSE, new String[] {entryBudgetMsgField});// 表体预算信息
        boolean isPc = !(view instanceof IMobileView);
        // Card rows are updated only on PC forms that are not trip reimbursement grids and whose
        // tripentry control is a CardEntry.
        if (!(BudgetCommonUtil.isTripReimGrid(view))
                && isPc) {
            Control tripentry = view.getControl("tripentry");
            if (tripentry instanceof CardEntry) {
                CardEntry cardEntry = (CardEntry) tripentry;
                for (int i = 0; i < this.getModel().getEntryRowCount("tripentry"); i++) {
                    // 表体预算余额
                    cardEntry.setChildVisible(showFlag, i, new String[] {"cardentryflexpanelap4"});
                    cardEntry.setChildVisible(hideFlag, i, new String[] {"budgetmsgcardentry"});
                }
            }
        }
    }
}

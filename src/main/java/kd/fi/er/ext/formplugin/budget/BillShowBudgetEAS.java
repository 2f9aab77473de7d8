/*
 * Bill form plugin that shows EAS budget figures on trip and expense entry rows. During binding it
 * decides, from an ISC setting, excluded organizations and an expense-management parameter, which
 * budget labels are visible and stores in the page cache whether budget queries run. Row clicks on
 * PC, changes to expense-item fields, and opening a mobile second page do not query directly: each
 * queues a client callback named "budgetamount:" plus a row index. When that callback returns,
 * budgetCallBack rebuilds the budget object for the row, calls the ISC flow or the EAS facade, and
 * writes the formatted amount and a budget/actual/balance message into that row. Bills carrying
 * pre-sharing information are blocked from querying, and that decision is cached in the page cache
 * after its first full evaluation.
 */
package kd.fi.er.ext.formplugin.budget;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;

/**
 * 预算余额查询
 */
public class BillShowBudgetEAS extends AbstractBillPlugIn implements RowClickEventListener {
    private static final Log logger = LogFactory.getLog(BillShowBudgetEAS.class);

    /**
     * Toolbar item that opens the budget balance window; setVisible always shows it.
     */
    private static final String BAR_VIEW_EAS_BUDGET = "bar_vieweasbudget";
    private static final String ER_SHOW_EAS_BUDGET = "er_showeasbudget";
    /**
     * Prefix of client callback names; buildBudgetAmountField appends the row index, giving for
     * example "budgetamount:3", and budgetCallBack strips the prefix to recover row 3.
     */
    private static final String BUDGETAMOUNT = "budgetamount:";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Either grid may be absent on a given form, so each listener is added only when its
        // control exists.
        final EntryGrid tripEntry = (EntryGrid) this.getView().getControl("tripentry");
        if (tripEntry != null) {
            tripEntry.addRowClickListener(this);
        }

        final EntryGrid expenseEntry = (EntryGrid) this.getView().getControl("expenseentryentity");
        if (expenseEntry != null) {
            expenseEntry.addRowClickListener(this);
        }
        // Routes clicks on the bar_reim item to itemClick, where the pre-sharing tip check runs.
        addItemClickListeners(new String[]{"bar_reim"});
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        setVisible();
    }

    private void setVisible() {
        // 开关放到pageCatche控制是否查询预算信息
        // 查看预算
        this.getView().setVisible(Boolean.TRUE, new String[]{BAR_VIEW_EAS_BUDGET});
        // Set on every bind regardless of the ISC setting.
        BudgetCommonUtil.setIsTripReqShowExpenseitemFlag(getPageCache(),true);

        // parseBoolean yields false for null or any text other than "true", so an absent setting
        // hides both labels and turns querying off.
        if (Boolean.parseBoolean(IscHelper.getISCSettingValue("is_query_eas_budget_now"))) {
            // 标签-预算金额
            this.getView().setVisible(Boolean.TRUE, new String[]{"budgetamount"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"budgetmsg"});
            BudgetCommonUtil.setIsQueryEASBudgetFlag(getPageCache(),true);
        } else {
            // 标签-预算金额
            this.getView().setVisible(Boolean.FALSE, new String[]{"budgetamount"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"budgetmsg"});
            BudgetCommonUtil.setIsQueryEASBudgetFlag(getPageCache(),false);
        }
        // Runs last so that an excluded company switches querying off even when the ISC setting
        // turned it on; only budgetamount is hidden here, budgetmsg keeps the visibility set
        // above.
        inEASBgExcludeOrgs();
    }

    /**
     * 如果EAS预算查询机构被排除在外 则预算金额不展示
     */
    private void inEASBgExcludeOrgs(){
        Long company = ErCommonUtils.getPk(this.getModel().getValue("company"));
        // A null set means no exclusions and leaves the flags as set.
        Set<Long> easBgExcludeOrg = BudgetCommonUtil.getEASBgExcludeOrg();
        if(easBgExcludeOrg != null && easBgExcludeOrg.contains(company)){
            // 标签-预算金额
            this.getView().setVisible(Boolean.FALSE, new String[]{"budgetamount"});
            BudgetCommonUtil.setIsQueryEASBudgetFlag(getPageCache(),false);
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        // 只有开关打开才需要统一判断
        mobSecondPageBindData();
        //预算消息展示控件
        budgeMsgControlBindData();
    }

    /**
     * 预算消息展示控件
     */
    private void budgeMsgControlBindData() {
        // Because this runs in afterBindData, after setVisible, a parameter value of "0" or "1"
        // overrides the label visibility chosen there; any other value leaves it unchanged.
        final IFormView view = this.getView();
        final IDataModel model = this.getModel();

        Object companyObj = model.getValue("company");
        if(companyObj == null){
            // 当前单据无公司时取父页面的公司
            companyObj = this.getView().getParentView().getModel().getValue("company");
        }
        // The company falls back from this bill, to the parent page's bill, to the current
        // request's organization when the id is null or 0.
        Long company = ErCommonUtils.getPk(companyObj);
        if(company == null || company.compareTo(0L) == 0){
            company = RequestContext.get().getOrgId();
        }
        String budgeMsgValue = (String) ErCommonUtils.getEMParameter(company,"budgeMsgControl");
        if ("0".equals(budgeMsgValue)) {
            view.setVisible(true, "budgetamount");
            view.setVisible(false, "budgetmsg");
        } else if ("1".equals(budgeMsgValue)) {
            view.setVisible(true, "budgetmsg");
            view.setVisible(false, "budgetamount");
        }
    }

    /**
     * 移动端单据-第二个页面 父页面有formid时查询第一行的预算
     */
    private void mobSecondPageBindData() {
        // Queries for the first row only when querying is on, the view is mobile, and the parent
        // page's model has both a formid field and a value for it.
        if(!BudgetCommonUtil.getIsQueryEASBudgetFlag(getPageCache())){
            return;
        }

        boolean isMob = getView() instanceof IMobileView;
        if (!isMob) {
            return;
        }

        if(this.getView().getParentView() == null || this.getView().getParentView().getModel() == null){
            return;
        }

        IDataModel parentModel = this.getView().getParentView().getModel();
        // The field's existence is checked before its value is read.
        if(parentModel.getProperty("formid") == null || parentModel.getValue("formid") == null){
            return;
        }

        // Only queues the callback for row 0; the query itself runs in budgetCallBack.
        buildBudgetAmountField(BUDGETAMOUNT, 0);
    }


    /**
     * 单击事件
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();
        // The tip check runs before the key is inspected, so on a blocked bill every registered
        // item click just shows the tip and returns.
        String msg = showShareBgTipMsg();
        if(msg != null){
            this.getView().showTipNotification(msg);
            return;
        }
        if (BAR_VIEW_EAS_BUDGET.equals(key)) {
            // 查看预算按钮
            showEASBg();
        }
    }


    /**
     * 判断单据是否为携带事前分摊信息的单据，决定此单据能否查询预算信息
     */
    private Boolean isQueryShareBg(){
        // Returns true only when neither this bill nor the parent bill counts as pre-shared or in
        // status A, and the bill links to a share ISC number. The first two checks run on every
        // call; only the link check is cached. Example: isbeforeshare false, billstatus "B", no
        // parent, share number found, so true is cached and later calls return it without a
        // lookup.
        final DynamicObject currentDO = this.getModel().getDataEntity();
        // 当前单据为事前分摊或单据状态为A时不拦截
        if(getIsBeforeShareValue(currentDO) || getBillStatusValue(currentDO)){
            return false;
        }
        // 父页面单据同样判断
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            final DynamicObject parentDO = parentView.getModel().getDataEntity();
            if(getIsBeforeShareValue(parentDO) || getBillStatusValue(parentDO)){
                return false;
            }
        }

        //当前费用申请单是否携带了事前分摊信息，如果携带了则也不展示
        IPageCache pageCache = getPageCache();
        final Object isQueryEASBgByShare = BudgetCommonUtil.getIsQueryEASBgByShare(pageCache);
        if(isQueryEASBgByShare == null){
            // 单据是否关联分摊单
            if(IscHelper.getEasShareBgIscNumber(currentDO) == null){
                BudgetCommonUtil.setIsQueryEASBgByShare(pageCache,false);
                return false;
            }else{
                BudgetCommonUtil.setIsQueryEASBgByShare(pageCache,true);
                return true;
            }
        }else{
            return (Boolean) isQueryEASBgByShare;
        }
    }

    private boolean getIsBeforeShareValue(DynamicObject dynamicObject){
        // A bill type without an isbeforeshare field counts as pre-shared, which lets the query
        // through.
        return dynamicObject.getDynamicObjectType().getProperties().get("isbeforeshare") == null || dynamicObject.getBoolean("isbeforeshare");
    }

    private boolean getBillStatusValue(DynamicObject dynamicObject){
        // Likewise a bill type without billstatus counts as status A and is not blocked.
        return dynamicObject.getDynamicObjectType().getProperties().get("billstatus") == null || dynamicObject.getString("billstatus").equals("A");
    }

    /**
     * 单击事件时 提前判断费用申请单或出差申请单是否为事前分摊单 如果是则返回提示信息
     * */
    private String showShareBgTipMsg(){
        // Callers treat null as permission to continue.
        if(isQueryShareBg()){
            return ResManager.loadKDString("事前分摊仅提交后可查看预算。", "BillShowBudgetEAS_3", "fi-er-formplugin");
        }
        return null;
    }



    /**
     * 展示查看预算窗口
     */
    private void showEASBg() {
        // Opens the er_showeasbudget form modally, with this page set as its parent page.
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(ER_SHOW_EAS_BUDGET);
        formShowParameter.setCaption(ResManager.loadKDString("预算余额查询", "BillShowBudgetEAS_0", "fi-er-formplugin"));
        formShowParameter.setParentPageId(this.getView().getPageId());
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void entryRowClick(final RowClickEvent arg0) {
        // Mobile views are skipped here because their queries come from mobSecondPageBindData and
        // propertyChanged.
        if(!BudgetCommonUtil.getIsQueryEASBudgetFlag(getPageCache())){
            return;
        }
        boolean isMob = getView() instanceof IMobileView;
        if (isMob) {
            return;
        }
        final EntryGrid source = (EntryGrid) arg0.getSource();
        final String key = source.getKey();
        int rowIndex = arg0.getRow();
        // A negative row index is treated as row 0.
        if (rowIndex < 0) {
            rowIndex = 0;
        }
        switch (key) {
            case "tripentry":
            case "expenseentryentity":
                final DynamicObjectCollection rowEntrys = this.getModel()
                        .getEntryEntity(key);
                if (rowEntrys == null || rowEntrys.isEmpty()) {
                    break;
                }
                final DynamicObject rowEntry = rowEntrys.get(rowIndex);
                // Skips rows whose type has an expenseitem or tripexpenseitem field that is still
                // empty, since there is no item to query the budget for.
                if ((rowEntry.getDynamicObjectType().getProperties()
                        .get("expenseitem") != null
                        && rowEntry.get("expenseitem") == null)
                        || (rowEntry.getDynamicObjectType().getProperties()
                        .get("tripexpenseitem") != null
                        && rowEntry.get("tripexpenseitem") == null)) {
                    break;
                }
                // Blocked pre-shared bills get no callback on row click.
                if(!isQueryShareBg()){
                    buildBudgetAmountField(BUDGETAMOUNT, rowIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        if(!BudgetCommonUtil.getIsQueryEASBudgetFlag(getPageCache())){
            return;
        }
        if(isQueryShareBg()){
            return;
        }
        super.propertyChanged(e);
        final String propName = e.getProperty().getName();
        final ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is inspected; clearing a field (null new value)
        // triggers no query.
        final Object propValue = valueSet[0].getNewValue();
        if (propValue == null) {
            return;
        }
        // 仅费用项目、标准项目、行程费用项目变化时查询
        boolean notQueryBgFlag = true;
        // Names match case-insensitively; any other field returns without querying.
        if ("expenseitem".equalsIgnoreCase(propName)
                || "std_project".equalsIgnoreCase(propName)
                || "tripexpenseitem".equalsIgnoreCase(propName)) {
            notQueryBgFlag = false;
        }
        if (notQueryBgFlag) {
            return;
        }
        IFormView view = this.getView();
        boolean isPc = !(view instanceof IMobileView);
        final IDataModel model = this.getModel();
        boolean isDailyBill = false;
        // A daily expense bill is recognized by its expenseitem field belonging to the
        // expenseentryentity entry.
        if(model.getProperty("expenseitem") != null && "expenseentryentity".equalsIgnoreCase(model.getProperty("expenseitem").getParent().getName())){
            isDailyBill = true;
        }
        //PC端仅在出差行程编辑页或费用明细分录上处理
        if(isPc && !"er_tripentryedit".equalsIgnoreCase(view.getEntityId()) && !isDailyBill){
            return;
        }
        // A negative row index, as for a header field, is treated as row 0.
        int rowIndex = valueSet[0].getRowIndex();
        if (rowIndex < 0) {
            rowIndex = 0;
        }
        buildBudgetAmountField(BUDGETAMOUNT, rowIndex);
    }

    private void buildBudgetAmountField(String key, int rowIndex) {
        // With the "budgetamount:" prefix and row 2 this queues "budgetamount:2", whose callback
        // budgetCallBack parses.
        this.getView().addClientCallBack(key.concat(String.valueOf(rowIndex)));
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        budgetCallBack(e);
    }

    private void budgetCallBack(ClientCallBackEvent event) {
        int rowIndex = -1;
        DynamicObject bgDO = null;
        final String name = event.getName();
        // Callback names without the prefix are ignored.
        if(name.startsWith(BUDGETAMOUNT)){
            rowIndex = Integer.parseInt(name.replace(BUDGETAMOUNT, ""));
            // When no budget object can be built for the row, nothing is shown or written.
            bgDO = BudgetCommonUtil.genBgDynamicObject(getView(),rowIndex);
            if(bgDO == null){
                return;
            }

            IFormView view = this.getView();
            IDataModel model = this.getModel();


            String iscNumber = IscHelper.getEasBgIscNumber(bgDO);
            // Computed before the query so that an integration failure on a pre-shared bill shows
            // the pre-sharing tip instead of the generic error.
            final String notification = showShareBgTipMsg();
            Object bgJson = null;
            try {
                // 未配置查询预算集成方案时走doEASFacade
                String flowNumber = IscHelper
                        .getISCSettingValue("eas_query_bg_flownum");
                // A configured flow number sends the request through the ISC flow service;
                // otherwise the EAS facade is called, with the same method name and bill JSON.
                if(StringUtils.isNotBlank(flowNumber)){
                    bgJson = IscHelper.execBudgetService(flowNumber,"queryEASBillBudget", IscHelper.buildTargetBillJson(bgDO,iscNumber));
                }else{
                    bgJson = IscHelper.doEASFacade("queryEASBillBudget", IscHelper.buildTargetBillJson(bgDO,iscNumber));
                }
            } catch (KDBizException kdExcepetion) {
                logger.info("EAS集成,查询预算失败,集成平台转换单据数据出错 或者 集成云设置-连接配置编码不存在:" + kdExcepetion.getMessage());
                view.showErrorNotification(notification != null ? notification : ResManager.loadKDString("查询预算失败。原因可能是集成平台转换单据数据出错或者“集成云设置>连接配置”编码不存在，请联系管理员。", "BillShowBudgetEAS_1", "fi-er-formplugin"));
                return;
            } catch (Exception e) {
                logger.error("EAS集成,查询预算失败,请联系管理员!详细信息:", e);
                String detail = ErExceptionServiceHelper.getStackTrace(e);
                // Looks for the last BgControlException in the stack trace; when found, the
                // description IscHelper extracts from the trace is shown, otherwise a generic
                // failure message.
                int start = detail.lastIndexOf("BgControlException:");
                if (start == -1) {
                    view.showErrorNotification(String.format(ResManager.loadKDString("预算查询失败，请联系管理员。", "EM-W-774784", "fi-er-formplugin")));
                } else {
                    view.showErrorNotification(String.format(ResManager.loadKDString("查询预算失败,请联系管理员。详细信息:%s", "BillShowBudgetEAS_2", "fi-er-formplugin"), IscHelper.getExceptionDescription(detail)));
                }
                return;
            }
            // A null or empty response is reported as no budget found rather than as a failure.
            if (bgJson == null || String.valueOf(bgJson).isEmpty()) {
                view.showErrorNotification(ResManager.loadKDString("未查询到相应的预算，请联系管理员检查数据集成方案。", "BillShowBudgetEAS_4", "fi-er-formplugin"));
                return;
            }

            Map<String, Object> bgJsonMap = (Map<String, Object>) SerializationUtils.fromJsonString(String.valueOf(bgJson),Map.class);
            // A response without budgetdata, an empty list or an empty first entry writes the
            // no-budget-control text into the row's budgetamount.
            if(bgJsonMap == null || bgJsonMap.size() < 1 || bgJsonMap.get("budgetdata") == null){
                model.setValue("budgetamount",BudgetCommonUtil.getMsgNoBudgetControlStr(), rowIndex);
                return;
            }
            List<Map<String, Object>> bgList = (List<Map<String, Object>>) bgJsonMap.get("budgetdata");
            if(bgList == null || bgList.isEmpty()){
                model.setValue("budgetamount",BudgetCommonUtil.getMsgNoBudgetControlStr(), rowIndex);
                return;
            }
            // Only the first budget entry is used.
            Map<String, Object> bgMap = bgList.get(0);
            if(bgMap == null || bgMap.size() < 1){
                model.setValue("budgetamount",BudgetCommonUtil.getMsgNoBudgetControlStr(), rowIndex);
                return;
            }
            logger.info("BillShowBudgetEAS>>>budgetCallBack:\n" + bgMap.toString());
            Boolean success = (Boolean) bgMap.get("success");
            // A false success flag leaves the row untouched.
            if (success) {
                Object bgAmount = bgMap.get("budgetamount");
                if(bgAmount == null){
                    model.setValue("budgetamount",BudgetCommonUtil.getMsgNoBudgetControlStr(), rowIndex);
                    return;
                }
                String currencySign = "";
                // CNY is shown as "￥"; other currencies use the currency value, then currencyName
                // when that value is blank.
                if("CNY".equalsIgnoreCase(String.valueOf(bgMap.get("currencyNumber")))){
                    currencySign = "￥";
                }else{
                    currencySign = String.valueOf(bgMap.get("currency"));
                    if(StringUtils.isBlank(currencySign)){
                        currencySign = String.valueOf(bgMap.get("currencyName"));
                    }
                }

                // Formatted with two decimal places.
                String labelAmountAfterFormat = AmountFormatsUtil.getLabelAmountAfterFormat(currencySign, convertToBigDecimal(bgAmount), 2);

                model.setValue("budgetamount", labelAmountAfterFormat, rowIndex);
                // 预算数
                Object budget = bgMap.getOrDefault("budget", BigDecimal.ZERO);
                String budgetStr = String.format(ResManager.loadKDString("预算数：%1$s ", "BillShowBudgetEAS_5", "fi-er-formplugin"),
                        AmountFormatsUtil.getLabelAmountAfterFormat(currencySign, convertToBigDecimal(budget), 2));
                // 实际数
                Object actual = bgMap.getOrDefault("actual", BigDecimal.ZERO);
                String actualStr = String.format(ResManager.loadKDString("实际数：%1$s ", "BillShowBudgetEAS_6", "fi-er-formplugin"),
                        AmountFormatsUtil.getLabelAmountAfterFormat(currencySign, convertToBigDecimal(actual), 2));
                // 预算余额
                Object balance = bgMap.getOrDefault("balance", BigDecimal.ZERO);
                String balanceStr = String.format(ResManager.loadKDString("预算余额：%1$s ", "BillShowBudgetEAS_7", "fi-er-formplugin"),
                        AmountFormatsUtil.getLabelAmountAfterFormat(currencySign, convertToBigDecimal(balance), 2));
                logger.info("BillShowBudgetEAS>>>budgetCallBack:budget {},actual {}, balance {}", budget.getClass(), actual.getClass(), balance.getClass());

                // 设置预算金额，实际发生，预算余额信息到预算消息字段
                model.setValue("budgetmsg", budgetStr + actualStr + balanceStr, rowIndex);
            }
        }
    }


    /*--------------------------------------------------工具------------------------------------------------------*/

    /**
     * 转换为BigDecimal
     */
    private BigDecimal convertToBigDecimal(Object obj) {
        // Values of any other type fall through to zero and display as 0.00.
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        } else if (obj instanceof Integer) {
            return new BigDecimal(((Integer) obj).intValue());
        } else if (obj instanceof Long) {
            return BigDecimal.valueOf(((Long) obj).longValue());
        } else if (obj instanceof Double) {
            // valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than its binary
            // expansion.
            return BigDecimal.valueOf(((Double) obj).doubleValue());
        } else if (obj instanceof String) {
            // A string that is not a valid decimal number makes the BigDecimal constructor throw
            // NumberFormatException.
            return new BigDecimal((String) obj);
        }
        return BigDecimal.ZERO;
    }
}

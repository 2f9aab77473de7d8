/*
 * Drives the expense-detail and asset card entries of several mobile expense bills. A click or row
 * tap opens a child mobile form chosen by the bill type, with the bill's currency, companies and
 * flags as custom parameters. When that form closes, closedCallBack recalculates the amounts,
 * write-off, receive and contract data that the bill type needs. Delete and done buttons switch
 * the entries in and out of a delete mode through per-row flag fields; for assets, the page-cache
 * key "label_asset_delete" remembers that mode across rebinding. Extension hooks from ErExtHelper
 * run before a form is shown and around the close callback, and can stop either from going on.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.ORM;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.field.writeoffmoney.PrePayContractWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.TempEncashAmountUtils;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;
import kd.fi.er.formplugin.mobile.ErReimburseUpRequestMobPlugin;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.StringUtils;

public class ExpenseEntryMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener{

    private static Log logger = LogFactory.getLog(ExpenseEntryMobPlugin.class);
    /**
     * Child form ids, matched against the bill type when a detail form is opened and against the
     * close action id in closedCallBack.
     */
    private static final String LOAN_EXPENSE_FORM = "er_loan_expense_entry";
    private static final String APPLY_EXPENSE_FORM = "er_apply_expense_entry";
    private static final String REIMBURSE_EXPENSE_FORM = "er_reimburse_expense_mb";
    private static final String PREPAY_EXPENSE_FORM = "er_prepay_expense_entry";
    private static final String APPLY_PROJECT_FORM = "er_apply_project_entry";
    private static final String ER_PUB_REIM_ASSETENTRY_MB = "er_pub_reim_assetentry_mb";

    /**
     * Action ids whose close triggers the expense recalculation branch; "er_reimctl_apply_entry"
     * is not in this list, so closing that form skips that branch.
     */
    private static final List<String> EXPENSE_FORM = Lists.newArrayList(LOAN_EXPENSE_FORM, APPLY_EXPENSE_FORM, REIMBURSE_EXPENSE_FORM, "er_pub_reim_expense_mb",
            PREPAY_EXPENSE_FORM, APPLY_PROJECT_FORM);
    /**
     * Keys of the buttons that open a form for a new expense row.
     */
    private static final List<String> EXPENSE_ADD_BTN = Lists.newArrayList("btn_expense_add", "btn_next_add_expense");
    /**
     * Static, so one value is held for the class rather than for each view; each click on
     * expenseflex or flex_arow flips it.
     */
    private static boolean showExpenseInfo = true;
    /**
     * Per-instance collapse state of the asset entry, flipped by the flex_arow_asset branch of
     * click.
     */
    private boolean showAssetEntry = true;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //新增按钮
        addClickListeners(
                "btn_expense_add","btn_next_add_expense",
                "label_expense_delete","label_expense_done",
                "btn_add_invoice");
        //控制单据头是否显示
        this.addClickListeners("expenseflex", "flex_arow", "btn_asset_add",
                "label_asset_delete","label_asset_done");

        // The expense grid is used without a null check, while the asset card is only given a
        // listener when getControl returns it.
        AbstractGrid expenseGrid = this.getView().getControl("expenseentryentity");
        expenseGrid.addRowClickListener(this);
        //资产卡片注册监听事件
        AbstractGrid assetentry = this.getView().getControl("assetentry");
        if (assetentry != null){
            assetentry.addRowClickListener(this);
        }

        BasedataEdit expItem = (BasedataEdit)this.getControl("expenseitem");
        // Every F7 lookup on expenseitem is cancelled, so the item cannot be picked directly on
        // this bill view.
        expItem.addBeforeF7SelectListener(select -> select.setCancel(true));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        /* 删除费用明细默认的第一行 */
        if (this.getModel().getEntryRowCount("expenseentryentity") > 0) {
            this.getModel().deleteEntryRow("expenseentryentity", 0);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
        // While the cache key is set the asset entry is in delete mode; it is reset to normal mode
        // only when the key is absent, so a rebind keeps the delete state.
        String delete =this.getPageCache().get("label_asset_delete");
        if (StringUtils.isEmpty(delete)){
            assetEntrySetVisible(true,false);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // These company checks run before the key is read, so when company is empty no registered
        // control does anything, the done and collapse buttons included.
        Object company = this.getModel().getValue("company");
        if (company == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ExpenseEntryMobPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        /* 日常费控申请单不校验费用承担公司 */
        if(!ErEntityTypeUtils.isReimCtlApplyBill(this.getView().getEntityId())){
            // Cost company is required for every bill type except daily cost-control apply bills.
            Object costCompany = this.getModel().getValue("costcompany");
            if (costCompany == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ExpenseEntryMobPlugin_1", "fi-er-formplugin", new Object[0]));
                return;
            }
        }

        /* 读取当前点击的按钮，如果是新增费用明细，则跳转指定form */
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        /* 新增按钮，币别为空时提示 */
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
        if(EXPENSE_ADD_BTN.contains(key)){
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            if (currency == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("未设置本位币，请联系管理员。", "ExpenseEntryMobPlugin_2", "fi-er-formplugin", new Object[0]));
                return;
            }
            // If the entity matches none of the bill types, formid stays empty and is still passed
            // to addExpenseByHand.
            String formid = "";
            if (ErEntityTypeUtils.isDailyApplyBill(entityName)) {
                formid = APPLY_EXPENSE_FORM;
            } else if (ErEntityTypeUtils.isDailyLoanBill(entityName)) {
                formid = LOAN_EXPENSE_FORM;
            } else if (ErEntityTypeUtils.isDailyReimburseBill(entityName)) {
                formid = REIMBURSE_EXPENSE_FORM;
            } else if(ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
            	formid = "er_pub_reim_expense_mb"; // 对公报销单
            } else if(ErEntityTypeUtils.isPrePayBill(entityName)){
                formid = PREPAY_EXPENSE_FORM;
            } else if(ErEntityTypeUtils.isReimCtlApplyBill(entityName)){
                formid = "er_reimctl_apply_entry";
            } else if(ErEntityTypeUtils.isApplyProjectBill(entityName)){
                formid = "er_apply_project_entry";
            }
            addExpenseByHand(formid);
        } else if("label_expense_delete".equals(key)) { /* 删除按钮 */
            this.getView().setVisible(false, new String[] {"label_expense_delete"});
            this.getView().setVisible(true, new String[] {"label_expense_done"});
            // Flag 1 on each row puts the expense cards into delete mode; the row count is read
            // again on every pass.
            for(int rowIndex = 0; rowIndex < this.getModel().getEntryRowCount("expenseentryentity"); rowIndex++) {
                this.getModel().setValue("mobiledeldoneflag", Integer.valueOf(1), rowIndex);
            }
        } else if("label_expense_done".equals(key)) { /* 完成按钮 */
            this.doneVisible();
        } else if(StringUtils.equals("expenseflex", key)||StringUtils.equals("flex_arow", key)) { /* 头部收起|展开 */
            showExpenseInfo = !showExpenseInfo;
            this.getView().setVisible(showExpenseInfo, new String[] {"expenseentryentity"});
        } else if (StringUtils.equals("btn_asset_add",key)){//新增资产
            addExpenseByHand(ER_PUB_REIM_ASSETENTRY_MB);
        } else if ("label_asset_delete".equals(key)) { /* 删除按钮 */
            // Caches the delete-mode key, hides the delete label, shows the done label and sets
            // the delete flag on every asset row.
            assetEntrySetVisible(false, true);
        } else if ("label_asset_done".equals(key)) { /* 完成按钮 */
            // The key is removed first so that a later afterBindData also leaves the asset entry
            // in normal mode.
            this.getPageCache().remove("label_asset_delete");
            assetEntrySetVisible(true,false);
        } else if ("flex_arow_asset".equals(key)) {/*资产头部收起|展开*/
            showAssetEntry = !showAssetEntry;

            this.getView().setVisible(showAssetEntry, new String[]{"assetentry"});
        }
    }

    /**
     * Opens a child form to add a row: builds customParam from the bill header, wraps it in
     * paramMap with the form id and title, lets doParamMap change it, then asks the before-show
     * extension whether to show it. When the extension returns an empty list or a null first
     * element, the form is shown.
     */
    protected void addExpenseByHand(String formid) {
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        if (currency == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("未设置本位币，请联系管理员。", "ExpenseEntryMobPlugin_2", "fi-er-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("iscurrency", this.getModel().getValue("iscurrency"));
        // Currency is passed as its key's string form here, whereas entryRowClick passes the raw
        // key object.
        param.put("currency", currency.getPkValue().toString());
        DynamicObject costCompany = (DynamicObject)this.getModel().getValue("costcompany");
        if (costCompany != null) {
            param.put("costcompany", ErCommonUtils.getPk(costCompany));
        }
        param.put("isquerybudget", (Boolean)this.getModel().getValue("isquerybudget"));

        // Only daily and public reimbursement bills carry the multiple-reimburser flag to the
        // child form.
        if (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId()) || ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
            param.put("ismultireimburser", (Boolean)this.getModel().getValue("ismultireimburser"));
        }

        // The title depends only on formid: project detail, asset info, or expense detail for
        // every other id, the empty id included.
        String formName = "";
        if(APPLY_PROJECT_FORM.equals(formid)){
            formName = ResManager.loadKDString("立项明细","ExpenseEntryMobPlugin_4","fi-er-formplugin", new Object[0]);
        } else if(ER_PUB_REIM_ASSETENTRY_MB.equals(formid)) {
            formName = ResManager.loadKDString("资产信息", "ExpenseEntryMobPlugin_5", "fi-er-formplugin", new Object[0]);
        } else {
            formName = ResManager.loadKDString("费用明细","ExpenseEntryMobPlugin_3", "fi-er-formplugin", new Object[0]);
        }
        /* 按照标准模板添加费用明细 */
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formType", "6");//移动单据
        paramMap.put("formId", formid);
        paramMap.put("customParam", param);
        paramMap.put("needCallBack", Boolean.TRUE);
        paramMap.put("formName", formName);

        // The hook runs before the extension gets the maps, so subclass changes are seen both by
        // the extension and by showPage.
        doParamMap(paramMap);
        Object[] parma = {getView(),getModel(),param,paramMap};

        Boolean boo = Boolean.TRUE;

        // The extension gets this class, the form id, Boolean.FALSE and the view, model and both
        // maps; only the first element of its result is read.
        List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM,
			new Object[] { ExpenseEntryMobPlugin.class, formid, Boolean.FALSE, parma });

        if (!result.isEmpty() && result.get(0) != null) {
			boo = (Boolean) result.get(0);
		}

        if (boo) {
			ShowPageUtils.showPage(paramMap, this);
		}
    }

    /**
     * Leaves expense delete mode by swapping the two labels back and clearing the delete flag to 0
     * on every expense row.
     */
    private void doneVisible() {
        this.getView().setVisible(true, new String[] {"label_expense_delete"});
        this.getView().setVisible(false, new String[] {"label_expense_done"});
        /* 标识费用明细不可删除 */
        for(int rowIndex = 0; rowIndex < this.getModel().getEntryRowCount("expenseentryentity"); rowIndex++) {
            this.getModel().setValue("mobiledeldoneflag", Integer.valueOf(0), rowIndex);
        }

    }

    /**
     * Order on every close: the before-close extension, then the body, then the after-close
     * extension. The after hook runs for every action id, even when the before hook returned
     * false.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        IDataModel model = this.getModel();

		Object[] parma = { getView(), event.getReturnData() };

        Boolean boo = Boolean.TRUE;

		List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_BEFORECLOSEDCALLBACK,
				new Object[] { ExpenseEntryMobPlugin.class, event.getActionId(), Boolean.FALSE, parma });

		if (!result.isEmpty() && result.get(0) != null) {
			boo = (Boolean) result.get(0);
		}

        // The recalculation below runs only when the closed form's action id is one of the expense
        // forms and the extension did not veto it.
        if (EXPENSE_FORM.contains(event.getActionId()) && boo) {
            String entityId = this.getView().getEntityId();
            if(ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                // refreshAmount recomputes write-off and receive amounts; the loop below then
                // redraws curraccloanamount on each writeoffmoney row.
                this.refreshAmount(model, this.getView());
                //刷新核销区域的显示
                if (this.getView() instanceof MobileBillView && ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
                    ErReimburseUpRequestMobPlugin.hiddenOrShowWriteOff(this.getModel(), this.getView(), false);
                }
                int entryRowCount = this.getModel().getEntryRowCount("writeoffmoney");
                for (int i = 0; i < entryRowCount; i ++) {
                    this.getView().updateView("curraccloanamount", i);
                }

                if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    // 单行 且 收款人是员工 刷新收款信息
                    int count = model.getEntryRowCount("expenseentryentity");
                    String billPayerType = (String) model.getValue("billpayertype");
                    // Account info is refreshed only when there is exactly one expense row and the
                    // payer type is "bos_user".
                    if (count == 1 && StringUtils.equals(billPayerType, "bos_user")) {
                        PublicBillUtil.refreshAccountEntry(model);
                    }

                    // 往来核销 更新金额
                    PublicBillUtil.writeOffContract(model, PublicContractWriteOffFields.getInstance());
                    String writeOffType = (String)model.getValue("writeofftype");
                    // For write-off type "1" with contract rows, each row's current write amount
                    // is refreshed from its own contractwriteoff value.
                    if("1".equals(writeOffType)){
                        if(model.getEntryRowCount("contractentry") > 0){
                            DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
                            for (int i = 0; i < contracts.size(); i++) {
                                PublicBillUtil.refreshContractCurrWriteAmount(model,
                                        contracts.get(i).getBigDecimal("contractwriteoff"), i);
                            }
                        }
                    }
                    // 更新往来核销金额
                    PublicBillUtil.updateContractWriteoffView(model, this.getView());
                }

                //更新发票自动携带控制
                InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), new String[] {"automapinvoice"});
            }else if(ErEntityTypeUtils.isDailyLoanBill(entityId)){
                TempEncashAmountUtils.loan_refreshReceiveAmount(this.getModel());
                TempEncashAmountUtils.loan_getEncashedAmount(this.getModel());
            }else if(ErEntityTypeUtils.isPrePayBill(entityId)){
            	// 无收款信息行时新增一行
                int count = model.getEntryRowCount("accountentry");
                if (count == 0) {
                    model.createNewEntryRow("accountentry");
                }
                // 刷新收款信息
                TempEncashAmountUtils.loan_refreshReceiveAmount(this.getModel());
                TempEncashAmountUtils.loan_getEncashedAmount(this.getModel());
                // 未付金额取核定金额
                DynamicObjectCollection expenseList = model.getEntryEntity("expenseentryentity");
                if (expenseList != null && !expenseList.isEmpty()) {
                    for (int i = 0; i < expenseList.size(); i++) {
                        // Each expense row's unpaid amount is reset to its approved local-currency
                        // amount, row by row at the same index.
                        BigDecimal expeapprovecurramount = expenseList.get(i).getBigDecimal("expeapprovecurramount");
                        model.setValue("expnonpayamount", expeapprovecurramount, i);
                    }
                }
                PublicBillUtil.calPreContractMoney(model, PrePayContractWriteOffFields.getInstance());// 计算往来核销金额
                // Unlike the public reimbursement branch, the write-off type here comes from the
                // company parameter er010, not from the bill's writeofftype field.
                String writeOffType = (String)ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "er010");
                if ("1".equals(writeOffType) &&  model.getEntryRowCount("contractentry") > 0){
                    DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
                    for (int i = 0; i < contracts.size(); i++) {
                        PublicBillUtil.refreshContractCurrWriteAmount(model,
                                contracts.get(i).getBigDecimal("contractwriteoff"), i);
                    }
                }
                // 更新往来核销金额
                PublicBillUtil.updateContractWriteoffView(model, this.getView());
            } else if (ErEntityTypeUtils.isApplyProjectBill(entityId)
                    && this.getModel().getEntryRowCount("expenseentryentity") > 0) {
                //首行的往来类型、往来单位同步到单据头
                Object newWltype = this.getModel().getValue("entrywltype", 0);
                Object newWlunit = this.getModel().getValue("entrywlunit", 0);
                this.getModel().setValue("wltype", newWltype);
                this.getModel().setValue("wlunit", newWlunit);
            }

            // 隐藏页面
            CommonViewControlUtil.expensePageRules(model, this.getView());
            CommonViewControlUtil.setExpenseAmount(model, this.getView());
		} else if (ER_PUB_REIM_ASSETENTRY_MB.equals(event.getActionId())
                && boo && this.getModel().getProperty("assetentry")!=null) {
            //强制更新明细界面
            if (this.getModel().getEntryRowCount("assetentry") > 0) {
                this.getView().setVisible(true, new String[]{"assetflex"});
                // A cached delete-mode key means the returning asset rows show their delete icons,
                // otherwise they are hidden.
                hiddenOrShowFee(this.getPageCache().get("label_asset_delete") != null);
            }
            if (this.getControl("label_asset_amount") != null) {
                CommonViewControlUtil.setAmountToLabel(this.getModel(), this.getView(),
                        "assetentry", "assetcurrexpenseamount",
                        "label_asset_amount",
                        (DynamicObject) this.getModel().getValue("currency"));
            }
        }
        ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AFTERCLOSEDCALLBACK,
                new Object[] { ExpenseEntryMobPlugin.class, event.getActionId(), Boolean.FALSE, parma });

    }
    /**
     * Sets visibility of the delete image on every asset card row; despite the local names it
     * reads only the assetentry entry.
     */
    private void hiddenOrShowFee(boolean show){
        int accountEntrySize = this.getModel().getEntryRowCount("assetentry");
        CardEntry accountCard = this.getControl("assetentry");
        for(int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
            accountCard.setChildVisible(show, rowIndex, new String[]{"image_asset_delete"});
        }
    }


    /**
     * 核销金额汇总相关处理
     * @param model
     * @param view
     */
    public static void refreshAmount(IDataModel model, IFormView view){
        model.beginInit();
        //处理计算累计核销金额与核销结余金额
        String writeOffType = (String) model.getValue("writeofftype");
        WriteOffMoneyUtils.sortWriteOffEntry(view);
        WriteOffMoneyUtils.writeOffMoney(model, writeOffType, view);


        //原币核销时重算核销本位币金额
        if (WriteOffTypeEnum.ORGI_WO.getValue().equalsIgnoreCase(writeOffType)) {
            if (model.getEntryRowCount("writeoffmoney") > 0){
                // Each row's local-currency write-off amount is recomputed from its original
                // amount, the loan exchange rate and the quote type of that row.
                for(int i = 0; i < model.getEntryRowCount("writeoffmoney"); i++) {
                    BigDecimal woAmount = (BigDecimal) model.getValue("accloanamount", i);
                    AmountUtils.refreshCurrAmount(model, woAmount, "curraccloanamount", "loanexchangerate", "writeoffquotetype", i);
                }
            }
            if (model.getEntryRowCount("writeoffapply") > 0){
                // Same conversion for the applied write-off rows, using the apply exchange rate
                // and quote type fields.
                for(int i = 0; i < model.getEntryRowCount("writeoffapply"); i++) {
                    BigDecimal woApplyAmount = (BigDecimal) model.getValue("reimbursedamount", i);
                    AmountUtils.refreshCurrAmount(model, woApplyAmount, "reimbursedcurramount", "applyexchangerate", "writeoffapplyquotetype", i);
                }
            }
        }
        model.endInit();
        OffsetUtils.setHeadSumOffsetAmount(model);
        CommonUtilHelper.setWriteOffAmountLable(model, view);

        //处理汇总金额
        BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(model, view);
        // The summed offset amount is stored on the header before the receive amount is refreshed
        // from the same write-off type.
        model.setValue("totaloffsetamount", totalOffsetAmount);

        //处理报销总额、收款金额
        WriteOffMoneyUtils.refreshReceiveAmount(model, writeOffType, view);

        //刷新收款信息
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        CommonViewControlUtil.setAmountToLabel(model, view, "accountentry", "receiveamount", "label_account_amount", currency);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        // Expense deletions refresh the total and receive amounts; asset deletions only matter
        // once the entry becomes empty.
        if ("expenseentryentity".equalsIgnoreCase(e.getEntryProp().getName())) {
            int entryRowCount = this.getModel().getEntryRowCount("expenseentryentity");
            if (entryRowCount <= 0) {
                // A full view update is forced when the last expense row is gone.
                this.getView().updateView();
            }
            CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
            refreshEncashedAmount();
        }else if ("assetentry".equals(e.getEntryProp().getName())) {
            DynamicObjectCollection assetentry = this.getModel()
                    .getDataEntity(true).getDynamicObjectCollection("assetentry");
            // When the last asset row is deleted the entry leaves delete mode and the cached key
            // is dropped.
            if (assetentry.isEmpty()){
                assetEntrySetVisible(true,false);
                this.getPageCache().remove("label_asset_delete");

            }
        }
    }

    /**
     * Refreshes receive amounts after expense rows change: reimbursement bills go through the
     * bill's write-off type, loan and prepay bills through the temporary-encash utilities, other
     * bill types do nothing.
     */
    protected void refreshEncashedAmount() {
        String entityId = this.getView().getEntityId();
		if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            // 按单据的核销业务类型刷新收款金额
            String writeOffType = (String)this.getModel().getValue("writeofftype");
            WriteOffMoneyUtils.refreshReceiveAmount(this.getModel(), writeOffType, this.getView());
		} else if(ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)){
            // 刷新收款信息
            TempEncashAmountUtils.loan_refreshReceiveAmount(this.getModel());
            TempEncashAmountUtils.loan_getEncashedAmount(this.getModel());
		}

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry source = (CardEntry)evt.getSource();
        //付款申请单点击费用明细不弹出子页面
        if ("expenseentryentity".equals(source.getEntryKey())
                && !ErEntityTypeUtils.isApplyPayBill(this.getView().getEntityId())
                || "assetentry".equals(source.getEntryKey())) {
            Map<String, Object> paramMap = new HashMap<>();
            Map<String, Object> param = new HashMap<>();
            String formName = ResManager.loadKDString("费用明细","ExpenseEntryMobPlugin_3","fi-er-formplugin", new Object[0]);
            if(!"assetentry".equals(source.getEntryKey())){
                // Gives rows with id 0 a real id and leaves delete mode before the child form
                // opens.
                setAndGetSelectedRowEntryId();
                doneVisible();
                String entityId = this.getView().getEntityId();
                if (ErEntityTypeUtils.isDailyApplyBill(entityId)) {
                    paramMap.put("formId", "er_apply_expense_entry");
                } else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
                    paramMap.put("formId", "er_loan_expense_entry");
                    int i = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
                    // The source bill id and row index are passed only when the id is neither
                    // empty nor "0"; example: "0" sends neither key.
                    String sourceBillId = this.getModel().getValue("sourcebillid", i).toString();

                    // 为空或为0时不传递
                    if (!sourceBillId.isEmpty() && !"0".equals(sourceBillId)) {
                        param.put("sourcebillid", sourceBillId);
                        param.put("rowindex", i);
                    }
                } else if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
                    paramMap.put("formId", "er_reimburse_expense_mb");
                    param.put("ismultireimburser", (Boolean)this.getModel().getValue("ismultireimburser"));
                }else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)){
                    paramMap.put("formId", "er_pub_reim_expense_mb");
                    // Same flag as the daily branch, passed without the Boolean cast.
                    param.put("ismultireimburser", this.getModel().getValue("ismultireimburser"));
                } else if (ErEntityTypeUtils.isPrePayBill(entityId)) {
                    paramMap.put("formId", "er_prepay_expense_entry");
                }else if(ErEntityTypeUtils.isReimCtlApplyBill(entityId)){
                    paramMap.put("formId", "er_reimctl_apply_entry");
                }else if(ErEntityTypeUtils.isApplyProjectBill(entityId)){
                    paramMap.put("formId", "er_apply_project_entry");
                    formName = ResManager.loadKDString("立项明细","ExpenseEntryMobPlugin_4","fi-er-formplugin", new Object[0]);
                }
            }else{
                paramMap.put("formId", "er_pub_reim_assetentry_mb");
                formName = ResManager.loadKDString("资产信息", "ExpenseEntryMobPlugin_5", "fi-er-formplugin", new Object[0]);
            }
            paramMap.put("formName", formName);
            paramMap.put("formType", "6");//移动单据

            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            // The currency key is passed as the raw key object here, not as a string.
            param.put("currency", currency.getPkValue());
            DynamicObject costCompany = (DynamicObject)this.getModel().getValue("costcompany");
            if (costCompany != null) {
                param.put("costcompany", ErCommonUtils.getPk(costCompany));
            }

            DynamicObject company = (DynamicObject)this.getModel().getValue("company");
            if (company != null){
                param.put("company", company.getPkValue().toString());
            }

            // The tapped row index and entryedit=true tell the child form it edits an existing
            // row; addExpenseByHand sets neither.
            param.put("index", evt.getRow());
            param.put("entryedit", true);
            param.put("iscurrency", this.getModel().getValue("iscurrency"));
            param.put("billstatus", this.getModel().getValue("billstatus"));
            param.put("isquerybudget", (Boolean)this.getModel().getValue("isquerybudget"));

            // Workflow parameters and the form status are added last, just before param is stored
            // as customParam.
            ErMobWorkFlowOtherViewEditUtils.setWorkFlowParams(param, this.getView());

            ShowPageUtils.setFormStatusToCustomParam(param, this.getView());
            paramMap.put("customParam", param);
            paramMap.put("needCallBack", Boolean.TRUE);
            doParamMap(paramMap);

			Object[] parma = { getView(), getModel(), param, paramMap };

            Boolean boo = Boolean.TRUE;

			List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM,
					new Object[] { ExpenseEntryMobPlugin.class, paramMap.get("formId"), Boolean.FALSE, parma });

			if (!result.isEmpty() && result.get(0) != null) {
				boo = (Boolean) result.get(0);
			}

			if (boo) {
				ShowPageUtils.showPage(paramMap, this);
			}
        }
    }

    /**
     * Empty hook; subclasses override it to change paramMap before the extension and showPage see
     * it.
     */
    protected void doParamMap(Map<String, Object> paramMap) {
    }

    /**
     * 为id为0的费用明细行生成id
     */
    protected void setAndGetSelectedRowEntryId(){

        DynamicObjectCollection expenceEntry
                = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");

        long[] ids = ORM.create().genLongIds(this.getView().getEntityId(), expenceEntry.size());
        for (int i = 0; i < expenceEntry.size(); i++) {
            DynamicObject entryEntity = expenceEntry.get(i);
            Long entryId = (Long)entryEntity.getPkValue();
            if (Objects.equals(entryId, 0L)){
                entryEntity.set("id",ids[i]);
            }
        }
    }

    /**
     * Overrides the inherited handler with no body and does not call super.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    /**
     * 资产头部显示控制
     */
    private void assetEntrySetVisible(boolean delVisible,boolean doneVisible){
        if (!delVisible){
            this.getPageCache().put("label_asset_delete","true");
        }
        String entry = "assetentry";
        if (this.getModel().getProperty(entry) == null){
            return;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection assetentry = model
                .getDataEntity(true).getDynamicObjectCollection(entry);
        if (assetentry.isEmpty()){
            this.getView().setVisible(true,new String[]{"label_asset_delete"});
            this.getView().setVisible(false, new String[] {"label_asset_done"});
            this.getView().setVisible(false, new String[] {"assetflex"});
            hiddenOrShowFee(!delVisible);
            return;
        }

        this.getView().setVisible(delVisible,new String[]{"label_asset_delete"});
        this.getView().setVisible(doneVisible, new String[] {"label_asset_done"});
        assetEntrySetVisible(!delVisible,0, assetentry.size());
        hiddenOrShowFee(!delVisible);

    }

    /**
     * Sets assetmobiledeldoneflag to 1 or 0 on rows from start up to end, end excluded.
     */
    private void assetEntrySetVisible(boolean visible,int start ,int end){
        for(int rowIndex = start; rowIndex < end; rowIndex++) {
            this.getModel().setValue("assetmobiledeldoneflag", (visible ? 1 : 0), rowIndex);
        }
    }

}

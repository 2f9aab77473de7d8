/*
 * Edit-form plugin for an expense or loan bill. It fills a new bill from the current user, a
 * consignor id in the page cache, an invoice package or a passed userInfo JSON. It refreshes the
 * header labels and the default account row when the form is bound, and limits several F7 pickers.
 * Field changes are cascaded from the header into the trip rows (tripentry) and each trip's nested
 * expense rows (entryentity). The pageCache field is set in initialize and read without a null
 * check in initUserInfo during afterBindData, so initialize must run first.
 */
package kd.fi.er.formplugin.web;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.task.datacheck.util.ErDataCheckUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.web.ReceiveEntryPlugin;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;
import kd.fi.er.formplugin.util.DataCopyUtils;
import kd.fi.er.formplugin.util.FormOperateUtil;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

/**
 * Serves as the click listener for the header buttons, the row-click listener and the payee picker
 * filter through beforeF7Select. Most steps are protected methods that a subclass can override one
 * by one.
 */
public class CoreBaseBillEdit extends AbstractBillPlugIn implements ClickListener,
        RowClickEventListener, BeforeF7SelectListener {

    /**
     * Used in afterCreateNewData to trace the userInfo parameter and the map built from it. It is
     * also passed to the entry-count recorder in beforeDoOperation.
     */
    private static Log logger = LogFactory.getLog(CoreBaseBillEdit.class);

    /**
     * Button key routed to click, where it opens the loan repayment balance report with an empty
     * custom parameter map.
     */
    protected static final String VIEW_LOAN_REPAYMENT = "bar_viewloanrepayment";

    /**
     * Button key routed to click, where it opens the modal form for editing the applier's details.
     */
    public static final String CHANGE_APPLIER = "changeapplier";

    /**
     * Operation key matched in afterDoOperation together with SAVE; on success the first trip row
     * may be selected.
     */
    public static final String SUBMIT = "submit";

    public static final String SAVE = "save";

    public static final String DRAFT = "draft";

    /**
     * Custom parameter read in afterDoOperation. Its value goes through Boolean.parseBoolean on
     * toString, so only the text "true", in any case, marks the form as a copy.
     */
    private static final String ISCOPY = "iscopy";

    /**
     * Starts false and is overwritten in propertyChanged only while the page cache holds a "flag"
     * entry; any entry text other than "true" gives false.
     */
    protected boolean flag = false;

    /**
     * Assigned once in initialize. propertyChanged checks it for null before use, but initUserInfo
     * does not.
     */
    protected IPageCache pageCache;

    @Override
    public void initialize() {
        super.initialize();

        this.pageCache = this.getPageCache();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // All three keys arrive in click. "creditlevel" is also the label that initUserInfo fills
        // or hides.
        this.addClickListeners(CHANGE_APPLIER, VIEW_LOAN_REPAYMENT, "creditlevel");

        //收款人（单据头）
        BasedataEdit payerF7 = this.getControl("payer");
        // The header payee picker is filtered by this class's own beforeF7Select, which restricts
        // the list by applier and reimbursers.
        payerF7.addBeforeF7SelectListener(this);

        // The payment mode and currency pickers both cast the show parameter to ListShowParameter
        // and switch off multi-select, so each returns one record.
        BasedataEdit payModeF7 = this.getControl("paymode");
        payModeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setMultiSelect(Boolean.FALSE);
        });

        BasedataEdit currencyF7 = this.getControl("currency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setMultiSelect(Boolean.FALSE);
        });

        // The cost company filter is built here from the costdept and company values present when
        // listeners are registered; its listener receives ids, not the model.
        setCostDeptF7Filter();

        setCostCompanyF7Filter();

        //报销成本中心
        costCenterF7Filter();

    }

    /**
     * One listener instance is shared by up to four cost center pickers. Any of the controls may
     * be missing on a given bill form, which is why each is null-checked before attaching.
     */
    private void costCenterF7Filter() {
        // 报销成本中心
        final BasedataEdit costCenterF7 = this.getControl("std_costcenter");
        // 分录报销成本中心
        final BasedataEdit entryCostCenterF7 = this.getControl("std_entrycostcenter");
        // 行程成本中心
        final BasedataEdit secEntryCostCenterF7 = this.getControl("travelcostcenter");
        final BasedataEdit std_entrycostcenter_crule = this.getControl("std_entrycostcenter_crule");
        // 成本中心F7
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
        if (costCenterF7 != null) {
            costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        if (entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        if (secEntryCostCenterF7 != null) {
            secEntryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        if (std_entrycostcenter_crule != null) {
            std_entrycostcenter_crule.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    protected void setCostDeptF7Filter() {
        //费用承担部门
        BasedataEdit costDeptF7 = this.getControl("costdept");
        // Attached only when the form has a costdept control. The listener receives the model
        // itself rather than fixed ids.
        if (costDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getModel());
            costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }

    protected void setCostCompanyF7Filter() {
        //申请人成本承担公司
        BasedataEdit costCompanyF7 = this.getControl("costcompany");
        Object costDept = this.getModel().getValue("costdept");
        Object company = this.getModel().getValue("company");
        // With no company nothing is attached. The show type is looked up from the company's
        // primary key.
        if (company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(this.getModel().getValue("company")));
            // True only when the standard config "Costcompany Unbinding" equals "2" and the show
            // type is 1. Example: config "2" with show type 1 adds no filter; config "2" with show
            // type 2 adds one if costdept is set.
            boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
            // A missing costdept also skips the filter, because the listener is built from the
            // department id.
            if (!isNotRelated && costCompanyF7 != null && costDept != null) {
                BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
                costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model = this.getView().getModel();
        // The consignor id from the page cache wins over the logged-in user. It is removed right
        // after reading, so it applies to one new bill only.
        Long currentUserID = 0l;
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        if (pageCache.get("consignorId") != null) {
            currentUserID = Long.valueOf(pageCache.get("consignorId"));
            pageCache.remove("consignorId");
        } else {
            RequestContext requestContext = RequestContext.get();
            currentUserID = Long.valueOf(requestContext.getUserId());
        }

        Map<String, Object> billMap;
        // A non-empty "package_import_pc" parameter builds the bill map from all custom parameters
        // through the invoice package helper, and the user id computed above is not used.
        if (StringUtils.isNotEmpty((String) this.getView().getFormShowParameter().getCustomParam("package_import_pc"))) {
            billMap = InvoicePackageUtil.createNewData(this.getView().getFormShowParameter().getCustomParams());
        } else {
            billMap = CoreBaseBillServiceHelper.createNewData(currentUserID);
        }


        //处理userInfo
        Map<String, Object> custom = this.getView().getFormShowParameter().getCustomParams();
        // A non-blank "userInfo" JSON parameter overrides both earlier choices. Its userId and
        // deptId are passed through Long.valueOf, which throws if either is not numeric.
        Object parameterStr = custom.get("userInfo");
        if (parameterStr != null && StringUtils.isNotBlank(parameterStr.toString())) {
            UserCurrentDeptInfo userInfo = JSON.parseObject(parameterStr.toString(), UserCurrentDeptInfo.class);
            logger.info("CoreBaseBillEdit>>>获取到的userInfo为：" + parameterStr.toString());
            billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(userInfo.getUserId()), Long.valueOf(userInfo.getDeptId()));
            logger.info("CoreBaseBillEdit>>>根据userInfo生成的billmap为：" + billMap.toString());

        }

        // extService receives the map before initObjByMap writes it into the model, so anything it
        // adds is part of what gets written.
        CoreBaseBillServiceHelper.extService(this.getView(), billMap);
        CoreBaseBillServiceHelper.initObjByMap(model, billMap);
        // 根据申请人和费用承担部门初始化成本对象和成本中心
        ErCostCenterUtil.initHeadCostCenter(getView(), false);
        // 根据参数和申请部门反算成本对象和成本中心
        ErCostCenterUtil.checkCostOrg(this, "1");

        // A company without a resolved currency only raises a notification; the new bill is still
        // created.
        Object currency = model.getValue("currency");
        if (model.getValue("company") != null && currency == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币。", "CoreBaseBillEdit_2", "fi-er-formplugin", new Object[0]));
        }

        // Runs last so that the values it records include every default set above.
        DataCopyUtils.setOriginValue(getView());
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The source status is set before the account-row handling below.
        CoreBaseBillServiceHelper.setFromStatus(this);

        //处理共享服务到账金额编辑
        int accountIndex = getModel().getEntryRowCount("accountentry");
        // Only in the shared service view and only with two or more account rows is the received
        // amount enabled row by row. A single row is left as the form defines it.
        if (CommonServiceHelper.isSSC(this.getView())) {
            if (accountIndex > 1) {
                for (int i = 0; i < accountIndex; i++) {
                    getView().setEnable(true, i, "orireceiveamount");
                }
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Copy-specific cleanup of the model happens here, before binding. afterBindData handles
        // the copy case again for draft bills.
        DataCopyUtils.afterCopyBill(getModel(), getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFormView view = getView();
        IDataModel model = getModel();

        // Header labels are filled first. initUserInfo also writes a cached phone number back into
        // the model.
        initUserInfo();

        // Adds the default account row when initAccount allows it, that is, when there are no rows
        // and the status is "A" or "D".
        createNewDetailData(model);

        String billStatus = (String) model.getValue("billstatus");
        hiddenChangeApplier(view);

        // 判断是否复制
        if (FormOperateUtil.isCopyOperate(e)) {
            // Copied data is processed only while the bill status is "A". Other statuses keep the
            // copied values as they are.
            if (StringUtils.equalsIgnoreCase(billStatus, "A")) {
                DataCopyUtils.handleData(getModel(), getView());
            }
        }
        // 根据申请部门设置设置报销单成本承担公司是否必填
        CoreBaseBillServiceHelper.setBillCostOrgUseMode(model);
        // 将成本承担公司和成本中心置为必填
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (null != company) {
            // The use mode decides requiredness. Example: mode "1" makes std_costcenter and
            // travelcostcenter required; mode "2" first does the same, then clears the requirement
            // on costcompany and std_costcenter, leaving only travelcostcenter required. Mode "0"
            // changes nothing here.
            String mode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
            if (!"0".equals(mode)) {
                // 报销成本中心必填
                final BasedataEdit costCenter = this.getControl("std_costcenter");
                if (costCenter != null) {
                    costCenter.setMustInput(true);
                }
                // 分录（行程）成本中心必填
                final BasedataEdit secEntryCostCenter = this.getControl("travelcostcenter");
                if (secEntryCostCenter != null) {
                    secEntryCostCenter.setMustInput(true);
                }
            }
            if ("2".equals(mode)) {
                // 成本承担公司非必填
                final BasedataEdit costCompany = this.getControl("costcompany");
                if (costCompany != null) {
                    costCompany.setMustInput(false);
                }
                // 报销成本中心非必填
                final BasedataEdit costCenter = this.getControl("std_costcenter");
                if (costCenter != null) {
                    costCenter.setMustInput(false);
                }
            }
        }
    }

    /**
     * 隐藏变更申请人按钮
     *
     * @param view
     */
    protected void hiddenChangeApplier(IFormView view) {
        // Kept as a protected hook so a subclass can replace the hiding rule. This class delegates
        // to the shared utility.
        ShowUserInfoUtils.hiddenChangeApplier(view);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key comes from the control that fired the event. Keys not listed fall to the default
        // branch and are ignored.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Opens the applier form as a modal. The "showProps" parameter names the property set
            // "applierprops" to show.
            case CHANGE_APPLIER:
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("showProps", "applierprops");
                FormModel formModel = new FormModel(
                        "er_changeapplier",
                        ResManager.loadKDString("个人信息", "CoreBaseBillEdit_3", "fi-er-formplugin", new Object[0]),
                        "1", true, customParam
                );
                formModel.setShowType(ShowType.Modal);
                ShowPageUtils.showPage(formModel, this);
                break;
            case VIEW_LOAN_REPAYMENT:
                formModel = new FormModel(
                        "er_loanrepaymentrpt",
                        ResManager.loadKDString("借还款余额表", "CoreBaseBillEdit_4", "fi-er-formplugin", new Object[0]),
                        "3");
                customParam = new HashMap<>();
                formModel.setCustomParam(customParam);
                ShowPageUtils.showPage(formModel, this);
                break;
            // Opens the credit files for the applier's primary key. It reads the applier from the
            // header without a null check.
            case "creditlevel":
                DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
                CreditLevelServiceHelper.showCreditFilesForm(getView(), String.valueOf(applier.getPkValue()));
                break;

            default:
                break;
        }
    }

    /**
     * Central change handler. Only the first entry of the change set is read, so the new value and
     * row index both come from valueSet[0]. Each case forwards to a protected method or a helper.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();

        // The cached "flag" entry refreshes the field on every property change, before any case
        // runs.
        if (null != pageCache && null != pageCache.get("flag")) {
            flag = Boolean.parseBoolean(pageCache.get("flag"));
        }
        //借还款头部申请人变更
        switch (propName) {
            // For loan bills the first account row is re-initialised from the new applier when
            // account rows exist. The cast to boolean requires isloan to be non-null.
            case "applier":
                boolean isloan = (boolean) model.getValue("isloan");
                if (isloan) {
                    int rowCount = model.getEntryRowCount("accountentry");
                    if (rowCount > 0) {
                        CoreBaseBillServiceHelper.initDefaultAccountEntry(model, 0);
                    }
                }
                this.applierInfoChange(propName, propValue);
                break;
            // Position and phone changes only refresh their header label through
            // applierInfoChange.
            case "applierpositionstr":
            case "tel":
                this.applierInfoChange(propName, propValue);
                break;
            case "org":
                this.deptChange((DynamicObject) propValue);
                break;
            // A cleared payer is ignored here, so payerChange always gets a non-null payer from
            // this path.
            case "payer":
                if (propValue != null) {
                    this.payerChange(rowIndex, (DynamicObject) propValue);
                }
                break;
            case "costdept":
                // 费用承担部门为必填项
                if (propValue == null) {
                    // Clearing the cost department is undone: the old value is written back and
                    // also used for the cascade. Example: clearing department X restores X and
                    // reruns costDeptChange with X. If the old value was also null, costDeptChange
                    // returns at once.
                    propValue = valueSet[0].getOldValue();
                    getModel().setValue("costdept", ErCommonUtils.getPk(valueSet[0].getOldValue()));
                }
                this.costDeptChange(propName, (DynamicObject) propValue);
                break;
            // The row's cost is recalculated before the expense item check for the same row.
            case "entrycostdept":
                this.entryCostDeptChange((DynamicObject) propValue, rowIndex);
                this.checkExpenseItem((DynamicObject) propValue, rowIndex);
                break;
            case "entrycostcompany":
                this.entryCostCompany((DynamicObject) propValue, rowIndex);
                break;
            case "payeraccount":
                ReceiveEntryPlugin.refreshPayerAcount(model, rowIndex, propValue);
                break;
            // The company's account-currency parameter defaults to "0" when no company is set.
            // With "0", the header currency is copied into every account row, every trip row and
            // each trip's expense rows. Example: two trips with 3 and 1 expense rows give 2
            // tripcurrency writes and 4 entrycurrency writes.
            case "iscurrency":
                String isgetaccountcurrency = "0";
                if (model.getValue("company") != null) {
                    isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model
                            .getValue("company")).getPkValue());
                }
                if ("0".equals(isgetaccountcurrency)) {
                    Object currency = ErCommonUtils.getPk(model.getValue("currency"));
                    // Entry lookups are guarded by the property list because not every bill type
                    // defines accountentry or tripentry.
                    DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
                    if (properties.containsKey("accountentry")) {
                        DynamicObjectCollection entryEntity = model.getEntryEntity("accountentry");
                        if (entryEntity != null && entryEntity.size() > 0) {
                            for (int i = 0; i < entryEntity.size(); i++) {
                                model.setValue("accountcurrency", currency, i);
                            }
                        }
                    }
                    if (properties.containsKey("tripentry")) {
                        DynamicObjectCollection entryEntity = model.getEntryEntity("tripentry");
                        if (entryEntity != null && entryEntity.size() > 0) {
                            for (int i = 0; i < entryEntity.size(); i++) {
                                model.setValue("tripcurrency", currency, i);
                                setExpenseEntryCurrency(model, currency, entryEntity, i);
                            }
                            // The trip total label is recomputed once, after every trip row has
                            // its new currency.
                            this.sumTirpEntryAmount();
                        }
                    }
                }
                break;
            case "costcompany":
                // Clearing the cost company restores the old value. Otherwise the currency refresh
                // runs before the shadow-field sync and the row cascade.
                if (propValue == null) {
                    getModel().setValue(propName, valueSet[0].getOldValue());
                } else {
                    // 判断币别是否变化，变化后清空明细金额
                    DailyBillServiceHelper.refreshCurrency(getView(), valueSet);
                    // 影子字段同步
                    ErCostCenterUtil.headCostCompanyChange((DynamicObject)propValue, getView());
                    this.costCompanyChange((DynamicObject) propValue);
                }
                break;
            // Same restore rule as costcompany. A real change refreshes the currency and the cost
            // company requiredness.
            case "company":
                if (propValue == null) {
                    getModel().setValue(propName, valueSet[0].getOldValue());
                } else {
                    // 判断币别是否变化，变化后清空明细金额
                    DailyBillServiceHelper.refreshCurrency(getView(), valueSet);
                    // 根据申请部门设置设置报销单成本承担公司是否必填
                    CoreBaseBillServiceHelper.setBillCostOrgUseMode(model);
                }
                break;
            case "travelcostcompany":
                // A cleared travel cost company is restored only under use mode "0"; other modes
                // accept an empty value. The company is read from the header without a null check.
                if (propValue == null) {
                    Long companyId = (Long) ((DynamicObject) getModel().getValue("company")).getPkValue();
                    String mode = ErCommonUtils.getCostOrgUseMode(companyId);
                    if ("0".equals(mode)) {
                        getModel().setValue(propName, valueSet[0].getOldValue());
                    }
                } else {
                    this.travelCostCompanyChange((DynamicObject) propValue, rowIndex);
                }
                break;

            // The parent trip row index from the change set is passed on, so the nested expense
            // row is addressed correctly.
            case "travelcostdept":
                // 行程费用承担部门为必填项
                if (propValue == null) {
                    getModel().setValue(propName, valueSet[0].getOldValue());
                } else {
                    this.travelCostDeptChange((DynamicObject) propValue, rowIndex,
                            valueSet[0].getParentRowIndex());
                }
                break;
            // 变更是否协助预订
            case "istravelers":
                //默认沿用报销单成本承担单位，还是需要根据费用承担部门变更
                if (!((boolean) propValue)) {
                    CoreBaseBillServiceHelper.refreshEntryCostOrgByHeadCostOrg(model);
                }
                break;
            case "std_costcenter":
                // Only a leaf cost center is pushed into the trips. Non-leaf or empty selections
                // leave the trip rows untouched.
                if (propValue != null && propValue != "") {
                    if (ErCostCenterUtil.isLeafCostCenter(propValue)) {
                        ErCostCenterUtil.costCenterChangeForTrip(getView(),propValue);
                    }
                }
                break;
            case "std_entrycostcenter":
                ErCostCenterUtil.costEntryCenterChangeForTripPC(getView(), propValue, rowIndex);
                break;
            case "travelcostcenter":
                ErCostCenterUtil.travelEntryCostCenterChangeForPC(getView(), propValue, rowIndex, valueSet[0].getParentRowIndex());
                break;
            default:
                break;
        }
    }

    /**
     * 汇总行程页签原币金额
     */
    protected void sumTirpEntryAmount() {
        // Produces the original-currency trip total and hands it to the label refresh; nothing is
        // written to the model.
        BigDecimal entryAmount = BigDecimal.ZERO;
        Boolean isloan = (Boolean) getModel().getDataEntity(true).getBoolean("isloan");
        // Loan bills sum triporiamount on the trip rows. Other bills flatten every trip's expense
        // rows and sum entryamount. Example: trips with expense amounts 100 and 50 + 25 give 175.
        if (isloan) {
            entryAmount = AmountUtils.getEntryAmount(getModel(), "tripentry", "triporiamount");
        } else {
            List<DynamicObject> entryEntitys = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry")
                    .stream().flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
                    .collect(Collectors.toList());
            entryAmount = AmountChangeUtil.sumAmountBy(entryEntitys, "entryamount");
        }
        // 刷新行程页签原币金额合计
        this.refreshTripAmountLabel(entryAmount);

    }

    /**
     * 刷新行程页签原币金额合计
     *
     * @param amount
     */
    protected void refreshTripAmountLabel(BigDecimal amount) {
        // Passes a null applied amount, so only the total label is updated and the applied-amount
        // label keeps its text.
        this.refreshTripAmountLabel(amount, null);
    }

    /**
     * 刷新行程页签原币金额合计，另外加上申请时的金额、原币
     *
     * @param amount
     * @param appamount
     */
    protected void refreshTripAmountLabel(BigDecimal amount, BigDecimal appamount) {
        IDataModel model = getModel();
        // 刷新行程记录合计金额
        Label tripamtlabel = getControl("totaltripamtlabel");
        String currencySign = "";
        // Without a currency, the sign stays empty and four decimals are used.
        int amountPrecition = 4;
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency != null) {
            currencySign = currency.getString("sign");
            amountPrecition = currency.getInt("amtprecision");
        }
        if (tripamtlabel != null) {
            // Rounds half up to the currency's amount precision before formatting. Example:
            // precision 2 turns 12.345 into 12.35. The amount must be non-null whenever the label
            // exists.
            amount = amount.setScale(amountPrecition, RoundingMode.HALF_UP);

            //按币别符号和精度格式化金额
            String amountStr = AmountFormatsUtil.getLabelAmountAfterFormat(currencySign, amount, amountPrecition);
            tripamtlabel.setText(amountStr);
        }
        Label tripEntryAppAmountTotalLable = getControl("totaltripappamtlabel");
        // The applied-amount label is written only when the control exists and an applied amount
        // was passed.
        if (tripEntryAppAmountTotalLable != null && appamount != null) {
            appamount = appamount.setScale(amountPrecition, RoundingMode.HALF_UP);
            //按币别符号和精度格式化金额
            String amountStr = AmountFormatsUtil.getLabelAmountAfterFormat(currencySign, appamount, amountPrecition);

            tripEntryAppAmountTotalLable.setText(amountStr);
        }

    }

    /**
     * Writes the currency into each expense row j of trip row i. setValue takes the row first and
     * the parent trip row second.
     */
    private void setExpenseEntryCurrency(IDataModel model, Object currency, DynamicObjectCollection entryEntity,
            int i) {
        DynamicObjectCollection expenseEntity =
                entryEntity.get(i).getDynamicObjectCollection("entryentity");
        if (expenseEntity != null && expenseEntity.size() > 0) {
            for (int j = 0; j < expenseEntity.size(); j++) {
                model.setValue("entrycurrency", currency, j, i);
            }
        }
    }

    /**
     * Collects the distinct currency ids of the trip rows, skipping rows without a currency. It
     * returns the set itself, not a number, and the set's size is what refreshAccCurrency
     * compares.
     */
    protected Set<Long> getTripEntryCurrencyCount() {
        IDataModel model = this.getModel();
        Set<Long> tripEntryCurrencyIdSet = new HashSet<>();

        DynamicObjectCollection tripentrys = model.getEntryEntity("tripentry");
        if (tripentrys != null && tripentrys.size() > 0) {
            for (DynamicObject tripentry : tripentrys) {
                // 行程币别
                DynamicObject tripEntrycurrency = tripentry.getDynamicObject("tripcurrency");
                if (tripEntrycurrency != null) {
                    Long tripEntrycurrencyId = (Long) tripEntrycurrency.getPkValue();
                    tripEntryCurrencyIdSet.add(tripEntrycurrencyId);
                }
            }
        }

        return tripEntryCurrencyIdSet;

    }


    /**
     * 刷新收款信息页签币别
     *
     * @param model
     * @param tripEntryCurrencyIdSet
     * @return
     */
    protected DynamicObject refreshAccCurrency(IDataModel model, Set<Long> tripEntryCurrencyIdSet) {
        // 行程币别个数
        int tripEntryCurrencyIdCount = tripEntryCurrencyIdSet.size();
        // 单据币别，默认先取值，当行程币别 = 1时，取行程上的币别
        DynamicObject accCurrency = (DynamicObject) model.getValue("currency");
        // 收款明细行数
        int accountentryRowCount = model.getEntryRowCount("accountentry");
        // Account rows follow the trip currency only when the company's account-currency parameter
        // is "0", or when no company is set.
        String isgetaccountcurrency = "0";
        if (this.getModel().getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil
                    .isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        // Nothing is written when there are no account rows. In every case the method returns the
        // chosen currency, which defaults to the header currency.
        if (accountentryRowCount > 0 && "0".equals(isgetaccountcurrency)) {
            // Exactly one distinct trip currency means the first trip row's currency is used.
            // Example: USD and USD gives USD; USD and EUR gives size 2, so the header currency is
            // kept.
            if (tripEntryCurrencyIdCount == 1) {
                DynamicObjectCollection tripentrys =
                        model.getDataEntity(true).getDynamicObjectCollection("tripentry");
                accCurrency =
                        tripentrys.get(0).getDynamicObject("tripcurrency");

            }
            // Only account row 0 is updated, followed by a view refresh of that cell.
            model.setValue("accountcurrency", ErCommonUtils.getPk(accCurrency), 0);
            // 并更新收款明细列表币别的值
            ErCommonUtils.updateView(this.getView(), 0, new String[] { "accountcurrency" });
        }


        return accCurrency;
    }

    /**
     * 当申请部门发生变化时,初始化申请人所属公司
     *
     * @param dept
     */
    protected void deptChange(DynamicObject dept) {
        // A null department skips the company logic but still refreshes the "org" label at the
        // end.
        if (dept != null) {
            IDataModel model = this.getModel();
            Long newCompanyId =
                    CoreBaseBillServiceHelper.initCompanyByDept((Long) dept.getPkValue());
            // The old company id is read before the new one is written below, because
            // needRecoverTravels compares the two.
            Long orgId = (Long) ((DynamicObject) model.getValue("company")).getPkValue();
            if (TripBillTravelerUtils.needRecoverTravels(orgId, newCompanyId)) {
                TripBillTravelerUtils.initGetTravelerDefaultValue(getModel());
            }
            model.setValue("company", newCompanyId);
            if (newCompanyId != null) {
                // Only show type 2 recomputes the quota control department. This applies only to
                // trip reimbursement bills, since only those have expense rows under each trip.
                int showType = ErCommonUtils.getExpenseAssumeShowTypes(newCompanyId);
                if (showType == 2) {
                    // 获取行程
                    DynamicObjectCollection tripEntrys = model.getDataEntity(true)
                            .getDynamicObjectCollection("tripentry");
                    int entryRowCount = model.getEntryRowCount("tripentry");
                    for (int i = 0; i < entryRowCount; i++) {
                        // 只有在差旅报销单上才有费用明细
                        if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                            DynamicObjectCollection entryEntrys =
                                    tripEntrys.get(i)
                                            .getDynamicObjectCollection("entryentity");
                            if (entryEntrys != null && entryEntrys.size() > 0) {
                                for (int j = 0; j < entryEntrys.size(); j++) {

                                    // The quota control department of expense row j in trip i
                                    // comes from that row's expense item and travel cost
                                    // department.
                                    Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) this.getModel().getValue("travelexpenseitem", j, i),
                                            (DynamicObject) this.getModel().getValue("travelcostdept", j, i), this.getModel());
                                    this.getModel().setValue("travelquotactldept", quotaDeptId, j, i);
                                }

                            }
                        }

                    }
                }
            }

        }
        this.refreshBaseInfoLabel("org", dept);
    }

    protected void checkExpenseItem(DynamicObject costDept, int rowIndex) {
        // Delegates the expense item check for the trip row whose cost department just changed.
        TempCheckExpenseItemUtils.checkExpenseItemTrip(costDept, getModel(), getView(), rowIndex);
    }


    /**
     * 如果申请人成本承担单位没有，携带过来
     */
    protected void costDeptChange(String propName, DynamicObject costDept) {
        // A null department makes no changes. After the label refresh, a missing company also
        // stops the method.
        if (costDept == null) {
            return;
        }
        IDataModel model = this.getModel();
        this.refreshBaseInfoLabel(propName, costDept);
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) { // 成本承担单位不能为空
            return;
        }
        int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
        // The show type is stored on the bill as text so it can be read later without a lookup.
        model.setValue("expensesassumeshowtypes", String.valueOf(showType));
        // 成本承担公司解绑"不设限"，费用承担部门变更后，不用带出/设置成本承担公司
        boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;

        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        // 费用承担单位
        boolean isModeOne =
                "0".equals(ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue()));
        // When unbinding applies, or the use mode is not "0", the current header cost company is
        // pushed unchanged into every trip and expense row together with the department. Each
        // expense row's quota department is then recalculated.
        if (isNotRelated || !isModeOne) {
            int tripCount = model.getEntryRowCount("tripentry");
            for (int i = 0; i < tripCount; i++) {
                model.setValue("entrycostcompany", costCompany, i);
                model.setValue("entrycostdept", costDept, i);
                // 只有在差旅报销单上才有费用明细
                if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                    DynamicObjectCollection entryEntrys = model
                            .getEntryEntity("tripentry").get(i)
                                    .getDynamicObjectCollection("entryentity");
                    if (entryEntrys != null && entryEntrys.size() > 0) {
                        for (int j = 0; j < entryEntrys.size(); j++) {
                            model.setValue("travelcostcompany", costCompany, j, i);
                            model.setValue("travelcostdept", costDept, j, i);

                            Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) this.getModel().getValue("travelexpenseitem", j, i),
                                    (DynamicObject) this.getModel().getValue("travelcostdept", j, i), this.getModel());
                            this.getModel().setValue("travelquotactldept", quotaDeptId, j, i);
                        }
                    }
                }
            }
        } else {
            // Under mode "0" with show type 3, only the first trip row's department is set. The
            // method returns before any cost company is derived.
            if (showType == 3) {
                if (model.getEntryRowCount("tripentry") > 0) {
                    model.setValue("entrycostdept", costDept, 0);
                }
                return;
            }

            // Otherwise the accounting organisation is derived from the department and written to
            // the header. It is then re-read to get the object needed for the label.
            CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
            Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
            // 核算组织要做为表头成本承担公司的一个带出
            model.setValue("costcompany", costCompanyId);
            costCompany = (DynamicObject) model.getValue("costcompany");
            this.refreshBaseInfoLabel("costcompany", costCompany);
            // A null or zero id stops here, so the rows keep their previous cost company.
            if (costCompanyId == null || costCompanyId.compareTo(Long.valueOf("0")) == 0) {
                return;
            }

            // Only show type 1 pushes the derived cost company and the department into all trip
            // and expense rows. Show type 2 updates the header alone.
            if (showType == 1) {
                // 获取行程
                int tripCount = model.getEntryRowCount("tripentry");
                for (int i = 0; i < tripCount; i++) {
                    model.setValue("entrycostcompany", costCompanyId, i);
                    model.setValue("entrycostdept", costDept, i);
                    // 只有在差旅报销单上才有费用明细
                    if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                        DynamicObjectCollection entryEntrys = model
                                .getEntryEntity("tripentry").get(i)
                                        .getDynamicObjectCollection("entryentity");
                        if (entryEntrys != null && entryEntrys.size() > 0) {
                            for (int j = 0; j < entryEntrys.size(); j++) {
                                model.setValue("travelcostcompany", costCompanyId,
                                        j, i);
                                model.setValue("travelcostdept", costDept, j, i);

                                Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) this.getModel().getValue("travelexpenseitem", j, i),
                                        (DynamicObject) this.getModel().getValue("travelcostdept", j, i), this.getModel());
                                this.getModel().setValue("travelquotactldept", quotaDeptId, j, i);
                            }
                        }
                    }
                }
            }
        }
        // Both early returns above happen only under mode "0", where this step would not run
        // anyway. For any other mode, the header cost center is always initialised.
        if (!isModeOne) {
            // 带出成本中心/利润中心，如果成本中心为空
            ErCostCenterUtil.initHeadCostCenter(getView(), true);
        }
    }

    /**
     * 费用承担公司变更，同步分录成本承担公司
     *
     * @param cotsCompany
     */
    protected void costCompanyChange(DynamicObject cotsCompany) {
        // Copies the new header cost company into the rows only for show types 1 and 3. Show type
        // 2 leaves the rows as they are, and a missing company exits at once.
        IDataModel model = this.getModel();
        Object company =
                model.getValue("company");
        if (company == null) {
            return;
        }
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
        // 费用承担单位
        if (showType == 1 || showType == 3) {
            // 获取行程
            DynamicObjectCollection tripEntrys = model.getDataEntity(true)
                    .getDynamicObjectCollection("tripentry");
            int entryRowCount = model.getEntryRowCount("tripentry");
            for (int i = 0; i < entryRowCount; i++) {
                model.setValue("entrycostcompany", cotsCompany, i);
                // 只有在差旅报销单上才有费用明细
                if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                    DynamicObjectCollection entryEntrys = tripEntrys.get(i)
                            .getDynamicObjectCollection("entryentity");
                    if (entryEntrys != null && entryEntrys.size() > 0) {
                        for (int j = 0; j < entryEntrys.size(); j++) {
                            model.setValue("travelcostcompany", cotsCompany, j, i);
                        }
                    }
                }

            }
        }

    }

    /**
     * 申请人信息变更
     *
     * @param propValue
     */
    protected void applierInfoChange(String propName, Object propValue) {
        // Kept as a hook; this class only refreshes the matching header label.
        this.refreshBaseInfoLabel(propName, propValue);
    }

    /**
     * 刷新头部信息 申请人、电话、费用承担部门、申请部门
     *
     * @param propName
     * @param propValue
     */
    protected void refreshBaseInfoLabel(String propName, Object propValue) {
        // Finds the label by the property name plus "V", so "org" targets "orgV". A DynamicObject
        // shows its localized name, and a String shows as is. Any other value, null included, sets
        // empty text. Forms without the label are skipped.
        String propStr = null;
        if (propValue instanceof DynamicObject) {
            ILocaleString name = ((DynamicObject) propValue).getLocaleString("name");
            propStr = name.getLocaleValue();
        } else if (propValue instanceof String) {
            propStr = (String) propValue;
        }
        Label propControl = this.getControl(propName + "V");
        if (propControl != null) {
            propControl.setText(propStr);
        }
    }

    protected void payerChange(int rowIndex, DynamicObject payer) {
        IDataModel model = this.getModel();
        // The payer name is written before the settlement check, so it is updated even when the
        // account fields are not.
        model.setValue("payername", payer == null ? null : payer.get("outpayer"), rowIndex);
        DynamicObject payMode = (DynamicObject) model.getValue("paymode", rowIndex);
        if (payMode != null) {
            String settlementtype =
                    payMode.getString("settlementtype");
            // A payment mode whose settlement type is "0" stops here, and the account, bank and
            // currency fields keep their values.
            if ("0".equals(settlementtype)) {
                return;
            }
        }

        model.setValue("payeraccount02", payer == null ? null : payer.get("payeraccount02"),
                rowIndex);
        model.setValue("payeraccount", payer == null ? null : payer.get("payeraccount"), rowIndex);
        model.setValue("payeraccount01", payer == null ? null : payer.get("payeraccount01"),
                rowIndex);
        model.setValue("payeraccountname",
                payer == null ? null : payer.get("payeraccountname"), rowIndex);
        // The bank is stored by primary key. When the iscurrency flag is set, the account currency
        // follows the payer's "CURRENCY" field if it has one. A null payer clears the bank.
        if (payer != null) {
            model.setValue("payerbank", ErCommonUtils.getPk(payer.get("payerbank")), rowIndex);
            Boolean isCurrency = (Boolean) model.getValue("iscurrency");
            if (isCurrency) {
                DynamicObject currency = payer.getDynamicObject("CURRENCY");
                if (currency != null) {
                    model.setValue("accountcurrency", currency.getPkValue(), rowIndex);
                }
            }
        } else {
            model.setValue("payerbank", null, rowIndex);
        }
    }

    /**
     * 页面数据初始化
     */
    protected void initUserInfo() {
        IDataModel model = this.getModel();

        String applierStr = null;
        String deptStr = null;
        String applierPicUrl = null;
        String costDeptStr = null;
        String positionStr = null;
        String costCompanyStr = null;

        DynamicObject applier = (DynamicObject) model.getValue("applier");
        DynamicObject dept = (DynamicObject) model.getValue("org");
        // toString requires applierpositionstr to be non-null.
        positionStr = model.getValue("applierpositionstr").toString();
        DynamicObject costDept = (DynamicObject) model.getValue("costdept");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        String telStr = (String) model.getValue("tel");

        // Each name stays null when its object is missing, which clears the matching label.
        if (applier != null) {
            applierStr = applier.getLocaleString("name").getLocaleValue();
            applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
        }

        if (dept != null) {
            deptStr = dept.getLocaleString("name").getLocaleValue();
        }

        if (costDept != null) {
            costDeptStr = costDept.getLocaleString("name").getLocaleValue();
        }

        if (costCompany != null) {
            costCompanyStr = costCompany.getLocaleString("name").getLocaleValue();
        }

        ((Label) this.getControl("applierv")).setText(applierStr);
        ((Label) this.getControl("orgv")).setText(deptStr);
        // A phone number in the page cache under "newtel" takes precedence and is written back
        // into the model before the label is set.
        telStr = pageCache.get("newtel") != null ? pageCache.get("newtel") : telStr;
        model.setValue("tel", telStr);
        ((Label) this.getControl("telv")).setText(telStr);
        ((Label) this.getControl("costdeptv")).setText(costDeptStr);
        ((Label) this.getControl("applierpositionv")).setText(positionStr);
        ((Label) this.getControl("costcompanyv")).setText(costCompanyStr);
        ((Image) this.getControl("applierpic")).setUrl(applierPicUrl);
        // The credit level label is hidden when the lookup returns an empty value for the applier.
        // Otherwise it shows that value.
        if (applier != null) {
            String appilerIdStr = String.valueOf(applier.getPkValue());
            String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(appilerIdStr, this.getView());
            if(StringUtils.isEmpty(creditlevelStr)){
                this.getView().setVisible(false, "creditlevel");
            }else{
                ((Label) this.getControl("creditlevel")).setText(creditlevelStr);
            }
        }

    }

    /**
     * Adds up one amount field over all rows of the given entry and returns the sum. The total is
     * written to the model only when a target field is named. Example: rows 10.5 and 4.5 give
     * 15.0.
     */
    protected BigDecimal refreshTotalAmount(String entryField, String entryAmountField, String totalAmountField) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount(entryField);
        for (int i = 0; i < entryRowCount; i++) {
            BigDecimal tripAmount = (BigDecimal) model.getValue(entryAmountField, i);
            totalAmount = totalAmount.add(tripAmount);
        }
        if (totalAmountField != null) {
            model.setValue(totalAmountField, totalAmount);
        }

        return totalAmount;
    }

    protected void createNewDetailData(IDataModel model) {
        // The default account row is added only when initAccount approves.
        if (initAccount()) {
            initAccountEntryDefaultData(model);
        }
    }

    protected boolean initAccount() {
        // True only for an empty account entry on a bill with status "A" or "D". A non-string
        // status counts as empty text. Example: status "B" with zero rows gives false.
        int accRowCount = getModel().getEntryRowCount("accountentry");
        String billStatus = "";
        Object statusObj = getModel().getValue("billstatus");
        if (statusObj instanceof String) {
            billStatus = (String) statusObj;
        }
        if (accRowCount == 0 && (StringUtils.equals("A", billStatus) || StringUtils.equals("D", billStatus))) {
            return true;
        }
        return false;
    }

    protected int initAccountEntryDefaultData(IDataModel model) {
        // Returns whatever the helper returns for the new default row.
        return CoreBaseBillServiceHelper.initDefaultAccountEntry(model);
    }

    protected void initEntryDefaultData(IDataModel model, int rowIndex) {
        // A new expense row takes the header currency by primary key with an exchange rate of 1.
        model.setValue("entrycurrency", ErCommonUtils.getPk(model.getValue("currency")), rowIndex);
        model.setValue("exchangerate", BigDecimal.ONE, rowIndex);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String objectId = eventArgs.getOperateKey();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IFormView view = this.getView();
        switch (objectId) {
            case SAVE:
            case SUBMIT:
                // After a successful save or submit, the first trip row is selected when rows
                // exist. This happens if the form was opened with any "edit-from-list" parameter
                // or as a copy.
                if (eventArgs.getOperationResult().isSuccess()) {
                    Object iscopy = null;
                    if (customParams != null) {
                        iscopy = customParams.get(ISCOPY);
                    }
                    if (customParams != null && (customParams.get("edit-from-list") != null
                            || (iscopy != null && Boolean.parseBoolean(iscopy.toString())))) {
                        int tripentryrows = this.getModel().getEntryRowCount("tripentry");
                        EntryGrid tripentry = (EntryGrid) this.getControl("tripentry");
                        if (tripentryrows > 0) {
                            tripentry.selectRows(0);
                        }
                    }
                }
                break;
            // A successful unsubmit returns the bill to edit status.
            case "unsubmit":
                if (eventArgs.getOperationResult().isSuccess()) {
                    // 反提交后变编辑状态
                    ((IBillView) view).setBillStatus(BillOperationStatus.EDIT);
                }
                break;
            // A successful invalidation switches the bill to the audit (view) status.
            case "invalidbtn":
                if (eventArgs.getOperationResult().isSuccess()) {
                    // 作废后变查看状态
                    ((IBillView) view).setBillStatus(BillOperationStatus.AUDIT);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 收款人，限制申请人和补助对象权限
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The payee list is limited to the current applier and the ids of the bill's reimbursers.
        DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
        CoreBaseBillServiceHelper.setPayeeF7Filter(
                (ListShowParameter) beforeF7SelectEvent.getFormShowParameter(), applier,
                CoreBaseBillServiceHelper.getMultiReimburserIdCollection(this.getView()));
    }

    protected void entryCostCompany(DynamicObject costCompany, int rowIndex) {
        // A null cost company does nothing.
        if (costCompany == null) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject company =
                ((DynamicObject) this.getModel().getValue("company"));
        if (company != null) {
            // Only row 0 under show type 2 copies the row's cost company to the header.
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            // 报销标准反算费用承担
            if (rowIndex == 0 && showType == 2) {
                model.setValue("costcompany", costCompany);
            }
        }

    }

    /**
     * 当行程页签的费用承担部门改变，触发相应的反算逻辑
     *
     * @param costDept
     * @param rowIndex
     */
    protected void entryCostDeptChange(DynamicObject costDept, int rowIndex) {
        // A null department does nothing.
        if (costDept == null) {
            return;
        }
        IDataModel model = this.getModel();
        Long costDeptId = (Long) costDept.getPkValue();
        DynamicObject company =
                ((DynamicObject) model.getValue("company"));
        DynamicObject costCompany =
                ((DynamicObject) model.getValue("entrycostcompany", rowIndex));

        CostDeptF7ChangePram costDeptF7ChangePram =
                new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
        // The derived accounting organisation is computed but not used here.
        CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
        // Only the first trip row feeds the header department. Show type 2 writes it between
        // beginInit and endInit, while show type 3 writes it outside them. Example: a change on
        // row 1 leaves the header untouched.
        if (company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            // 报销标准反算费用承担
            if (rowIndex == 0 && showType == 2) {
                model.beginInit();
                model.setValue("costdept", costDeptId);
                model.endInit();
            } else if (rowIndex == 0 && showType == 3) {
                model.setValue("costdept", costDeptId);
            }
        }
    }

    /**
     * 行程成本承担公司改变
     *
     * @param costCompany
     * @param rowIndex
     */
    protected void travelCostCompanyChange(DynamicObject costCompany, int rowIndex) {

    }

    protected void travelCostDeptChange(DynamicObject costDept, int rowIndex) {
        // The parent trip row is taken as the grid's current trip row.
        int parentRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");// 获取当前行程表体行索引
        travelCostDeptChange(costDept, rowIndex, parentRowIndex);
    }

    /**
     * <p>
     * 行程费用承担部门改变
     * </p>
     */
    protected void travelCostDeptChange(DynamicObject costDept, int rowIndex, int parentRowIndex) {
        // A null department does nothing.
        if (costDept == null) {
            return;
        }
        IDataModel model = this.getModel();
        Long costDeptId = (Long) costDept.getPkValue();
        DynamicObject company = ((DynamicObject) model.getValue("company"));
        // With no company the use mode is looked up for id 0.
        String costMode = ErCommonUtils.getCostOrgUseMode(company == null ? Long.valueOf(0L) : (Long) company.getPkValue()); // 费用承担单位
        DynamicObject costCompany =
                ((DynamicObject) model.getValue("entrycostcompany", rowIndex, parentRowIndex));

        CostDeptF7ChangePram costDeptF7ChangePram =
                new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
        // 根据选择的成本承担部门反算行程成本承担公司
        Long costCompanyId;
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
        
        // Show type 3 skips deriving the cost company. For other show types, the derived company
        // is written to the expense row only under mode "0".
        if (showType != 3) {
        	costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
        	if ("0".equals(costMode)) { // 费用承担单位
        		// 设置行程成本承担公司
        		model.setValue("travelcostcompany", costCompanyId, rowIndex, parentRowIndex);
        	}        
        }
        
        // The quota control department is always recalculated from the row's expense item and
        // travel cost department.
        Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) this.getModel().getValue("travelexpenseitem", rowIndex, parentRowIndex),
                (DynamicObject) this.getModel().getValue("travelcostdept", rowIndex, parentRowIndex), this.getModel());
        this.getModel().setValue("travelquotactldept", quotaDeptId, rowIndex, parentRowIndex);
        // For modes other than "0", the row's cost center is filled from the header cost center.
        if (!"0".equals(costMode)) {
            // 填充行程成本中心为表头成本中心
            ErCostCenterUtil.initEntryCostCenter(model,"entryentity",rowIndex,parentRowIndex);
        }
    }

    /**
     * 删除分录，重新带出成本承担部门，成本承担公司，和行程的成本承担公司
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // The show type is read before branching on the entry, so it is looked up for every
        // deletion.
        String entryName = e.getEntryProp().getName();
        // 保证删除行程后成本承担部门等于第一行程费用承担部门
        String showType = CommonServiceHelper.getBillCostOrgShowType(this.getView());
        if ("tripentry".equals(entryName)) {
            int[] rowIndexs = e.getRowIndexs();
            int count = this.getModel().getEntryRowCount("tripentry");
            // Deleting every trip row leaves the header as it is.
            if (count == 0) {
                return;
            }
            // Acts only when the deleted indexes include 0. The new first row then feeds the
            // header. Example: deleting rows 0 and 2 of four makes the former row 1 the source.
            for (int row : rowIndexs) {
                if (row == 0) {
                    Object entrycostcompany =
                            getModel().getValue("entrycostcompany", 0);
                    Object costDept =
                            getModel().getValue("entrycostdept", 0);
                    // The header department is written in init mode and the view is refreshed
                    // explicitly. The cost company follows only for show types "2" or "3" and only
                    // when the new first row has one.
                    if (costDept != null) {
                        this.getModel().beginInit();
                        this.getModel().setValue("costdept", costDept);
                        this.getModel().endInit();
                        this.getView().updateView("costdept");
                        if (entrycostcompany != null && org.apache.commons.lang3.StringUtils.equalsAny(showType, "2", "3")) {
                            this.getModel().setValue("costcompany",
                                    entrycostcompany);
                        }
                    }
                    break;
                }
            }
        }
        if ("entryentity".equals(entryName)) {
            int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");// 获取当前行程表体行索引
            int[] rowIndexs = e.getRowIndexs();
            // Deleting expense row 0 reruns travelCostDeptChange on the new first expense row of
            // the current trip when rows remain and that row has a department.
            for (int row : rowIndexs) {
                // 保证删除行程费用明细后，行程费用承担部门等于其余费用承担部门
                if (row == 0) {
                    int count = this.getModel().getEntryRowCount("entryentity");
                    if (count > 0) {
                        Object costDept =
                                getModel().getValue("travelcostdept", 0, tripRowIndex);
                        if (costDept != null) {
                            this.travelCostDeptChange((DynamicObject) costDept, 0, tripRowIndex);
                            return;
                        }
                    }
                    return;
                }
            }
            return;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the "ok" callback closes the form. On a form view, as opposed to a list view, the
        // model is marked unchanged first.
        if ("ok".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            if (!(this.getView() instanceof ListView)) {// 表单界面
                this.getModel().setDataChanged(false);
            }
            this.getView().close();
        }
    }

    /**
     * 处理单据操作前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 记录各分录行数
        FormOperate operate = (FormOperate) args.getSource();

        String operateKey = operate.getOperateKey();
        IDataModel model = this.getModel();

        // Records each entry's row count under the operation key through the shared logger, before
        // the operation itself runs.
        ErDataCheckUtil.recordEntryCount(operateKey, model, logger);
    }
}

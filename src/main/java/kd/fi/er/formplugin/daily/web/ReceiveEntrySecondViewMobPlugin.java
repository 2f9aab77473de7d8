/*
 * Backs a mobile secondary view for editing one receiving-account row ("accountentry") of a parent
 * bill form. On creation it copies head fields from the parent bill, then either loads the parent
 * row at the "index" custom parameter or sets up a fresh row with account currency, exchange rate,
 * payer type, pay mode, a new id and cost company. Field changes recompute amounts here or through
 * ReceiveEntryPropChange, which reads from the parent model and writes to this one. Save checks
 * payer names, writes the rows back into the parent's account collection, pushes the actions to
 * the parent and closes. An account icon opens a bank-account picker, and its callback fills the
 * bank fields of the current row.
 */
package kd.fi.er.formplugin.daily.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReceiveEntryPropChange;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;
import kd.fi.er.formplugin.util.EntryCopyUtil;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ReceiveEntrySecondViewMobPlugin extends AbstractReceiveEntryPlugin{


    /**
     * Shared logger, written to only when the pay-mode default lookup in getPayModelId fails.
     */
    private static Log logger = LogFactory.getLog(ReceiveEntrySecondViewMobPlugin.class);

    /**
     * Key of the save button control, matched in click.
     */
    private static final String SAVE_BTN = "save";

    /**
     * Key of the image control that opens the bank-account picker.
     */
    private static final String ACOUNT_IMG ="accountclick";
    /**
     * Registers the two click keys and a before-F7 hook on the payer field. The hook limits the
     * payee list to the parent bill's applier and its reimbursers. When the company's
     * account-currency parameter is "1", it also drops payees whose currency is 0, so the list
     * offers only payees with a currency to copy in propertyChanged.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(SAVE_BTN);
        BasedataEdit realCardF7 = (BasedataEdit) this.getControl("payer");
        realCardF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
        	IFormView parentView = this.getView().getParentView();
            DynamicObject applier = parentView.getModel().getDataEntity(true).getDynamicObject("applier");
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            CoreBaseBillServiceHelper.setPayeeF7Filter(formShowParameter,applier,CoreBaseBillServiceHelper.getMultiReimburserIdCollection(parentView));
            // With no company set, the parameter is treated as "0" (off), the same default used by
            // every other check of this parameter in the class.
            String isgetaccountcurrency = "0";
            if(getModel().getValue("company") != null){
                isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)getModel().getValue("company")).getPkValue());
            }
            if("1".equals(isgetaccountcurrency)){
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("currency","!=",0));
            }
        });
        this.addClickListeners(ACOUNT_IMG);
    }

    /**
     * Copies the head values from the parent bill into this view's model. Without a parent view
     * nothing is copied.
     */
    protected void initHeadFieldValue() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {

        	IDataModel pModel = parentView.getModel();
        	setValue(pModel,"currency","iscurrency","company","costcompany","billstatus","bizdate");

        }
    }

    /**
     * Head fields are copied before initEntryData because the entry setup reads company and
     * currency from this model. The view is then set to EDIT only for bill status A or D (compared
     * case-insensitively) and to VIEW for any other status. This happens only on a MobileFormView
     * whose model has a billstatus property.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
        initHeadFieldValue();
        this.initEntryData();
        if(getView() instanceof MobileFormView){
            IDataEntityProperty property = getView().getModel().getProperty("billstatus");
            if(property != null){
                String billStatus = (String)getView().getModel().getValue("billstatus");
                if(!ErBillStatusEnum.A.toString().equalsIgnoreCase(billStatus) && !ErBillStatusEnum.D.toString().equalsIgnoreCase(billStatus)){
                    ((MobileFormView) getView()).setStatus(OperationStatus.VIEW);
                }else{
                    ((MobileFormView) getView()).setStatus(OperationStatus.EDIT);
                }
            }

        }
    }


    /**
     * Copies each listed field from the parent model to this model by name. Fields the parent does
     * not define are skipped, so the list may name fields that only some bill types carry.
     */
    private void setValue(IDataModel pModel,String... fields) {
    	for(String field : fields) {
    		if(pModel.getProperty(field) != null) {
    			getModel().setValue(field, pModel.getValue(field));
    		}

    	}
    }

    /**
     * Only the first entry of the change set is read, so the row index and new value come from it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	super.propertyChanged(e);
    	String propName = e.getProperty().getName();
    	ChangeData valueSet[] = e.getChangeSet();
        int rowIndex = valueSet[0].getRowIndex();
    	IDataModel model = getModel();
    	switch (propName) {
			// The handler below builds its own parent/child model pair, so the parent model passed
			// here does not decide where values are written.
			case "accexchangerate":
				accExchangeRateChange(valueSet[0].getNewValue(), rowIndex, getView().getParentView().getModel(), this.getView());
				break;
            // A new account currency recomputes the original receive amount from receiveamount and
            // the row's account exchange rate, rounded to the new currency's precision. The quote
            // type falls back to "0" when empty. A negative result is stored as zero, for example
            // -5 becomes 0.
            case "accountcurrency":
                DynamicObject accountcurrency = (DynamicObject)valueSet[0].getNewValue();
                if (accountcurrency != null) {
                    int entryCurrencyPrecision = AmountUtils.getCurrencyPrecision(accountcurrency.getPkValue());
                    BigDecimal accExchangerate = (BigDecimal)this.getModel().getValue("accexchangerate", rowIndex);
                    String accQuoteType = ObjectUtils.defaultIfNull((String)model.getValue("accquotetype"), "0");
                    BigDecimal receiveAmount = (BigDecimal)this.getModel().getValue("receiveamount", rowIndex);
                    BigDecimal oriReceiveAmount = AmountUtils.getOriAmount(receiveAmount, accExchangerate, entryCurrencyPrecision, accQuoteType);
                    model.setValue("orireceiveamount", oriReceiveAmount.max(BigDecimal.ZERO), rowIndex);
                }
                break;
            // Applies only when the account-currency parameter is "1" and a payer was chosen. A
            // payer without CURRENCY resets the account currency, rate and quote type inside
            // beginInit/endInit, so those writes do not run their change handling. The amount is
            // then set to zero outside the init block, and the four fields are refreshed before
            // leaving the switch.
            case "payer":
                DynamicObject payer = (DynamicObject)valueSet[0].getNewValue();
                String isgetaccountcurrency = "0";
                if(this.getModel().getValue("company") != null){
                    isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)model.getValue("company")).getPkValue());
                }
                if ("1".equals(isgetaccountcurrency) && payer != null) {
                    DynamicObject currency = payer.getDynamicObject("CURRENCY");
                    if (currency == null) {
                        model.beginInit();
                        model.setValue("accountcurrency", null,rowIndex);
                        model.setValue("accexchangerate", BigDecimal.ZERO, rowIndex);
                        model.setValue("accquotetype", "0", rowIndex);
                        model.endInit();
                        model.setValue("orireceiveamount", BigDecimal.ZERO, rowIndex);
                        ErCommonUtils.updateView(this.getView(), rowIndex, new String[]{"orireceiveamount", "accexchangerate", "accountcurrency", "accquotetype"});
                        break;
                    }
                    // Setting accountcurrency here triggers the accountcurrency case above, which
                    // recomputes orireceiveamount.
                    model.setValue("accountcurrency", currency.getPkValue(), rowIndex);
                }
		}
    }

    /**
     * Overrides the base handler so values are read from the parent bill model and written into
     * this view's model.
     */
    @Override
    protected void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model) {
        IDataModel setValueModel = getModel();
        IDataModel getValueModel = getView().getParentView().getModel();

        ReceiveEntryPropChange propChange = new ReceiveEntryPropChange(getValueModel, setValueModel);
        propChange.orireceiveamountChange(propValue, rowIndex);
    }

    /**
     * Same split as orireceiveamountChange: the parent model is the source, this model is the
     * target, and this view is passed for refreshing.
     */
    protected void accExchangeRateChange(Object propValue, int rowIndex, IDataModel model, IFormView view) {
        IDataModel setValueModel = getModel();
        IDataModel getValueModel = getView().getParentView().getModel();

        ReceiveEntryPropChange propChange = new ReceiveEntryPropChange(getValueModel, setValueModel);
        propChange.accExchangeRateChange(propValue, rowIndex, view);
    }

    /**
     * An index that is non-null and not -1 means an existing parent row is being edited. For
     * example, index 2 copies the parent's third account row into this model inside an init block,
     * fills its account info and refreshes the row. Any other index starts a new row 0. When the
     * parent collection is empty, nothing is copied.
     */
    protected void initEntryData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Integer index = (Integer)formShowParameter.getCustomParam("index");
        IFormView parentView = this.getView().getParentView();
        IDataModel model = parentView.getModel();
        String isgetaccountcurrency = "0";
        // The check uses this model's company, but the key is read from the parent model's
        // company.
        if(this.getModel().getValue("company") != null){
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)model.getValue("company")).getPkValue());
        }
        if (index != null && index != -1) {
            if (parentView != null) {
                DynamicObjectCollection accountColl = model.getEntryEntity("accountentry");
                if (!CollectionUtils.isEmpty(accountColl)) {
                    this.getModel().beginInit();
                    int newRowIndex = MobileEntryUtil.addEntryToModel(this.getModel(), "accountentry", accountColl.get(index),true);
                    this.setAccInfoByParameter(model, isgetaccountcurrency, newRowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("accountentry", newRowIndex);
                }
            }
        } else {
            this.initEntryRow(0);
            this.setPayerTypeAndValue(0);
        }
    }

    /**
     * Returns without change unless the parent has billpayertype and this entry has a payertype
     * field. A parent value of "bos_user" is stored as "er_payeer", and any other value is stored
     * unchanged. A null parent value leaves the field as it is.
     */
    private void setPayerTypeAndValue(int index) {
        IFormView pageView = this.getView().getParentView();
        if (pageView == null || !pageView.getModel().getDataEntityType().getProperties().containsKey("billpayertype") || !this.getModel().getDataEntityType().getProperties().containsKey("accountentry") || !this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("accountentry").getDynamicObjectType().getProperties().containsKey("payertype")) {
            return;
        }
        if(pageView.getModel().getValue("billpayertype") != null) {
            Object val = pageView.getModel().getValue("billpayertype");
            if ("bos_user".equals(val)) {
                val = "er_payeer";
            }

            this.getModel().setValue("payertype", val, index);
        }
    }
    /**
     * Chooses account currency data by the parameter. With "1", an empty row currency and no
     * parent account rows, currency, rate and quote type come from AmountChangeUtil, defaulting to
     * "0" and zero. With "1", an empty row currency and existing parent rows, the head currency is
     * used at rate 1. With "0" and an account currency already set, only the quote type is
     * refreshed. All writes run inside init, then the three fields are redrawn.
     */
    protected void setAccInfoByParameter(IDataModel pmodel, String isgetaccountcurrency, int newRowIndex) {
        this.getModel().beginInit();
        if ("1".equals(isgetaccountcurrency) && this.getModel().getValue("accountcurrency", newRowIndex) == null && pmodel.getEntryRowCount("accountentry") == 0) {
            Map<String, Object> exchangeMap = AmountChangeUtil.getCurrencyByParamentForInit(this.getView().getParentView(), pmodel, isgetaccountcurrency);
            String quoteType = ObjectUtils.defaultIfNull((String)exchangeMap.get("quoteType"), "0");
            BigDecimal accchangeRate = ObjectUtils.defaultIfNull((BigDecimal)exchangeMap.get("exchangeRate"), BigDecimal.ZERO);
            this.getModel().setValue("accountcurrency", exchangeMap.get("currencyId"),newRowIndex);
            this.getModel().setValue("accexchangerate", accchangeRate, newRowIndex);
            this.getModel().setValue("accquotetype", quoteType, newRowIndex);
        } else if ("1".equals(isgetaccountcurrency) && this.getModel().getValue("accountcurrency", newRowIndex) == null && pmodel.getEntryRowCount("accountentry") != 0) {
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            this.getModel().setValue("accountcurrency", currency == null ? null : currency.getPkValue(),newRowIndex);
            this.getModel().setValue("accexchangerate", BigDecimal.ONE,newRowIndex);
        } else if ("0".equals(isgetaccountcurrency) && this.getModel().getValue("accountcurrency") != null) {
            long currencyDOId = (Long)((DynamicObject)this.getModel().getValue("accountcurrency")).getPkValue();
            Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(currencyDOId, pmodel);
            String quoteType = ObjectUtils.defaultIfNull((String)exchangeMap.get("quoteType"), "0");
            this.getModel().setValue("accquotetype", quoteType);
        }

        this.getModel().endInit();
        ErCommonUtils.updateView(this.getView(), newRowIndex, new String[]{"accexchangerate", "accountcurrency", "accquotetype"});
    }

    protected void  initEntryRow(int rowIndex) {
        String isgetaccountcurrency = "0";
        if(this.getModel().getValue("company") != null){
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)getModel().getValue("company")).getPkValue());
        }
        // With the parameter off, the row's account currency mirrors the head currency and the
        // rate is fixed at 1.
        if ("0".equals(isgetaccountcurrency)) {
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            this.getModel().setValue("accountcurrency", currency == null ? null : currency.getPkValue(),rowIndex);
            this.getModel().setValue("accexchangerate", BigDecimal.ONE,rowIndex);
        } else {
            IFormView parentView = this.getView().getParentView();
            this.setAccInfoByParameter(parentView.getModel(), isgetaccountcurrency, rowIndex);
        }
        setPayerTypeAndValue(rowIndex);
        // The pay mode is filled only when the row has none. The default configured on the parent
        // bill's paymode field is preferred, then the platform's default pay mode; if both are
        // null, null is written.
        DynamicObject paymode = this.getModel().getDataEntity(true).getDynamicObjectCollection("accountentry").get(rowIndex).getDynamicObject("paymode");
        if (paymode == null){
            Long payModelId = getPayModelId();
            if(payModelId != null){
                this.getModel().setValue("paymode",payModelId,rowIndex);
            }else{
                paymode = PayeeServiceHelper.getDefaultPayMode();
                this.getModel().setValue("paymode",paymode == null ? null : paymode.getPkValue(),rowIndex);
            }


        }

        // Each initialized row gets a freshly generated primary key from the ORM for the entry
        // type, so rows added through afterAddRow also receive distinct ids.
        DynamicObjectCollection accountEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("accountentry");
        long accountentryId = ORM.create().genLongId(accountEntries.getDynamicObjectType());
        accountEntries.get(rowIndex).set("id", accountentryId);
        // Cost company is copied from the head only when the entry defines acccostcompany.
        IDataEntityProperty accCostCompanyProp = this.getModel().getProperty("acccostcompany");
        if (accCostCompanyProp != null) {
            this.getModel().setValue("acccostcompany", this.getModel().getValue("costcompany"),rowIndex);
        }

    }

    
    /**
     * Save stops, leaving the view open, if any row lacks a payer name.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key,SAVE_BTN)){
            // 校验必录项
            DynamicObjectCollection accountEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("accountentry");
            if (checkMustInput(accountEntity)) return;
            // In edit mode on apply-pay bills, the first local row is copied field by field onto
            // the parent row in place, with an empty exclusion set. On other bills the parent row
            // at the index is removed and the local rows are handed to EntryCopyUtil with that
            // index. In new mode the local rows are passed without an index.
            DynamicObjectCollection parentAccountEntry = getParentAcctEntryCollection();
            if (!CollectionUtils.isEmpty(parentAccountEntry)) {
                FormShowParameter param = this.getView().getFormShowParameter();
                Integer rowIndex = (Integer) param.getCustomParam("index");
                if (rowIndex != null && rowIndex != -1) {
                    int index = (Integer) param.getCustomParam("index");
                    if(ErEntityTypeUtils.isApplyPayBill(this.getView().getParentView().getEntityId())) {
                            EntryCopyUtil.copyDynamicObject(accountEntity.get(0), parentAccountEntry.get(index), new HashSet<>() );
                    } else {
                        parentAccountEntry.remove(index);
                        EntryCopyUtil.copyColl2TargetColl(parentAccountEntry, accountEntity, index);
                    }
                } else {
                    EntryCopyUtil.copyColl2TargetColl(parentAccountEntry,accountEntity);
                }
            }
            IFormView parentView = this.getView().getParentView();
            // Sends the pending actions to the parent view before closing, so the parent form
            // shows the rewritten account rows.
            this.getView().sendFormAction(parentView);
            this.getView().close();
        }else if (StringUtils.equals(key,ACOUNT_IMG)){
            int rowIndex = this.getModel().getEntryCurrentRowIndex("accountentry");
            if (rowIndex >= 0) {
                Object payerType = this.getModel().getValue("payertype", rowIndex);
                if (payerType instanceof String) {
                    showBankAccountSelect((String) payerType);
                }
            }
        }
    }

    /**
     * Payer types PAYER and OTHER return without opening the picker. A missing payer id shows an
     * error instead. The form key used here is also the action id that closedCallBack matches.
     */
    private void showBankAccountSelect(String payerType){
        if (PayerTypeEnum.PAYER.getType().equals(payerType) || PayerTypeEnum.OTHER.getType().equals(payerType)) {
            return;
        }
        Object payerId = PublicReimbursePayerAcctUtils.getPayerPkId(this.getModel(), payerType);
        if(payerId == null){
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择收款人。", "ReceiveEntrySecondViewMobPlugin_0", "fi-er-formplugin"));
            return;
        }
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("payerId", payerId);
        customParam.put("payerType", payerType);
        FormModel formModel = new FormModel("er_public_acctselect_mb", ResManager.loadKDString("银行账号", "ReceiveEntrySecondViewMobPlugin_1", "fi-er-formplugin"), "5", true,customParam);
        ShowPageUtils.showPage(formModel,this);
    }

    /**
     * Returns true at the first row whose payername is null, empty or whitespace, after one
     * notification. An empty collection passes.
     */
    private boolean checkMustInput(DynamicObjectCollection accountEntity) {
        for (int i = 0; i < accountEntity.size(); i++) {
            DynamicObject entry = accountEntity.get(i);
            if (StringUtils.isBlank(entry.getString("payername"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写收款人。", "ReceiveEntrySecondViewMobPlugin_2", "fi-er-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Every row added to accountentry gets the same initialization as a new row: currency, payer
     * type, pay mode, id and cost company.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    	super.afterAddRow(e);
        if ("accountentry".equals(e.getEntryProp().getName())) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for(RowDataEntity rowDataEntity : rowDataEntities) {
                initEntryRow(rowDataEntity.getRowIndex());
            }
        }
    }

    /**
     * Only the bank-account picker's action is handled. After the row is filled, the extension
     * service receives the view and the account's ext map, so extensions can fill further fields.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("er_public_acctselect_mb")){
            AccountInfo accountInfo = (AccountInfo) closedCallBackEvent.getReturnData();
            // nothing selected when the popup is closed without a choice
            if (accountInfo == null) {
                return;
            }
            fillThisShowView(accountInfo);
            ErExpandServiceFacade.get().invokeExtService("ext.service.er.fillbankInfoMB",
                    "fillbankInfoMB", new Object[]{this.getView(),accountInfo.getExtMap()}, new Class[]{IFormView.class,Map.class});
        }
    }

    /**
     * Writes to the current account row only; a negative index writes nothing. payeraccountname is
     * set when the entry or the head defines it. The currency goes to accountcurrency when the
     * parameter is "1" and to CURRENCY otherwise. The account number is written last.
     */
    private void fillThisShowView(AccountInfo accountInfo) {
        IDataModel model = getModel();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("accountentry");
        if (rowIndex >= 0) {
            String account = accountInfo.getAccount();
            model.setValue("payerbank", accountInfo.getBeBank(), rowIndex);
            if(model.getEntryEntity("accountentry").getDynamicObjectType().getProperties().containsKey("payeraccountname")
                    || model.getDataEntity(true).getDataEntityType().getProperties().containsKey("payeraccountname")) {
                model.setValue("payeraccountname", accountInfo.getAccountName(), rowIndex);
            }
            String isgetaccountcurrency = "0";
            if(this.getModel().getValue("company") != null){
                isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)getModel().getValue("company")).getPkValue());
            }
            if ("1".equals(isgetaccountcurrency)) {
                model.setValue("accountcurrency", accountInfo.getCurrency(), rowIndex);
            }else{
                model.setValue("CURRENCY", accountInfo.getCurrency(), rowIndex);
            }
            model.setValue("payeraccount", account, rowIndex);
        }
    }


    /**
     * Returns the parent's live account collection, so the copies made in click change the parent
     * bill's data directly.
     */
    private DynamicObjectCollection getParentAcctEntryCollection(){
        IFormView parentView = getView().getParentView();
        DynamicObject parentDataEntity = parentView.getModel().getDataEntity(true);
        return parentDataEntity.getDynamicObjectCollection("accountentry");
    }


    /**
     * Looks only at public reimburse and prepay bills and reads the JSON func parameter of the
     * paymode field's second default value. For example, {"id":"123"} gives 123L. A JSON without
     * "id" makes parseLong fail; that failure and any other exception are caught, logged and
     * returned as null, so initEntryRow falls back to the platform default.
     */
    private Long getPayModelId() {
        Long paymodeid = null;
        try {
            String entityId = this.getView().getParentView().getEntityId();
            if(ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)) {
                MainEntityType metaInfos = MetadataServiceHelper.getDataEntityType(entityId);
                Map<String, IDataEntityProperty> propertyMap = metaInfos.getAllFields();
                if (propertyMap != null && !propertyMap.isEmpty()) {
                    if(propertyMap.containsKey("paymode") && propertyMap.get("paymode") != null && propertyMap.get("paymode") instanceof BasedataProp) {
                        BasedataProp basedataProp = (BasedataProp) propertyMap.get("paymode");
                        FieldDefValue defValue2 = basedataProp.getDefValue2();
                        if (defValue2 != null) {
                            String funcParameter = defValue2.getFuncParameter();

                            if (!StringUtils.isEmpty(funcParameter)) {
                                JSONObject json = JSON.parseObject(funcParameter);
                                String id = json.getString("id");
                                paymodeid = Long.parseLong(id);
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            paymodeid = null;
            logger.error("---error---" , e.getMessage());
        }
        return paymodeid;
    }
}

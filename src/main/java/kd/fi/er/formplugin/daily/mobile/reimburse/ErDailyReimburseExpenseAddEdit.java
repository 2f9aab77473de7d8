/*
 * Lets a user edit the expense rows of a parent bill in a mobile child form and then writes the
 * edited rows back into that parent. When the data is bound, header values, the chosen parent
 * expense row (given by the "index" custom parameter) and the parent's invoice collections are
 * copied into this form's model. The form's own expense rows get default currency and cost fields.
 * While the user edits, propertyChanged recalculates the dependent row amounts: exchange rate,
 * local amount, tax, approved amount, deductible tax and, for public reimbursement, write-back
 * amounts. On save, the rows, invoice, order and month-settle data are copied into the parent's
 * data entity, its row seq values are renumbered, and the form closes. Most handlers read the
 * parent view's model, and the query-budget flag is passed between handlers through the page
 * cache.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.UserProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;
import kd.fi.er.formplugin.util.EntryCopyUtil;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.fi.er.formplugin.web.ErTripReimAutoWriteDescription;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Listens for clicks on the save button and the "buttonap" button. Nearly every handler reads
 * getParentView().getModel(), so this form expects to be opened as a child of a bill form.
 */
public class ErDailyReimburseExpenseAddEdit extends AbstractMobBillPlugIn implements ClickListener{
	
	/**
	 * Shared logger, written to by the invoice serial-number lookup and by the write-back recount.
	 */
	private static Log logger = LogFactory.getLog(ErDailyReimburseExpenseAddEdit.class);
	
	 /**
	  * Registers the two click keys, attaches the cost-center F7 filter and sets the reimburser
	  * selector style. This happens at listener registration, before any data is bound.
	  */
	 @Override
	    public void registerListener(EventObject e) {
	     super.registerListener(e);
	     this.addClickListeners(new String[]{"btn_save", "buttonap"});
	     costCenterF7Filter();
	     reimburserControl();
	 }
	
	// 报销人权限控制
    private void reimburserControl(){
        // Both reimburser fields get F7 style 2, but only when the property exists on this form
        // and is a UserProp. The instanceof test is false for null, so a form without either field
        // is skipped without error.
        IDataEntityProperty reimburserProp = this.getModel().getProperty("reimburser");
        if(reimburserProp instanceof UserProp){
            ((UserProp) reimburserProp).setF7Style(2);
        }
        reimburserProp = this.getModel().getProperty("pubreimburser");
        if(reimburserProp instanceof UserProp){
            ((UserProp) reimburserProp).setF7Style(2);
        }
    }
	
	/*
	 * 成本中心过滤
	 */
	private void costCenterF7Filter() {
		
		// One BeforeCostCenterF7SelectListener instance, bound to this view, serves both the
		// header and the entry cost-center controls. Either control may be missing from a given
		// form layout, so each is null-checked before the listener is attached.
		BasedataEdit costCenterF7  = (BasedataEdit)this.getControl("std_costcenter");
		BasedataEdit entryCostCenterF7  = (BasedataEdit)this.getControl("std_entrycostcenter");
		BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
		if(costCenterF7!=null) {
			costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
		}
		if(entryCostCenterF7!=null) {
			entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
		}
		
	}
	
	/**
	 * Reads only element 0 of the change set. A batch change that touches several rows therefore
	 * drives recalculation for the first row only, using that row's rowIndex and parentRowIndex.
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        Object oldPropValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        int parentRowIndex = valueSet[0].getParentRowIndex();

        IDataModel dataModel = getModel();
        // The parent model is looked up before the switch for every property change, so a missing
        // parent view fails here whichever field changed.
        IDataModel parentModel = getView().getParentView().getModel();
        String entityId = dataModel.getDataEntityType().getName();
        switch (propName){
            case "entrycurrency":
            	// Clearing the entry currency is not allowed to stick: the previous currency's pk
            	// is written back into the same row. Any non-null new currency instead triggers a
            	// fresh rate lookup into "exchangerate".
            	if(propValue == null) {
            		propValue = valueSet[0].getOldValue();
            		this.getModel().setValue("entrycurrency", ((DynamicObject)propValue).getPkValue(), rowIndex);
            	}else {
            		refreshExchangeRate(dataModel, (DynamicObject) propValue, "exchangerate", rowIndex);
            	}
            	break;
            case "exchangerate":
                // The local expense amount is derived from the row's original expense amount, the
                // new rate and the quote type. For example, 100 at rate 7 with a multiplying quote
                // type gives 700.
                BigDecimal orgReimAmount = (BigDecimal) dataModel.getValue("expenseamount",rowIndex);
                AmountUtils.refreshCurrAmount(dataModel, orgReimAmount, "currexpenseamount", "exchangerate", "expquotetype", rowIndex);
                // 改变汇率时需要更新含税单价和原币含税单价
                if (Objects.nonNull(dataModel.getProperty("price")) && Objects.nonNull(dataModel.getProperty("curprice"))){
                    BigDecimal price = (BigDecimal) dataModel.getValue("price", rowIndex);
                    // The unit price is converted only when both "price" and "curprice" exist on
                    // this form. Unlike the amount conversion above, this call also passes the
                    // entry currency.
                    AmountUtils.refreshCurrAmount(dataModel, price, "curprice", "exchangerate", "entrycurrency", "expquotetype", rowIndex);
                }
                break;
            case "taxamount":
                // The tax-amount sync runs only for the listed bill types, and only if the form
                // has a tax-rate field. Its false flag marks the change as coming from the tax
                // amount itself.
                if (Objects.nonNull(dataModel.getProperty("taxrate")) && (ErEntityTypeUtils.isDailyReimburseBill(entityId)
                        || ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isApplyProjectBill(entityId)
                        || ErEntityTypeUtils.isWithholdingBill(entityId) || ErEntityTypeUtils.isCostEstimateBill(entityId))){
                    AmountChangeUtil.updateTaxAmount(getView(), rowIndex, parentRowIndex, false);
                }
                // The approved tax is reset to the new tax amount before the deductible tax is
                // updated. This means a manually entered approved tax is overwritten whenever the
                // tax amount changes.
                setDefaultApproveTax(rowIndex);
                OffsetUtils.updateDeductibleTax(getView(), rowIndex, parentRowIndex, false, propName);
                // 含税与不含税价格互换，此处只处理日常报销单与对公报销单
                if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)){
                    AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentRowIndex, ChangeField.TAX_AMOUNT);
                }
                break;
            case "expenseamount":
                // The local amount is refreshed first, so the tax and approved-amount steps that
                // follow see consistent original and local values.
                AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propValue, "currexpenseamount", "exchangerate", "expquotetype",rowIndex);
                if (Objects.nonNull(dataModel.getProperty("taxrate"))){
                    BigDecimal taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
                    // 同步 金额 -> 含税金额
                    if(ErEntityTypeUtils.isDailyReimburseBill(entityId)|| ErEntityTypeUtils.isPublicReimburseBill(entityId)||ErEntityTypeUtils.isWithholdingBill(entityId) || ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isCostEstimateBill(entityId)){
                        // The flag tells updateTaxAmount whether a tax rate is set. A rate of 0
                        // compares equal to ZERO and passes false; a rate of 0.13 passes true.
                        AmountChangeUtil.updateTaxAmount(getView(), rowIndex, parentRowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
                    }
                }
                if(ErEntityTypeUtils.isDailyReimburseBill(entityId)|| ErEntityTypeUtils.isPublicReimburseBill(entityId)){
                    // 汇率变化或者费用金额变化都需要同步报销金额到核准金额
                    Object expenseAmountOri = dataModel.getValue("expenseamount",rowIndex);
                    // For daily and public reimbursement, the approved amount is overwritten with
                    // the new expense amount. Any manual approval on that row is lost when the
                    // expense amount changes.
                    this.getModel().setValue("expeapproveamount",expenseAmountOri,rowIndex);
                }
                break;
            case "currexpenseamount":
                // 原币金额和本币金额影响核准金额，当汇率变化，只需要改表体原币金额，本币金额，含税金额会自动算的，核准金额不会自己算
                // 费用金额也需要查询出来进行重新计算
                BigDecimal approveAmountOld = (BigDecimal) dataModel.getValue("expeapproveamount",rowIndex);
                dataModel.setValue("expeapproveamount",dataModel.getValue("expenseamount",rowIndex),rowIndex);
                BigDecimal approveAmountNew = (BigDecimal) dataModel.getValue("expeapproveamount",rowIndex);
                //汇率变化，费用金额同步到核准金额是没有触发核准金额值改变的，因此需要手动触发一下核准金额发生变化后的特殊处理事件
                if (approveAmountOld.compareTo(approveAmountNew) == 0){
                    approveAmountChanged(approveAmountNew, entityId, rowIndex);
                }
                break;
            case "expeapproveamount": // 核准金额变化时需要重新设置额度余额、可借款额度原币金额、本币金额字段值
                // Every change of approved amount recomputes the local approved amount and the
                // balance/loan fields; public reimbursement also recomputes its write-back
                // amounts. The tax flag follows the same zero or non-zero rule as in the
                // expense-amount case. updatePrice here is given the header "currency" field.
                approveAmountChanged((BigDecimal) propValue, entityId, rowIndex);
                if(ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    recountWriteBackAmount(dataModel,parentModel,rowIndex);
                }
                // 处理核准含税金额、税额，判断是否开启含税控制
                if (Objects.nonNull(dataModel.getProperty("taxrate"))) {
                    BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
                    AmountChangeUtil.updateApproveInfo(this.getModel(), rowIndex,
                            taxRate.compareTo(BigDecimal.ZERO) != 0);
                    // 同步更新可抵扣额
                    OffsetUtils.updateDeductibleTax(getView(), rowIndex, parentRowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0, propName);
                }
                AmountChangeUtil.updatePrice(dataModel, getView(), "expenseentryentity", "expeapproveamount", rowIndex, parentRowIndex, "currency", ChangeField.EXPEAPPROVE_AMOUNT);
                break;
            case "expenseitem":
                // 开启查询预算时自动带出预算控制金额
                if (BudgetCommonUtil.getIsQueryBudgetFlag(getPageCache()) && propValue != null) {
                    BudgetCommonUtil.buildBudgetAmountField(getView(),rowIndex);
                }
                DynamicObject newExpenseItem = (DynamicObject) propValue;
                // Because && binds tighter than ||, this returns when the bill is none of the
                // listed types, or when the item was cleared. The return also skips the break,
                // which makes no difference since nothing follows the switch.
                if (!ErEntityTypeUtils.isDailyReimburseBill(entityId) && !ErEntityTypeUtils.isPublicReimburseBill(entityId)
                        && !ErEntityTypeUtils.isApplyProjectBill(entityId) && !ErEntityTypeUtils.isWithholdingBill(entityId) && !ErEntityTypeUtils.isCostEstimateBill(entityId)
                        && !ErEntityTypeUtils.isDailyReimburseBillShare(entityId) && !ErEntityTypeUtils.isPublicReimburseBillShare(entityId) || newExpenseItem == null){
                    return;
                }
                // 修改费用项目后税率改变
                if (newExpenseItem.containsProperty("taxrate")){
                    BigDecimal taxRateFromExpenseItem = newExpenseItem.getBigDecimal("taxrate");
                    InvoiceUtils.updateTaxWhenItemChange(getView(), dataModel, taxRateFromExpenseItem, rowIndex, parentRowIndex);
                }
                if (newExpenseItem.containsProperty("offset")){
                    Boolean itemOffset = newExpenseItem.getBoolean("offset");
                    InvoiceUtils.updateOffsetWhenItemChange(getView(), dataModel, itemOffset, rowIndex, parentRowIndex);
                }
                break;
            case "offset":
                // Withholding bills handle offset from the whole change set. All other bills
                // recompute deductible tax, using the non-zero-rate flag when a tax-rate field
                // exists, and then refresh the invoice and expense offset amounts.
                if(ErEntityTypeUtils.isWithholdingBill(entityId)) {
                    OffsetUtils.setWithholdingOffset(getModel(), valueSet);
                }else {
                    if(Objects.nonNull(dataModel.getProperty("taxrate"))) {
                        BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
                        // 同步更新可抵扣额
                        OffsetUtils.updateDeductibleTax(getView(), rowIndex, parentRowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0, propName);
                    }
                    // 可抵扣金额变化影响表体发票抵减金额、费用抵减金额
                    InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(getView(), rowIndex, parentRowIndex);
                }
                break;
            // This case falls through, so a change to the tax rate or to the airport construction
            // fee runs the same tax recalculation with the flag set to true.
            case "taxrate":// 税率、税额、核准含税金额 一同变化
            case "airportconstructionfee":
                if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)
                        || ErEntityTypeUtils.isDailyReimburseBillShare(entityId) || ErEntityTypeUtils.isPublicReimburseBillShare(entityId)
                        || ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isWithholdingBill(entityId)
                        || ErEntityTypeUtils.isCostEstimateBill(entityId)){
                    // 调用税率变化时，重新计算税额、核准含税金额、更新可抵扣金额
                    AmountChangeUtil.updateTaxAmount(getView(), rowIndex, parentRowIndex, true);
                }
                break;
            case "std_project":
                // 开启查询预算时自动带出预算控制金额
                if (BudgetCommonUtil.getIsQueryBudgetFlag(getPageCache())) {
                    BudgetCommonUtil.buildBudgetAmountField(getView(),rowIndex);
                }
                break;
            // The approved tax feeds the unit price calculation. For daily or public reimbursement
            // it also feeds the in and out amount recalculation, which updates the approved amount
            // on the row.
            case "approvetax":
                AmountChangeUtil.updatePrice(dataModel, getView(), "expenseentryentity", "expeapproveamount", rowIndex, parentRowIndex, "entrycurrency", ChangeField.APPROVE_TAX);
                // 日常、对公报销修改页面的核准含税金额、核准税额需要影响重新计算表格费用核准金额
                if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)){
                    AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentRowIndex, ChangeField.APPROVE_TAX);
                }
                break;
            case "deductibletax":
                // The deductible tax is checked against the row's tax amount, which must satisfy 0
                // ≤ deductible ≤ tax. Example: tax 13 and an entry of 15 fails, so the old value
                // is restored and the price and offset recalculations are skipped.
                if (!ErEntityTypeUtils.isWithholdingBill(entityId)){
                    BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount", rowIndex, parentRowIndex);
                    BigDecimal deductibleTax = (BigDecimal)propValue;
                    // 校验可抵扣金额 0 <= 可抵扣金额 <= 税额
                    if (!OffsetUtils.checkDeductibletax(taxAmount, deductibleTax)){
                        dataModel.setValue("deductibletax",oldPropValue,rowIndex,parentRowIndex);
                        return;
                    }
                    AmountChangeUtil.updatePrice(dataModel, getView(), "expenseentryentity", "expeapproveamount", rowIndex, parentRowIndex, "entrycurrency", ChangeField.DEDUCTIBLE_TAX);
                    AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentRowIndex, ChangeField.DEDUCTIBLE_TAX);
                    // 可抵扣金额变化影响表体发票抵减金额、费用抵减金额
                    InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(getView(), rowIndex, parentRowIndex);
                }
                break;
            case "std_entrycostcenter":{
                // Only a non-null value that ErCostCenterUtil reports as a leaf cost center is
                // passed on to update the row's dependent fields.
                if(propValue != null && propValue!="" && ErCostCenterUtil.isLeafCostCenter(propValue)) {
                    ErCostCenterUtil.costEntryCenterChangeForMob(this.getView(), propValue,rowIndex);
                }
            }break;	
            default:
                break;
        }
    }

    // 核准金额变化影响的公共方法
    private void approveAmountChanged(BigDecimal approveAmount, String entityId, int rowIndex){
        IDataModel dataModel = getModel();
        AmountUtils.refreshCurrAmount(dataModel, approveAmount, "expeapprovecurramount", "exchangerate", "expquotetype", rowIndex);
        if(ErEntityTypeUtils.isDailyApplyBill(entityId)) {
            modifyExpeBalanceRelAmount(dataModel, rowIndex);
            modifyExpeCanLoanAmount(dataModel, rowIndex);
        }
        if(ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)) {
            modifyExpeBalanceRelAmount(dataModel, rowIndex);
        }
    }

    // 当核准金额字段值发生变化 同步更新可借款额度原币金额、本币金额字段
    private void modifyExpeCanLoanAmount(IDataModel dataModel, int rowIndex) {
        // The copies are made in the model's init mode, between beginInit and endInit, rather than
        // as ordinary edits. The original approved amount goes into "canloanamount" and the local
        // approved amount into "canloancurramount".
        dataModel.beginInit();
        dataModel.setValue("canloanamount",dataModel.getValue("expeapproveamount",rowIndex),rowIndex);
        dataModel.setValue("canloancurramount",dataModel.getValue("expeapprovecurramount",rowIndex),rowIndex);
        dataModel.endInit();
    }

    // 当核准金额字段值发生变化 同步更新额度余额原币金额、本币金额字段
    private void modifyExpeBalanceRelAmount(IDataModel dataModel, int rowIndex) {
        dataModel.beginInit();
        // The local approved amount is copied into "expebalanceamount" and the original approved
        // amount into "orgiexpebalanceamount", again inside init mode.
        dataModel.setValue("expebalanceamount",dataModel.getValue("expeapprovecurramount",rowIndex),rowIndex);
        dataModel.setValue("orgiexpebalanceamount",dataModel.getValue("expeapproveamount",rowIndex),rowIndex);
        dataModel.endInit();
    }

    // 刷新表体币别汇率 - 使用系统参数中的汇率表
    private void refreshExchangeRate(IDataModel dataModel, DynamicObject entryCurrency, String exchangeRateProp, int rowIndex) {
        // Rate 1 and quote type "0" are the fallbacks. They are used when there is no entry
        // currency, no company or no target currency, or when the lookup result lacks either
        // value. The target currency is the form's header currency if set; otherwise it is the
        // base currency for the company and the parent's cost company.
        BigDecimal exchangeRate = BigDecimal.ONE;
        String quoteType = "0";
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        Object costcompany=this.getView().getParentView().getModel().getValue("costcompany");
        Long currencyId = null;
        if(currency!=null){
            currencyId=(Long)((DynamicObject)this.getModel().getValue("currency")).getPkValue();
        }else if(currency==null && company!=null){
            // 获取本位币
            currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costcompany);
        }
        // 查询汇率
        if(entryCurrency != null && currencyId != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = currencyId;
            Map<String,Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(company,costcompany, srcCurrencyId, targetCurrencyId, dataModel);
            quoteType = (String)ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("quoteType"), "0");
            exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
        }
        // The quote type is written only if this form has the field, whereas the rate is written
        // to the named property on every call.
        if(dataModel.getProperty("expquotetype") != null) {
            dataModel.setValue("expquotetype",quoteType,rowIndex);
        }
        dataModel.setValue(exchangeRateProp, exchangeRate, rowIndex);
    }
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		e.setCheckDataChange(false);
	}

	@Override
    public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// This marker sits in the page cache, under a key built from the class name and entity id,
		// only while afterBindData is running. It is removed as the last step of the method.
		String bindDataKey = ErDailyReimburseExpenseAddEdit.class.getSimpleName() + "-" + this.getView().getEntityId();
        this.getPageCache().put(bindDataKey,"bindData");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> mapCustomParam = showParameter.getCustomParams();
        // The query-budget flag arrives as a custom parameter and is stored in the page cache,
        // where propertyChanged and setBudgetShow read it. Budget field visibility is first
        // applied to row 0.
        if (mapCustomParam != null && mapCustomParam.size() > 0 && mapCustomParam.get("isquerybudget") != null) {
            boolean isQueryBudget = (boolean) mapCustomParam.get("isquerybudget");
            BudgetCommonUtil.setIsQueryBudgetFlag(getPageCache(),isQueryBudget);
            setBudgetShow(0);
        }
		 IDataModel model = this.getModel();
		 DynamicObject dataEntity = model.getDataEntity(true);
		 FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		 Object billStatus = formShowParameter.getCustomParam("billstatus");
		 CoreBaseBillServiceHelper.setFromStatus(this);
		 ShowPageUtils.setMobilePageFormStatus(getView());
		 // The parent's cost-organisation display type and the header values (org, company,
		 // applier, status, business date) are copied from the parent. Later defaults and rate
		 // lookups on this form depend on them.
		 String costCompanyshowType = CommonServiceHelper.getBillCostOrgShowType(this.getView().getParentView());
		 model.setValue("expensesassumeshowtypes", costCompanyshowType);
		 
		 if(Objects.nonNull(model.getProperty("costorgusemode"))){
			 model.setValue("costorgusemode",this.getView().getParentView().getModel().getValue("costorgusemode"));
		 }
		 
		 IDataModel parentModel = this.getView().getParentView().getModel();
		 
		 // The cost company comes from the show parameters, not from the parent model, so the
		 // caller must pass it.
		 Object costCompanyId = formShowParameter.getCustomParam("costcompany");
		 model.setValue("costcompany", costCompanyId);
		 
		 model.setValue("org", parentModel.getValue("org"));
		 model.setValue("company", parentModel.getValue("company"));
		 model.setValue("applier", parentModel.getValue("applier"));
		 model.setValue("billstatus", parentModel.getValue("billstatus"));
		 model.setValue("bizdate", parentModel.getValue("bizdate"));
		 // The currency custom parameter becomes the header currency, which refreshExchangeRate
		 // uses as the target currency.
		 Object currency = getCurrency();
		 if(currency != null) {
			 model.setValue("currency",ErCommonUtils.getObjectValue(currency));
		 }
		 // 设置币别是否锁定
		 Object iscurrency = formShowParameter.getCustomParam("iscurrency");
		 if(model.getProperty("iscurrency")!=null){
			 model.setValue("iscurrency", iscurrency);
		 }

		 // The "company" custom parameter is cast to String and parsed with Long.valueOf, so it
		 // must be a numeric string. It decides whether item amounts are editable, per the
		 // company's system parameter.
		 if(mapCustomParam!=null&&mapCustomParam.containsKey("company")&&model.getProperty("itemamountedit")!=null){
		 	boolean itemAmountEdit= SystemParamterUtil.isEnableItemAmountEdit(Long.valueOf((String)mapCustomParam.get("company")));
		 	model.setValue("itemamountedit",itemAmountEdit);
		 }
		 
		 String entityId = this.getView().getEntityId();
		// 预付款单、申请付款单、费用前置申请单不处理汇率相关字段的显示
		if( !ErEntityTypeUtils.isPrePayBill(entityId) && !ErEntityTypeUtils.isApplyPayBill(entityId) && !ErEntityTypeUtils.isReimCtlApplyBill(entityId))
		{
			rulesForExchangeRate(iscurrency);
		}
		 
		 Object isMultiReimburser = formShowParameter.getCustomParam("ismultireimburser");
		 if(isMultiReimburser!=null){
			 model.setValue("ismultireimburser", isMultiReimburser);
		 }
		 
		 // An "index" parameter means the form is editing an existing parent row. That row and the
		 // parent's whole invoice collections are loaded in init mode, the expense card is
		 // refreshed, and the new row is then tied back to the parent row.
		 Object index = formShowParameter.getCustomParam("index");
		 if(index!=null){
			 DynamicObjectCollection invoiceEntry;
			 DynamicObjectCollection expenseColl = parentModel.getEntryEntity("expenseentryentity");
			 model.beginInit();
			 // The value stays -1 when the parent has no expense rows. In that case updateView
			 // receives -1 and the id and expense-item steps below are skipped.
			 int newRowIndex = -1;
			 if(!CollectionUtils.isEmpty(expenseColl)) {
                 // Index is cast to Integer here and parsed from its string form further down;
                 // both uses require an integer parameter.
                 newRowIndex = MobileEntryUtil.addEntryToModel(this.getModel(), "expenseentryentity", expenseColl.get((Integer)index), true);
				 
			 }
			 if (parentModel.getProperty("invoiceentry") != null && this.getModel().getProperty("invoiceentry") != null) {
				 invoiceEntry = parentModel.getEntryEntity("invoiceentry");
				 MobileEntryUtil.addCollectionToModel(this.getModel(), "invoiceentry", invoiceEntry);
			 }
			 if (parentModel.getProperty("invoiceitementry") != null && this.getModel().getProperty("invoiceitementry") != null) {
				 invoiceEntry = parentModel.getEntryEntity("invoiceitementry");
				 MobileEntryUtil.addCollectionToModel(this.getModel(), "invoiceitementry", invoiceEntry);
			 }
			 if (parentModel.getProperty("invoiceandexpense") != null && this.getModel().getProperty("invoiceandexpense") != null) {
				 invoiceEntry = parentModel.getEntryEntity("invoiceandexpense");
				 MobileEntryUtil.addCollectionToModel(this.getModel(), "invoiceandexpense", invoiceEntry);
			 }
			 model.endInit();
			 this.getView().updateView("expenseentryentity", newRowIndex);
			 if (newRowIndex > -1) {
				 DynamicObject expenseItemEntryDO = dataEntity.getDynamicObjectCollection("expenseentryentity").get(newRowIndex);
				 DynamicObject expenseItemEntryParentDO =  expenseColl.get(Integer.parseInt(index.toString()));
				 // The copied row takes the parent row's primary key as its id, so the row carries
				 // the same id as the one it came from.
				 expenseItemEntryDO.set("id",expenseItemEntryParentDO.getPkValue());
				 // The expense item is set after endInit, as a normal model write, using the pk of
				 // the parent row's item.
				 model.setValue("expenseitem",ErCommonUtils.getPk(parentModel.getValue("expenseitem", Integer.parseInt(index.toString()))),newRowIndex);
			 }
		 }
		 
		 //预付单支持关联付款合同
		 if (ErEntityTypeUtils.isPrePayBill(entityId))
		{
			 // Only prepay bills carry the parent's contract-relation value into this form.
			 model.setValue("relationcontract", parentModel.getValue("relationcontract"));
		 }
		 
		//给表体默认币别、费用承担部门、成本中心、费用承担公司赋值
		int entryRowCount =this.getModel().getEntryRowCount("expenseentryentity");
		// Each expense row gets the header currency and the parent's cost department, cost center
		// and cost company. This applies only when "entryedit" is absent, so an edited existing
		// row keeps its own values. A null parent value writes null to the row.
		if(entryRowCount>0) {
			IDataModel pModel = this.getView().getParentView().getModel();
			DynamicObject costDept = (DynamicObject)pModel.getValue("costdept");
			DynamicObject costCompany = (DynamicObject)pModel.getValue("costcompany");
			DynamicObject costCenter = (DynamicObject)pModel.getValue("std_costcenter");
			for(int i = 0;i<entryRowCount;i++) {
				FormShowParameter param = this.getView().getFormShowParameter();
				if(param.getCustomParam("entryedit")==null) {
						model.setValue("entrycurrency", ErCommonUtils.getObjectValue(currency), i);
						model.setValue("entrycostdept", costDept==null?null:costDept.getPkValue(), i);
						model.setValue("std_entrycostcenter", costCenter==null?null:costCenter.getPkValue(), i);
						model.setValue("entrycostcompany", costCompany==null?null:costCompany.getPkValue(), i);
				}
			}
		}

		 Object sourcebillid = formShowParameter.getCustomParam("sourcebillid");
		 // Applies only when the parent form is a daily loan bill and a source bill id was passed.
		 // The "buttonap" button is hidden, currency and rate on row 0 are locked, and outside
		 // EDIT or ADDNEW status saving and editing are disabled. This branch requires a non-null
		 // "billstatus" parameter.
		 if(ErEntityTypeUtils.isDailyLoanBill(formShowParameter.getParentFormId()) && sourcebillid!=null) {
			 //隐藏还款按钮
			 this.getView().setVisible(false, "buttonap");
			 //币别和汇率字段不可录入
			 this.getView().setEnable(Boolean.FALSE, 0, "entrycurrency","exchangerate");
			 //审批过程中都不可编辑
			 if( !"EDIT".equalsIgnoreCase(billStatus.toString())  && !"ADDNEW".equalsIgnoreCase(billStatus.toString()) ) {
				 this.getView().setVisible(false, "mtoolbarap", "btn_save");
				 this.getView().setEnable(Boolean.valueOf(false), 0, new String[]{"expenseitem", "expenseamount", "remark"});
			 }
		 }
		 
		 // The project type is copied only when the parent form is a daily apply or daily
		 // reimbursement bill.
		 if(ErEntityTypeUtils.isDailyApplyBill(formShowParameter.getParentFormId()) || ErEntityTypeUtils.isDailyReimburseBill(formShowParameter.getParentFormId()))
		 {
			 Object projecttype = parentModel.getValue("projecttype");
			 this.getModel().setValue("projecttype",projecttype);
		 }
		 
		 // The mobile form status is applied a second time, now that all values above have been
		 // set.
		 ShowPageUtils.setMobilePageFormStatus(getView());
		 
		 //历史数据可能会没有custom参数
		 if (mapCustomParam != null) {
            ErMobWorkFlowOtherViewEditUtils.setWorkFlowEditView(this.getView(),mapCustomParam,model,ErMobWorkFlowOtherViewEditUtils.PAGE_EXPENSE_ENTRY);
         }
		 this.getPageCache().remove(bindDataKey);
		
	}
	
	/**
	 * Hides the three currency-related controls by sending the metadata key "vi" set to false.
	 * When "iscurrency" is true nothing is sent, and the controls keep their configured
	 * visibility.
	 */
	private void rulesForExchangeRate(Object iscurrency) {
		// 非外币时隐藏汇率、本币金额和表体币别
        Map<String, Object> map = new HashMap<String, Object>();
		if (iscurrency == null || Boolean.FALSE.equals(iscurrency)) {
			map.put("vi", false);
			this.getView().updateControlMetadata("exchangerate", map);
			this.getView().updateControlMetadata("currexpenseamount", map);
			this.getView().updateControlMetadata("entrycurrency", map);
		}
	}
	
	@Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch(key) {
        	case "btn_save": {
        		// Every expense row must pass the required check on entry currency. The first
        		// failure returns before anything is copied to the parent. Rows still lacking a
        		// currency are filled from row 0's currency.
        		DynamicObject dataEntity = this.getModel().getDataEntity(true);
        		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");
        		DynamicObject currecncy = (DynamicObject) this.getModel().getValue("entrycurrency", 0);
        		String requireds = "entrycurrency";
				for (DynamicObject expenseEntry : entryEntity) {					
        			if(!CommonServiceHelper.requireValidate(expenseEntry, requireds.split(","), this)) {
						return;
					}
					if(expenseEntry.getDynamicObject("entrycurrency") == null) {
            			expenseEntry.set("entrycurrency", currecncy==null ? null : currecncy.getPkValue());
            		}
        		}
        		IFormView parentView = this.getView().getParentView();
        		DynamicObject parentDataEntity = parentView.getModel().getDataEntity(true);
        		
        		DynamicObjectCollection parentExpenseEntry = parentDataEntity.getDynamicObjectCollection("expenseentryentity");
        		
        		FormShowParameter param = this.getView().getFormShowParameter();
        		
        		// Each invoice collection is copied only when it exists on both sides and this
        		// form holds at least one row for it. copyDifColl2TargetColl is given the parent
        		// collection's current size.
        		List<String> entryList = Lists.newArrayList("invoiceitementry","invoiceentry","invoiceandexpense");
        		// 控制同步发票信息分录
        		for (String entryName : entryList) {
        			// The entry is skipped when either side lacks it.
        			if (this.getModel().getProperty(entryName) == null || !parentDataEntity.containsProperty(entryName)) {
				        continue;
			        }
					DynamicObjectCollection invoiceEntity = dataEntity.getDynamicObjectCollection(entryName);
	        		if(invoiceEntity !=null && invoiceEntity.size() > 0) {
	        			DynamicObjectCollection pInvoiceEntity = parentDataEntity.getDynamicObjectCollection(entryName);
	        			EntryCopyUtil.copyDifColl2TargetColl(pInvoiceEntity, invoiceEntity, pInvoiceEntity.size());
	        		}
				}
        		
        		// The order entry follows the same rule: it is copied only when both sides have
        		// the collection and this form's copy is non-empty.
        		if (this.getModel().getProperty("orderentry") != null && parentDataEntity.containsProperty("orderentry")) {
	        		DynamicObjectCollection orderEntity = dataEntity.getDynamicObjectCollection("orderentry");
	        		if(orderEntity !=null && orderEntity.size() > 0) {
	        			DynamicObjectCollection porderEntity = parentDataEntity.getDynamicObjectCollection("orderentry");
	        			EntryCopyUtil.copyColl2TargetColl(porderEntity, orderEntity);
	        		}
	        	}
	        	
	        	// The month-settlement amount is a header value, copied directly when both
	        	// entities define it.
	        	if (parentDataEntity.containsProperty("monthsettleamount") && dataEntity.containsProperty("monthsettleamount")) {
	        		parentDataEntity.set("monthsettleamount", dataEntity.getBigDecimal("monthsettleamount"));
	        	}
	        	// With "entryedit", the parent row at "index" is updated in place. If the parent
	        	// rows have an offset field, a ChangeData is built for that row only so that its
	        	// row index can drive the invoice offset refresh on the parent view. Without
	        	// "entryedit", the rows are appended to the parent.
	        	if(param.getCustomParam("entryedit")!=null) {
	        		int index = (int) param.getCustomParam("index");
	        		EntryCopyUtil.updateColl2TargetColl(parentExpenseEntry, entryEntity,index);
	        		if(parentExpenseEntry.getDynamicObjectType().getProperty("offset") != null) {
						DynamicObject entryItem = parentExpenseEntry.get(index);
						Boolean offset = entryItem.getBoolean("offset");
						ChangeData changeData = new ChangeData(index,entryItem,!offset,offset);
						ChangeData[] valueSet = new ChangeData[]{changeData};
						InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(parentView,valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex());
					}
    			}else {
    				EntryCopyUtil.copyColl2TargetColl(parentExpenseEntry, entryEntity);
    			}
        		// The parent's seq values are rewritten from 1 upward in list order, so appends
        		// and in-place updates leave a contiguous sequence. Three rows become 1, 2 and 3.
        		for (int i = 0; i < parentExpenseEntry.size(); i++) {
					parentExpenseEntry.get(i).set("seq", i+1);
				}
        		// An empty or null parent description is filled in by the auto-description helper
        		// before the parent view is refreshed.
        		Object description = parentView.getModel().getValue("description");
        		if(description == null || ((String)description).isEmpty()) {
        			ErTripReimAutoWriteDescription.setDiscription(parentView);
        		}
        		// The parent view is refreshed and the form action sent to it before this form
        		// closes, so the parent shows the copied rows.
        		parentView.updateView();
        		this.getView().sendFormAction(parentView);
				this.getView().close();
        		break;
        	}case "buttonap":{
        		// The budget fields are shown or hidden for the card entry's current row.
        		int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
				setBudgetShow(entryCurrentRowIndex);
			}break;
        }
    }

	/**
	 * Chooses which budget field is visible on the given card row. It requires a CardEntry named
	 * "expenseentryentity", a query flag in the page cache and a parent view. The company's
	 * "budgeMsgControl" value "0" shows the amount, "1" shows the message, and an empty value
	 * hides both. Any other non-empty value leaves both fields as they were; every other path
	 * hides both.
	 */
	private void setBudgetShow(int rowIndex) {
		// 开启查询预算时按预算消息控制参数显示预算金额或预算信息
		CardEntry cardEntry = this.getControl("expenseentryentity");
		if (cardEntry != null) {
			if (BudgetCommonUtil.getIsQueryBudgetFlag(getPageCache())||BudgetCommonUtil.getIsQueryEASBudgetFlag(getPageCache())) {
				IFormView parentView = this.getView().getParentView();
				if (parentView!=null) {
					String budgeMsgValue = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(parentView
							.getModel().getValue("company")), "budgeMsgControl");
					if (StringUtils.isNotEmpty(budgeMsgValue)) {
						if ("0".equals(budgeMsgValue)) {
							cardEntry.setChildVisible(true, rowIndex, "budgetamount");
							cardEntry.setChildVisible(false, rowIndex, "budgetmsg");
						}else if("1".equals(budgeMsgValue)) {
							cardEntry.setChildVisible(false, rowIndex, "budgetamount");
							cardEntry.setChildVisible(true, rowIndex, "budgetmsg");
						}
					}else {
						cardEntry.setChildVisible(false, rowIndex, "budgetamount");
						cardEntry.setChildVisible(false, rowIndex, "budgetmsg");
					}
				} else {
					cardEntry.setChildVisible(false, rowIndex, "budgetamount");
					cardEntry.setChildVisible(false, rowIndex, "budgetmsg");
				}
			} else {
				cardEntry.setChildVisible(false, rowIndex, "budgetamount");
				cardEntry.setChildVisible(false, rowIndex, "budgetmsg");
			}
		}
	}
    
    /**
     * Prepares a new record according to the bill type. Daily and public reimbursement get at
     * least one expense row. Daily reimbursement also sets row 0's special-invoice flag to 0 and
     * copies "automapinvoice" when both forms have it. Prepay bills copy the currency switch and
     * detail type from the parent.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	String entityId = this.getView().getEntityId();
    	IFormView parentView = this.getView().getParentView();

		IDataModel model = this.getModel();
    	if (ErEntityTypeUtils.isDailyReimburseBill(entityId)){
			int entryRowCount = model.getEntryRowCount("expenseentryentity");
			if (entryRowCount == 0) {
				model.createNewEntryRow("expenseentryentity");
			}
    	    // 是否特殊发票，默认值=否
			model.setValue("is_special_invoice", 0, 0);
			if (Objects.nonNull(model.getProperty("automapinvoice")) && parentView != null && Objects.nonNull(parentView.getModel().getProperty("automapinvoice"))){
				model.setValue("automapinvoice", parentView.getModel().getValue("automapinvoice"));
			}
		} else if (ErEntityTypeUtils.isPrePayBill(entityId) && parentView != null){
			Boolean bo = (Boolean)parentView.getModel().getValue("iscurrency");
			model.setValue("iscurrency", bo);
			model.setValue("detailtype", parentView.getModel().getValue("detailtype"));
		}else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)){
			// 对公报销单分录中配置默认值
			int entryRowCount = this.getModel().getEntryRowCount("expenseentryentity");
			if (entryRowCount == 0) {
				this.getModel().createNewEntryRow("expenseentryentity");
			}
		}
    }
    
	/**
	 * Returns the raw "currency" custom parameter, which may be null. Callers turn it into a model
	 * value with ErCommonUtils.getObjectValue.
	 */
	private Object getCurrency() {
		FormShowParameter formShowParameter=this.getView().getFormShowParameter();
		return formShowParameter.getCustomParam("currency");
	}
	
	@Override
    public void afterAddRow(AfterAddRowEventArgs e){
    	super.afterAddRow(e);
    	String entryName = e.getEntryProp().getName();
    	IDataModel model = this.getModel();
    	if("expenseentryentity".equals(entryName)) {
    		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
    		if(rowDataEntities.length > 0) {
    			//界面携带币别
    			Object currency = getCurrency();
    			IFormView pView = this.getView().getParentView();
    			IDataModel pModel = pView.getModel();
    			DynamicObject costDept = (DynamicObject)pModel.getValue("costdept");
    			DynamicObject costCompany = (DynamicObject)pModel.getValue("costcompany");
    			String contractcode = "";
    			String contractname = "";
    			if (ErEntityTypeUtils.isPrePayBill(pView.getEntityId()) ||
    					ErEntityTypeUtils.isPublicReimburseBill(pView.getEntityId())){
    				String relationcontract = (String)pModel.getValue("relationcontract");
    				boolean ispush = Boolean.FALSE;					
    				if (ErEntityTypeUtils.isPrePayBill(pView.getEntityId())){
    					ispush = (Boolean)pModel.getValue("ispush");
    					// For prepay, contract data is taken only when the parent's
    					// relationcontract equals "1", ispush is false and contractentry has at
    					// least one row; row 0's code and name are used.
    					if("1".equals(relationcontract) && !ispush && pModel.getEntryEntity("contractentry").size()>0) {
    						contractcode = (String)pModel.getValue("contractcode",0);
    						contractname = (String)pModel.getValue("contractname",0);
    					}
    				}else{
    					// For public reimbursement, ispush becomes true only when the parent value
    					// equals the string "true". Contract data is then taken from row 0 when
    					// relationcontract is "1", contractentry is non-empty, and the contract is
    					// either not a framework contract or a framework contract that has not
    					// been pushed.
    					if("true".equals(pModel.getValue("ispush"))) {
    						ispush = Boolean.TRUE;
    					}
    					Boolean frameworkcontract = (Boolean)pModel.getValue("frameworkcontract");
    					if("1".equals(relationcontract) && pModel.getEntryEntity("contractentry").size()>0 &&
    							(Boolean.FALSE.equals(frameworkcontract) || (Boolean.TRUE.equals(frameworkcontract) && Boolean.FALSE.equals(ispush)) )) {
    						//非框架合同，或未下推的框架合同
    						contractcode = (String)pModel.getValue("contractcode",0);
    						contractname = (String)pModel.getValue("contractname",0);
    					}
    				}					
    			}
    			for (RowDataEntity rowDataEntity : rowDataEntities) {
    				int rowIndex = rowDataEntity.getRowIndex();
    				model.setValue("entrycurrency", ErCommonUtils.getObjectValue(currency), rowIndex);
    				model.setValue("entrycostdept", costDept==null?null:costDept.getPkValue(), rowIndex);
    				model.setValue("entrycostcompany", costCompany==null?null:costCompany.getPkValue(), rowIndex);
    				ErCostCenterUtil.initEntryCostCenter(getModel(), "expenseentryentity", rowIndex, -1);
    				if (ErEntityTypeUtils.isPrePayBill(pView.getEntityId()) || 
    						ErEntityTypeUtils.isPublicReimburseBill(pView.getEntityId())) {
    					model.setValue("entrycontractno", contractcode,rowIndex);
    					model.setValue("entrycontractname", contractname,rowIndex);
    				}
    			}
    		}
    	}
    }
    
    /**
     * Finds the serial numbers of merged invoices in two steps. First it takes the serialno of
     * each parent invoice row whose number is in invoiceNos and whose code is in invoiceCodes; the
     * two sets are tested separately, not as pairs. It then returns serialno_merge from each
     * invoicemerge row whose keyserialno is among those. Example: header row number A, code C,
     * serial S1, plus merge rows for S1 with M1 and M2, gives {M1, M2}.
     */
    protected Set<String> getSerialNosByInvoiceNoAndCode(Set<String> invoiceNos, Set<String> invoiceCodes) {
		Set<String> serialNos = Sets.newHashSet();
		if (invoiceNos.isEmpty() || invoiceCodes.isEmpty()) {
			logger.info("发票号码或发票代码为空, 不需要查询发票序列号.");
			return serialNos;
		}
		DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);		
		DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");		
		DynamicObjectCollection invoiceMergeEntryDOs = new DynamicObjectCollection();
		// The merge collection is read only if the parent entity type defines "invoicemerge";
		// otherwise it stays empty and the lookup returns an empty set at the next check.
		boolean hasInvoiceMergeEntry = dataEntity.getDataEntityType().getProperties().containsKey("invoicemerge");
		if (hasInvoiceMergeEntry) {
			invoiceMergeEntryDOs = dataEntity.getDynamicObjectCollection("invoicemerge");      				
		}
		
		if (invoiceHeadEntryDOs.isEmpty() || invoiceMergeEntryDOs.isEmpty()) {
			logger.info("发票信息分录或发票合并信息分录为空, 不需要查询发票序列号.");
			return serialNos;
		}
		// 根据发票号码、发票代码查重，获取命中的发票分录中的序列号（表头序列号）集合keySerialNos
		Set<String> keySerialNos = invoiceHeadEntryDOs.stream().filter(invoiceHead -> invoiceNos.contains(invoiceHead.getString("invoiceno")) && invoiceCodes.contains(invoiceHead.getString("invoicecode")))
				.map(invoiceHead -> invoiceHead.getString("serialno")).collect(Collectors.toSet());
		if (keySerialNos.isEmpty()) {
			logger.info("根据发票号码,发票代码未查询到对应发票.发票号码:" + invoiceNos + ",发票代码:" + invoiceCodes);
			return serialNos;
		}
		
		// 在发票合并信息分录中找出表头序列号在keySerialNos中的行，收集其中被合并发票的序列号
		serialNos = invoiceMergeEntryDOs.stream().filter(invoiceMerge -> keySerialNos.contains(invoiceMerge.getString("keyserialno"))).map(invoiceMerge -> invoiceMerge.getString("serialno_merge")).collect(Collectors.toSet());
        return serialNos;
	}
    
    /**
     * Sets the row's deductible tax to the full tax amount when "offset" is true and to zero
     * otherwise. It does nothing if the form has no offset field.
     */
    private void refreshDeductibletax(IDataModel dataModel, BigDecimal taxAmount, int rowIndex) {
				// 可抵扣额预置字段可能被删除
				if(dataModel.getProperty("offset") == null) {
					return;
				}
				if ((boolean)dataModel.getValue("offset",rowIndex)) {
					dataModel.setValue("deductibletax", taxAmount, rowIndex);
				}else {
					dataModel.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
				}
	}
    
    /**
     * Recomputes the public reimbursement write-back amounts from the approved amounts. The parent
     * row is given by the "index" parameter, falling back to the same row index. With ORGI_WO, the
     * original approved amount is kept and the local amount is derived: quote type "0" multiplies
     * by the rate, otherwise it divides. Example: 100 at rate 7.1 with precision 2 gives 710.00,
     * or 14.08 when dividing.
     */
    private void recountWriteBackAmount(IDataModel model,IDataModel parentModel,int index) {
    	IFormView view = this.getView();
    	int parentIndex = index;
        if( view != null && view.getFormShowParameter() != null && view.getFormShowParameter().getCustomParam("index")!=null) {
        	parentIndex = (Integer)view.getFormShowParameter().getCustomParam("index");
        }
    	String writeOffType = (String)parentModel.getValue("writeofftype");
    	BigDecimal wbExchangRate = (BigDecimal)parentModel.getValue("wbexchangrate", parentIndex);
    	// A missing wbquotetype property counts as quote type "0"; the rate comes from the parent
    	// model's row at parentIndex.
    	String quoteType = parentModel.getProperty("wbquotetype")==null?"0":(String) parentModel.getValue("wbquotetype", parentIndex);
		if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType))
		{
			BigDecimal amount = (BigDecimal)model.getValue("expeapproveamount",index);
			BigDecimal curAmount = BigDecimal.ZERO;		
			// A null or zero write-back rate leaves the local amount at zero instead of dividing
			// by zero.
			if(wbExchangRate!=null && wbExchangRate.compareTo(BigDecimal.ZERO)!=0) {
				if(StringUtils.equals("0",quoteType)) {
					curAmount = amount.multiply(wbExchangRate).setScale(AmountUtils.getCurrencyPrecision(model,"wbcurrency"), RoundingMode.HALF_UP);
				}else {
					curAmount= amount.divide(wbExchangRate, AmountUtils.getCurrencyPrecision(model,"wbcurrency"), RoundingMode.HALF_UP);
				}
			}

			logger.info("---amount---"+amount +"---curAmount---"+curAmount);
			model.setValue("wbamount", amount,index);
			model.setValue("wbcuramount", curAmount,index);
		
		}
		else
		{
			// In the other write-off types the local approved amount is kept and the original is
			// derived the inverse way: quote type "0" divides, otherwise it multiplies. Example:
			// 710 at rate 7.1 gives 100.00. With no usable rate the original write-back amount is
			// set to zero.
			BigDecimal curAmount = (BigDecimal)model.getValue("expeapprovecurramount",index);
			model.setValue("wbcuramount", curAmount,index);
			BigDecimal amount;
			//若汇率不等于0，否则为0
			if(wbExchangRate!=null && wbExchangRate.compareTo(BigDecimal.ZERO)!=0){
				if(StringUtils.equals("0",quoteType)) {
					amount = curAmount.divide(wbExchangRate, AmountUtils.getCurrencyPrecision(model,"wbcurrency"), RoundingMode.HALF_UP);
				}else {
					amount= curAmount.multiply(wbExchangRate).setScale(AmountUtils.getCurrencyPrecision(model,"wbcurrency"), RoundingMode.HALF_UP);
				}
				model.setValue("wbamount", amount,index);
				logger.info("---WBAMOUNT---"+amount);
			}else{
				model.setValue("wbamount", BigDecimal.ZERO,index);
			}

			logger.info("---curAmount---"+curAmount);
		} 	
    	
    }
    
    /**
     * Copies the row's tax amount into the approved tax when the form has that field, so both
     * start out equal.
     */
    private void setDefaultApproveTax(int rowIndex) {
		if (getModel().getProperty("approvetax") != null) {
			BigDecimal taxAmount = (BigDecimal) getModel().getValue("taxamount",rowIndex);
			getModel().setValue("approvetax", taxAmount,rowIndex);
		}
	}

	/**
	 * 校验核准金额是否小于等于费用金额，否则设置核准金额=费用金额。
	 * @param rowIndex
	 *            核准金额所在行
	 */
	private boolean validateExpeCurrAmount(int rowIndex){
		IDataModel dataModel = this.getModel();
		BigDecimal expeApproveAmount = (BigDecimal) dataModel.getValue("expeapproveamount",rowIndex);
		BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount",rowIndex);
		Boolean expisredoffset = false;
		if(ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())||ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())) {
			expisredoffset = (Boolean)dataModel.getValue("expisredoffset",rowIndex);
		}	
		//红字冲销时核准金额可为负数
		if(expisredoffset && expeApproveAmount.compareTo(BigDecimal.ZERO)<0){
			return true;
		}else if (expeApproveAmount.compareTo(expenseAmount)<=0){
			return true;
		}else {
			dataModel.setValue("expeapproveamount", expenseAmount,rowIndex);
			return false;
		}
	}
}

/*
 * Keeps the expense entry rows of a bill in step with its header and with one another. When a new
 * bill is created, afterCreateNewData fills the header from a value map if no currency is set. It
 * then marks entry cost fields required according to the cost-org mode and copies the header
 * currency and cost assignment into each existing row. Field edits reach propertyChanged, which
 * dispatches on the field name to exchange-rate, amount, tax, deduction and invoice-currency
 * helpers; many of these write other fields with setValue, which feeds those fields back through
 * the same dispatcher, while writes inside beginInit/endInit do not. beforeDoOperation stores an
 * "isentrycopy" flag in the page cache for row copies, and afterAddRow reads and removes it to
 * choose between re-deriving a copied row and defaulting a new row from the header.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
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
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ExpenseEntryPlugin extends AbstractFormPlugin{

    private static Log logger = LogFactory.getLog(ExpenseEntryPlugin.class);
		/**
		 * The header is initialised only when the currency is empty. The value map comes from the
		 * form's custom parameters when "package_import_pc" is non-empty, and otherwise from the
		 * current user id. The map goes through extService and then initObjByMap loads it into the
		 * model. The header cost center is initialised only after that.
		 */
		@Override
		    public void afterCreateNewData(EventObject e) {
		        
		        super.afterCreateNewData(e);
		        
				IDataModel model = getModel();
		        int entryRowCount = model.getEntryRowCount("expenseentryentity");
				
		        DynamicObject currency = (DynamicObject) model.getValue("currency");
		        
		        if(currency==null) {
		        	
		        	Map<String, Object> billMap;
                    if (StringUtils.isNotEmpty((CharSequence) getView().getFormShowParameter().getCustomParam("package_import_pc"))) {
                        billMap = InvoicePackageUtil.createNewData(getView().getFormShowParameter().getCustomParams());
                    } else {
                        billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(RequestContext.get().getUserId()));
                    }
		        	
		        	CoreBaseBillServiceHelper.extService(getView(), billMap);
		            CoreBaseBillServiceHelper.initObjByMap(model, billMap);
		            
		            ErCostCenterUtil.initHeadCostCenter(getView(), false);
		            
		            // Re-read so that the row loop below writes the currency the initialisation
		            // just set, not the null read earlier.
		            currency = (DynamicObject) model.getValue("currency");
		        }
		        
		        DynamicObject company = (DynamicObject) getModel().getValue("company");
		        // The cost-org mode decides which entry fields are required. Any mode other than
		        // "2" makes the entry cost company and department required. Any mode other than
		        // "0" makes the entry cost center required. Without a company the mode of organisation 0 applies.
		        String mode = ErCommonUtils.getCostOrgUseMode(company == null ? 0L : (Long) company.getPkValue());
		        if (!"2".equals(mode)) {
		          ((BasedataEdit)getControl("entrycostcompany")).setMustInput(true);
		          ((BasedataEdit)getControl("entrycostdept")).setMustInput(true);
		         }
		        
		        if (!"0".equals(mode)) {
		          	String entryCenterProp = "std_entrycostcenter";
		          	// The cost-center field is chosen here by whether the control exists on the
		          	// view, while the row loop below makes the same choice by whether the property
		          	// exists in the model.
		          	if (getControl("std_entrycostcenter") == null) {
		        		entryCenterProp = "entrycostcenter";
		        	}
		          	((BasedataEdit)getControl(entryCenterProp)).setMustInput(true);
		        }
		        
				// Read after any header initialisation above, so each row gets the initialised
				// header values.
				DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
				DynamicObject costDept = (DynamicObject) model.getValue("costdept");
				DynamicObject costCenter = (DynamicObject) model.getValue("std_costcenter");
		        // Each existing entry row receives the header currency, cost company, department
		        // and cost center by primary key, and a null header value clears the row field.
		        // Only one cost-center field is written: std_entrycostcenter if the model defines
		        // it, otherwise entrycostcenter, otherwise none.
		        for(int i=0;i<entryRowCount;++i) {
		        	model.setValue("entrycurrency", currency==null?null:currency.getPkValue(), i);
		        	//默认费用承担公司、部门、成本中心为页面对应字段的值
		        	model.setValue("entrycostcompany", costCompany==null?null:costCompany.getPkValue(), i);
		        	model.setValue("entrycostdept", costDept==null?null:costDept.getPkValue(), i);
		        	if(model.getProperty("std_entrycostcenter") != null) {
		        		model.setValue("std_entrycostcenter", costCenter==null?null:costCenter.getPkValue(), i);
		        	}else if(model.getProperty("entrycostcenter") != null){
		        		model.setValue("entrycostcenter", costCenter==null?null:costCenter.getPkValue(), i);
		        	}
		        }
		    }
		
		/**
		 * Only the first element of the change set is read, so the row index, parent row index and
		 * old and new values all come from it. Field names not listed in the switch reach the
		 * default branch and do nothing here.
		 */
		@Override
		    public void propertyChanged(PropertyChangedArgs e) {
		        super.propertyChanged(e);

                // 属性变化
                String propName = e.getProperty().getName();
                // 属性变化后改变值
                ChangeData[] valueSet = e.getChangeSet();
                ChangeData changeData = valueSet[0];
                Object propNewValue = changeData.getNewValue();
                Object propOldValue = changeData.getOldValue();
                // 行索引
                int rowIndex = changeData.getRowIndex();
                // 父行索引
                int parentRowIndex = changeData.getParentRowIndex();
                // 获取模型
                IDataModel dataModel = getModel();
                // 获取视图
                IFormView view = getView();

                // The view's entity id feeds the ErEntityTypeUtils checks below, which decide per
                // case whether the tax helpers run for this bill type.
                String entityId = getView().getEntityId();
                switch (propName) {
                    // 货币改变时刷新汇率
                    case "entrycurrency":
                        // 如果发生变化的地方数据源为空 则不做任何操作，并且将值设置为之前的数据
                        if (propNewValue == null) {
                            // Clearing the entry currency is undone by writing the old value back.
                            // The rate and quote type are then refreshed from that restored
                            // currency, so they still match the row.
                            dataModel.setValue("entrycurrency", propOldValue, rowIndex);
                            refreshExchangeRate(dataModel, (DynamicObject) propOldValue, "exchangerate", "expquotetype", rowIndex);
                        } else {
                            refreshExchangeRate(dataModel, (DynamicObject) propNewValue, "exchangerate", "expquotetype", rowIndex);
                        }
                        break;
                        // 税额变化
                    case "taxamount":
                        // 更新进出项信息
                        if (dataModel.getProperty("taxrate") != null
                                && (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)
                                || ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isWithholdingBill(entityId) || ErEntityTypeUtils.isCostEstimateBill(entityId))) {
                            // The tax-amount path passes false as the last flag, while the
                            // expenseamount path passes whether the row's rate is non-zero.
                            AmountChangeUtil.updateTaxAmount(getView(), rowIndex, parentRowIndex, false);
                        }
                        //更新确认税额为税额
                        setDefaultApproveTax(rowIndex);
                        // After approvetax has been set to the new tax amount, the deductible tax
                        // and then the in/out amounts are refreshed for the same row and parent
                        // row.
                        OffsetUtils.updateDeductibleTax(getView(), rowIndex, parentRowIndex, false, propName);
                        AmountChangeUtil.updateInOutAmount(getModel(), rowIndex, parentRowIndex, ChangeField.TAX_AMOUNT);
                        break;
                        // 原币金额变化
                    case "expenseamount":
                        // 根据原币金额刷新本位币金额
                        AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propNewValue, "currexpenseamount",
                                "exchangerate", "expquotetype", rowIndex);
                        // 根据原币金额计算出税额
                        if (dataModel.getProperty("taxrate") != null) {
                            // The flag is true for a non-zero rate and false for a zero rate.
                            // Because compareTo ignores scale, a rate of 0.00 also gives false.
                            // The rate check here depends on the taxrate property existing, and
                            // the bill-type list matches the taxamount case.
                            BigDecimal taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
                            if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId) ||
                                    ErEntityTypeUtils.isWithholdingBill(entityId) || ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isCostEstimateBill(entityId)) {
                                AmountChangeUtil.updateTaxAmount(getView(), rowIndex, parentRowIndex, taxRate.compareTo(BigDecimal.ZERO) == 0 ? false : true);
                            }
                        }
                        if ((ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId))
                        ){
                            // On daily and public reimbursement bills the approved amount is reset
                            // to the new expense amount, and that write is then handled by the
                            // expeapproveamount case below (validation, local amount, tax and
                            // price).
                            Object expenseAmountOri = dataModel.getValue("expenseamount", rowIndex);
                            getModel().setValue("expeapproveamount",expenseAmountOri,rowIndex);
                        }
                        break;
                        // 本位币金额变化
                    case "currexpenseamount":
                        //确认原币金额设置为原币金额
                        dataModel.setValue("expeapproveamount",
                                dataModel.getValue("expenseamount", rowIndex), rowIndex);
                        break;
                        // 确认原币金额
                    case "expeapproveamount":
                        // 确认原币金额校验

                        if(!validateExpeCurrAmount(rowIndex)){
                            return;
                        }

                        IPageCache pageCache = getView().getPageCache();
                        String traceId = RequestContext.get().getTraceId();
                        // "isByCode" holds the trace id followed by "modifyByCode" only around the
                        // refresh of the local approved amount, and it is removed straight after
                        // that single call.
                        pageCache.put("isByCode", traceId + "modifyByCode");

                        // 根据确认原币金额刷新确认本位币金额
                        AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propNewValue, "expeapprovecurramount",
                                "exchangerate", "expquotetype", rowIndex);

                        pageCache.remove("isByCode");
                        // 借款类单据确认金额变化后，同步刷新确认剩余本币金额&原币金额
                        if (ErEntityTypeUtils.isDailyLoanBill(dataModel.getDataEntityType().getName())
                                || dataModel.getDataEntityType().getName().equalsIgnoreCase("er_dailyloanbill_ssc")
                                || ErEntityTypeUtils.isPrePayBill(dataModel.getDataEntityType().getName())) {
                            modifyExpeBalanceRelAmount(dataModel, rowIndex);
                        }
			
                        // 更新税额和含税金额
                        IDataEntityProperty taxRateProp = dataModel.getProperty("taxrate");
                        if (taxRateProp != null) {
                            BigDecimal taxRate = (BigDecimal) getModel().getValue("taxrate", rowIndex);
                            // The same zero-rate rule as in the expenseamount case sets the flag
                            // for both the approved-info update and the deductible-tax update.
                            AmountChangeUtil.updateApproveInfo(getModel(), rowIndex, taxRate.compareTo(BigDecimal.ZERO) == 0 ? false : true);
                            OffsetUtils.updateDeductibleTax(getView(), rowIndex, parentRowIndex, taxRate.compareTo(BigDecimal.ZERO) == 0 ? false : true, propName);
                        }
                        //更新单价
                        AmountChangeUtil.updatePrice(dataModel, view, "expenseentryentity", "expeapproveamount",
                                rowIndex, parentRowIndex, "currency", ChangeField.EXPEAPPROVE_AMOUNT);
                        break;
                    case "proxyamt":
                        proxyamtchange(rowIndex,dataModel);
                        break;
                    case "curproxyamt":
                        // The write-off uses the writeOffType kept in the page cache, then the
                        // receive amount and the pay-amount label are refreshed. The header
                        // payamount is then copied into notpayamount in init mode, in the same way
                        // modifyExpeBalanceRelAmount writes its balances.
                        WriteOffMoneyUtils.writeOffMoney(dataModel,getPageCache().get("writeOffType"),view);
                        WriteOffMoneyUtils.refreshReceiveAmount(dataModel,getPageCache().get("writeOffType"),getView());
                        WriteOffMoneyUtils.showPayAmount(dataModel,(Label) getControl("totalencashamountlabel"));
                        BigDecimal totalNotPayAmount=(BigDecimal)dataModel.getValue("payamount");
                        dataModel.beginInit();
                        dataModel.setValue("notpayamount",totalNotPayAmount);
                        dataModel.endInit();
                    	break;
                    case "exchangerate":
                        whenExchangeRateChangeRefreshCurrAmount(valueSet, rowIndex, parentRowIndex, entityId);
                        break;
                    case "expenseitem":
                        // 费用项目，选择费用项目后需要更新 税率&抵扣税额，是否可抵扣
                        DynamicObject newExpenseItem = (DynamicObject) propNewValue;
                        // Clearing the expense item leaves the row's tax rate and offset flag as
                        // they were.
                        if (newExpenseItem == null) {
                            break;
                        }
                        // 更新行信息 税率&抵扣税额
                        if (newExpenseItem.containsProperty("taxrate") && dataModel.getProperty("taxrate") != null) {
                            BigDecimal taxRateFromExpenseItem = newExpenseItem.getBigDecimal("taxrate");
                            InvoiceUtils.updateTaxWhenItemChange(view, dataModel, taxRateFromExpenseItem, rowIndex, parentRowIndex);
                        }
                        // 更新行信息 是否可抵扣
                        if (newExpenseItem.containsProperty("offset") && dataModel.getProperty("offset") != null) {
                            Boolean itemOffset = newExpenseItem.getBoolean("offset");
                            InvoiceUtils.updateOffsetWhenItemChange(view, dataModel, itemOffset, rowIndex, parentRowIndex);
                        }
                        break;
                        // 税率或民航发展基金变化
                    case "taxrate":
                    // Tax rate and airport construction fee changes share this path. Unlike the
                    // taxamount case, the bill-type list here also covers the two reimbursement
                    // share bills, and the flag passed is true.
                    case "airportconstructionfee":
                        if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)
                                || ErEntityTypeUtils.isDailyReimburseBillShare(entityId) || ErEntityTypeUtils.isPublicReimburseBillShare(entityId)
                                || ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isWithholdingBill(entityId)
                                || ErEntityTypeUtils.isCostEstimateBill(entityId)) {
                            // 更新进出项信息
                            AmountChangeUtil.updateTaxAmount(getView(), rowIndex, parentRowIndex, true);
                        }
                        break;
                        // 是否可抵扣
                    case "offset":
                        // 更新抵扣税额
                        IDataEntityProperty taxRateProp1 = dataModel.getProperty("taxrate");
                        // The deductible tax is updated first (only when the form has a tax rate),
                        // and the invoice offset and out amounts are refreshed after it.
                        if (taxRateProp1 != null) {
                            BigDecimal taxRate = (BigDecimal) getModel().getValue("taxrate", rowIndex);
                            OffsetUtils.updateDeductibleTax(getView(), rowIndex, parentRowIndex, taxRate.compareTo(BigDecimal.ZERO) == 0 ? false : true, propName);
                        }
                        InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, rowIndex, parentRowIndex);
                        break;
                        // 抵扣税额
                    case "deductibletax":
                        // 校验抵扣税额
                        BigDecimal taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex, parentRowIndex);
                        // A deductible tax that checkDeductibletax rejects against the row's tax
                        // amount is reverted to the old value. The return then skips the price,
                        // in/out and offset refreshes.
                        if (!OffsetUtils.checkDeductibletax(taxAmount, (BigDecimal) propNewValue)) {
                            dataModel.setValue("deductibletax", propOldValue, rowIndex, parentRowIndex);
                            return;
                        }
                        //更新单价
                        AmountChangeUtil.updatePrice(dataModel, view, "expenseentryentity", "expeapproveamount",
                                rowIndex, parentRowIndex, "entrycurrency", ChangeField.DEDUCTIBLE_TAX);
                        //更新进项销项金额
                        AmountChangeUtil.updateInOutAmount(getModel(), rowIndex, parentRowIndex, ChangeField.DEDUCTIBLE_TAX);
                        // 更新行信息 本次核销金额
                        InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, rowIndex, parentRowIndex);
                        break;
                        // 转出原因
                    case "itemreasonfortransferout":
                        OffsetUtils.updateInvoiceOutReason(rowIndex, parentRowIndex, (String) propNewValue, getView());
                        break;
                    case "itemnodeductionreason":
                        OffsetUtils.updateInvoiceNoDeductionReason(rowIndex, parentRowIndex, (String) propNewValue, getView());
                        break;
                    case "iteminoutamount":
                        // 更新行信息 本次核销金额
                        InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, rowIndex, parentRowIndex);
                        break;
                    case "reimburser":
                        // 报销人被清空时恢复原值
                        if (propNewValue == null && propOldValue != null)
                            getModel().setValue("reimburser", propOldValue, rowIndex);
                        break;
                    case "pubreimburser":
                        // Same restore rule as for reimburser, here for pubreimburser: a cleared
                        // value is put back only when there was a previous one.
                        if (propNewValue == null && propOldValue != null)
                            getModel().setValue("pubreimburser", propOldValue, rowIndex);
                        break;
					case "price":
						AmountChangeUtil.setCurPrice(dataModel, getView(), (BigDecimal) propNewValue, rowIndex, parentRowIndex, "entrycurrency");
						break;
					case "approvetax":
						//更新单价
                        AmountChangeUtil.updatePrice(dataModel, view, "expenseentryentity", "expeapproveamount",
                                rowIndex, parentRowIndex, "entrycurrency", ChangeField.APPROVE_TAX);
                        //更新进项销项金额
                        AmountChangeUtil.updateInOutAmount(getModel(), rowIndex, parentRowIndex, ChangeField.APPROVE_TAX);
						break;
                    case "invoicecurrency":
                        // 锁定发票币别并切换币别
                        if(propNewValue != null) {
                            // Only a non-null invoice currency changes the lock, and its id
                            // becomes the single locked currency. Clearing the field leaves the
                            // existing lock as it is.
                            long pkValue = (Long) ((DynamicObject)propNewValue).getPkValue();
                            InvoiceUtils.lockCurrency(getView(), Collections.singleton(pkValue));
                            InvoiceUtils.changeInvoiceCurrency(view, changeData);
                        }
                        break;
                    default:
                        break;
                }
            }

            /**
             * Re-derives each local-currency amount of the row from its original-currency pair
             * after the rate changes. The order is: trip booking amount (guarded by property
             * checks), expense amount, remaining balance on loan and prepay bills, proxy amount,
             * approved amount (guarded), and unit price (guarded).
             */
            private void whenExchangeRateChangeRefreshCurrAmount(ChangeData[] valueSet, int rowIndex, int parentRowIndex, String entityId) {
                IDataModel dataModel = getModel();

                if (dataModel.getProperty("tripbookamount") != null
                        && dataModel.getProperty("tripbookcuramount") != null) {
                    // 原币申请金额
                    BigDecimal oriorderamt = (BigDecimal) dataModel.getValue("tripbookamount", rowIndex, parentRowIndex);
                    // 根据原币申请金额刷新本位币申请金额
                    AmountUtils.refreshCurrAmount(dataModel, oriorderamt, "tripbookcuramount",
                            "exchangerate", "expquotetype", rowIndex, parentRowIndex);
                    // 本位币申请金额合计
                    BigDecimal monthSettleAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "tripbookcuramount");
                    // The header monthsettleamount is the sum of tripbookcuramount over all
                    // expenseentryentity rows, taken after this row was refreshed so that it
                    // includes the new rate.
                    dataModel.setValue("monthsettleamount", monthSettleAmount);
                }
                // 原币费用金额
                BigDecimal orgReimAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex, parentRowIndex);
                // 根据原币费用金额刷新本位币费用金额
                AmountUtils.refreshCurrAmount(dataModel, orgReimAmount, "currexpenseamount",
                        "exchangerate", "expquotetype", rowIndex, parentRowIndex);
                if (ErEntityTypeUtils.isDailyLoanBill(entityId)
                        || ErEntityTypeUtils.isPrePayBill(entityId)
                        || dataModel.getDataEntityType().getName().equalsIgnoreCase("er_dailyloanbill_ssc")) {
                    // 原币剩余金额
                    BigDecimal orgBalanceAmount = (BigDecimal) dataModel.getValue("orgiexpebalanceamount", rowIndex, parentRowIndex);
                    // 根据原币剩余金额刷新本位币剩余金额
                    AmountUtils.refreshCurrAmount(dataModel, orgBalanceAmount, "expebalanceamount",
                            "exchangerate", "expquotetype", rowIndex, parentRowIndex);
                }

                // 根据原币代理金额刷新本位币代理金额
                proxyamtchange(rowIndex,dataModel);

                // 根据原币确认金额刷新本位币确认金额
                if (dataModel.getProperty("expeapproveamount") != null
                        && dataModel.getProperty("expeapprovecurramount") != null) {
                    // 原币确认金额
                    BigDecimal approveAmount = (BigDecimal) dataModel.getValue("expeapproveamount", rowIndex, parentRowIndex);
                    AmountUtils.refreshCurrAmount(dataModel, approveAmount, "expeapprovecurramount", "exchangerate", "expquotetype",
                            rowIndex, parentRowIndex);
                }
                //根据原币单价刷新本位币单价
				if(dataModel.getProperty("price") != null && dataModel.getProperty("curprice") != null) {
					BigDecimal price = (BigDecimal) dataModel.getValue("price",rowIndex, parentRowIndex);
					AmountUtils.refreshCurrAmount(dataModel, price, "curprice", "exchangerate", "expquotetype",
							rowIndex, parentRowIndex);
				}
            }

            /**
             * Splits the row's tax-inclusive expense amount into tax and net amounts. The
             * percentage rate is scaled to a fraction at four decimals with half-even rounding, so
             * 13.125 becomes 0.1312. The tax is amount × rate / (1 + rate), rounded half-even to
             * the entry currency's amtprecision, and the remainder goes to orientryamount. For
             * example, 106.00 at rate 6 gives 0.0600, tax 6.36 / 1.06 = 6.00 and net 100.00. If
             * the row has no entry currency, nothing is written.
             */
            public void updateProjectAndCostEstimateTax(int rowIndex, int parentIndex) {
				BigDecimal expenseAmount = (BigDecimal) getModel().getValue("expenseamount", rowIndex, parentIndex);
				BigDecimal taxRate = (BigDecimal) getModel().getValue("taxrate", rowIndex, parentIndex);
				taxRate = taxRate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
				DynamicObject entryCurrency = (DynamicObject) getModel().getValue("entrycurrency", rowIndex, parentIndex);
				if(entryCurrency == null) {
					return;
				}
				int precision = entryCurrency.getInt("amtprecision");
				BigDecimal taxAmount = expenseAmount.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_EVEN);
				BigDecimal notTaxAmount = expenseAmount.subtract(taxAmount);
				getModel().setValue("taxamount", taxAmount, rowIndex, parentIndex);
				getModel().setValue("orientryamount", notTaxAmount, rowIndex, parentIndex);

            }
		    // 删除行时候重新锁币别
		     @Override
		     public void afterDeleteRow(AfterDeleteRowEventArgs e) {
                 // After invoice rows are deleted, the currency lock is rebuilt from the rows that
                 // remain. With none left it is cleared; otherwise the set of their
                 // invoice-currency ids is locked. Several invoices in one currency add one id,
                 // and a row without an invoice currency adds 0.
                 String entryName = e.getEntryProp().getName();
                 switch (entryName) {
                     case "invoiceentry":
                         int rowCount = getModel().getEntryRowCount("invoiceentry");
                         if(rowCount == 0) {
                             InvoiceUtils.lockCurrency(getView(), Collections.EMPTY_SET);
                         }else {
                             Set<Long> invoiceCurrencySet = getModel().getEntryEntity("invoiceentry").stream().map(invoiceEntry -> {
                                 DynamicObject invoiceCurrency = invoiceEntry.getDynamicObject("invoicecurrency");
                                 if(invoiceCurrency == null) {
                                     return 0L;
                                 }
                                 return (long)invoiceCurrency.getPkValue();
                             }).collect(Collectors.toSet());
                             InvoiceUtils.lockCurrency(getView(), invoiceCurrencySet);

                         }
                         break;
                     default:
                         break;
                 }
		     }

            /**
             * Removing the whole invoice entry clears the currency lock outright, since there are
             * no rows left to inspect.
             */
            public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
                String name = e.getEntryProp().getName();
                switch (name) {
                    case "invoiceentry":
                        InvoiceUtils.lockCurrency(getView(), Collections.EMPTY_SET);
                        break;
                    default:
                        break;
                }
            }

            /**
             * The local proxy amount is refreshed only when the entity type defines a proxytax
             * property; proxyamt and curproxyamt are not checked themselves. It uses the
             * single-index getValue and refreshCurrAmount calls, without a parent row index.
             */
            protected void proxyamtchange(int rowIndex,IDataModel dataModel) {
                //根据原币代理金额刷新本位币代理金额
                if( dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax")!= null) {
                    BigDecimal oriproxyamt = (BigDecimal)dataModel.getValue("proxyamt",rowIndex);
                    AmountUtils.refreshCurrAmount(dataModel, oriproxyamt,"curproxyamt", "exchangerate", "expquotetype",
                            rowIndex);
                }
            }

            /**
             * 刷新费用承担剩余本币金额与原币金额
             */
            private void modifyExpeBalanceRelAmount(IDataModel dataModel, int rowIndex) {
                // 改变本币金额
                dataModel.beginInit();
                // Both balances are written between beginInit and endInit, and the two cells are
                // then redrawn explicitly with updateView.
                dataModel.setValue("expebalanceamount", dataModel.getValue("expeapprovecurramount", rowIndex), rowIndex);
                // 改变原币金额
                dataModel.setValue("orgiexpebalanceamount", dataModel.getValue("expeapproveamount", rowIndex), rowIndex);
                dataModel.endInit();
                // 动态更新视图本币金额
                getView().updateView("expebalanceamount", rowIndex);
                // 动态更新视图原币金额
                getView().updateView("orgiexpebalanceamount", rowIndex);
            }

			/**
			 * Rejects an approved amount above the row's expense amount: it clamps the value to
			 * the expense amount and returns false. A negative approved amount on a row flagged
			 * expisredoffset is exempt; the flag is read only on public and daily reimbursement
			 * bills and counts as false elsewhere. For example, expense 100 with approved 120 is
			 * set to 100 and returns false, while -20 on a flagged row returns true. Equal values
			 * and negative values on unflagged rows pass, because only the upper bound is checked.
			 */
			private boolean validateExpeCurrAmount(int rowIndex) {
				IDataModel dataModel;
				dataModel = getModel();
				BigDecimal expeApproveAmount = (BigDecimal) dataModel.getValue("expeapproveamount",rowIndex);
				BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount",rowIndex);
				Boolean expisredoffset = Boolean.FALSE;
				if(ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId()) || ErEntityTypeUtils.isDailyReimburseBill(getView().getEntityId())) {
					 expisredoffset = (Boolean) dataModel.getValue("expisredoffset",rowIndex);
				}
				if(expisredoffset && expeApproveAmount.compareTo(BigDecimal.ZERO) < 0){
					//红冲行的负数确认金额不做校验
				}else {
					if (expeApproveAmount.compareTo(expenseAmount) > 0) {
						dataModel.setValue("expeapproveamount", expenseAmount, rowIndex);
						return false;
					}
				}
				return true;
			}

        /**
             * 刷新汇率
             * @param dataModel
             * @param entryCurrency    原币
             * @param exchangeRateProp 汇率属性
             * @param quoteTypeProp    报价类型属性
             * @param rowIndex         当前行号
             */
            private void refreshExchangeRate(IDataModel dataModel, DynamicObject entryCurrency, String exchangeRateProp, String quoteTypeProp, int rowIndex) {
                // The defaults are rate 1 and quote type "0". They are kept when the entry
                // currency, the header currency or the company is missing; the cost company is not
                // part of that check.
                BigDecimal exchangeRate = BigDecimal.ONE;
                String quoteType = "0";
                // 报销币别
                DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
                // 有一个为null 则不需要计算
                DynamicObject company = (DynamicObject) dataModel.getValue("company");
                DynamicObject costCompany = (DynamicObject) dataModel.getValue("costcompany");
                Map<String, Object> exchangeRateAndQuoteType = null;
                if (entryCurrency != null && currency != null && company != null) {
                    Long srcCurrencyId = (Long) entryCurrency.getPkValue();
                    Long targetCurrencyId = (Long) currency.getPkValue();
                    exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costCompany), srcCurrencyId, targetCurrencyId, dataModel);
                    // Once the lookup has run, a missing rate becomes zero rather than one, and a
                    // missing quote type becomes "0". The quote type is written before the rate.
                    exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ZERO);
                    quoteType = ObjectUtils.defaultIfNull((String) exchangeRateAndQuoteType.get("quoteType"), "0");
                }
                // 报价类型非空时回写
                if (StringUtils.isNotEmpty(quoteType)) {
                    dataModel.setValue(quoteTypeProp, quoteType, rowIndex);
                }
                dataModel.setValue(exchangeRateProp, exchangeRate, rowIndex);

            }

		    @Override
		     public void afterAddRow(AfterAddRowEventArgs e) {
		        super.afterAddRow(e);
                String entryName = e.getEntryProp().getName();
                IDataModel model = getModel();
                // Boolean.valueOf on a missing cache key gives false, so a plain add takes the
                // default path. The flag is removed straight away so that it applies to this add
                // only, whichever entry the add belongs to.
                Boolean isCopy = Boolean.valueOf(getPageCache().get("isentrycopy"));
                String adjustmenttype = "";
                // adjustmenttype stays empty unless the model has that property with a value. The
                // copy path below compares it with "isredoffset".
                if(model.getProperty("adjustmenttype") != null && model.getValue("adjustmenttype") != null){
                    adjustmenttype = (String)model.getValue("adjustmenttype");
                }
                getPageCache().remove("isentrycopy");
                isCopy = isCopy == null ? Boolean.FALSE : isCopy;
                getView().getEntityId();

                if ("expenseentryentity".equals(entryName)) {
                    RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                    if (rowDataEntities.length > 0) {
                        DynamicObject currency = (DynamicObject) model.getValue("currency");
                        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
                        DynamicObject costDept = (DynamicObject) model.getValue("costdept");
                        DynamicObject costCenter = (DynamicObject) model.getValue("std_costcenter");
                        DynamicObject company = (DynamicObject) model.getValue("company");
                        for (RowDataEntity rowDataEntity : rowDataEntities) {
                            int rowIndex = rowDataEntity.getRowIndex();
                            int parentRowIndex = rowDataEntity.getParentRowIndex();

                            if (isCopy) {
                                // 手工维护费用项目控制
                                boolean expenseOffset = SystemParamterUtil.manuallyaddexpenseoffset((Long) company.getPkValue());
                                // 是否是组织控制
                                boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(model);
                                if (model.getProperty("offset") != null && model.getProperty("expenseitem") != null) {
                                    // 手工维护且组织控制
                                    if (expenseOffset && isOrgOffset) {
                                        // 以选择费用项目中的属性为准
                                        DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", rowIndex, parentRowIndex);
                                        if (expenseItem != null) {
                                            Object offset = expenseItem.get("offset");
                                            model.setValue("offset", offset, rowIndex, parentRowIndex);
                                        }
                                        // 非手工 或者 不是组织控制时 默认不可抵扣
                                    } else {
                                        model.setValue("offset", false, rowIndex, parentRowIndex);
                                    }
                                }
                                // 非红冲时重新赋值原币金额和税额以刷新相关金额
                               if(!adjustmenttype.equals("isredoffset")){
                                    // 原币
                                    if (model.getProperty("expenseamount") != null) {
                                        // Outside red-offset adjustments, the copied expense
                                        // amount is written as zero and then back, so the last
                                        // write is a change from zero to the copied value. The
                                        // expenseamount case then recalculates the local amount,
                                        // tax and approved amount. The tax amount gets the same
                                        // treatment, but it is read from the model rather than
                                        // from the row entity.
                                        BigDecimal amount = rowDataEntity.getDataEntity().getBigDecimal("expenseamount");
                                        getModel().setValue("expenseamount", BigDecimal.ZERO, rowIndex);
                                        getModel().setValue("expenseamount", amount, rowIndex);
                                    }
                                    // 税额
                                    if (model.getProperty("taxamount") != null) {
                                        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
                                        model.setValue("taxamount", BigDecimal.ZERO, rowIndex);
                                        model.setValue("taxamount", taxAmount, rowIndex);
                                    }
                                }

                            } else {
                                // For a new row, the header cost company, department and cost
                                // center are written in init mode and pushed to the grid with
                                // updateView. The entry currency is written after endInit as a
                                // normal change, which the entrycurrency case handles by
                                // refreshing the row's exchange rate.
                                model.beginInit();
                                // 新增一行默认 公司、部门、成本中心、币别为 表头上的字段
                                String centerKey = "std_entrycostcenter";
                                // The cost-center key is chosen by model property, as in the row
                                // loop of afterCreateNewData.
                                if(model.getProperty(centerKey) == null) {
                                     centerKey = "entrycostcenter";
                                 }
                                model.setValue("entrycostcompany", costCompany==null?null:costCompany.getPkValue(), rowIndex);
                                model.setValue("entrycostdept", costDept==null?null:costDept.getPkValue(), rowIndex);
                                model.setValue(centerKey, costCenter==null?null:costCenter.getPkValue(), rowIndex);
                                model.endInit();
                                getView().updateView("entrycostcompany", rowIndex);
                                getView().updateView("entrycostdept", rowIndex);
                                getView().updateView(centerKey, rowIndex);
                                // 分录币别
                                model.setValue("entrycurrency", currency==null?null:currency.getPkValue(), rowIndex);
                            }
                        }
                    }
                }
			  
		    }

        /**
         * Before a Submit on trip, public or daily reimbursement bills, the invoice offsets are
         * brought up to date. For a CopyEntryRow, the grid is expenseentryentity unless the
         * operation parameters name another entryId. The isentrycopy flag is set only for the
         * listed bill types and only when rows are selected in that grid; afterAddRow acts on the
         * flag only for expenseentryentity rows.
         */
        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            super.beforeDoOperation(args);
                Object operate = args.getSource();
                String entityId = getView().getEntityId();
                if(operate instanceof Submit) {
                    boolean isReimber = ErEntityTypeUtils.isTripReimburseBill(entityId)
                            || ErEntityTypeUtils.isPublicReimburseBill(entityId)
                            || ErEntityTypeUtils.isDailyReimburseBill(entityId);
                    if (isReimber) {
                        OffsetUtils.updateInvoiceOffsetBeforeOpe(getView(), getModel());
                    }
                }
                if(operate instanceof CopyEntryRow) {
                    boolean isEntryCopy = ErEntityTypeUtils.isPublicReimburseBill(entityId)
                            || ErEntityTypeUtils.isDailyReimburseBill(entityId)
                            || ErEntityTypeUtils.isDailyLoanBill(entityId)
                            || ErEntityTypeUtils.isDailyApplyBill(entityId)
                            || ErEntityTypeUtils.isReimCtlApplyBill(entityId)
                            || ErEntityTypeUtils.isWithholdingBill(entityId);
                    String entryId = "expenseentryentity";
                    CopyEntryRow copyEntryRow = (CopyEntryRow)args.getSource();
                    if(copyEntryRow.getParameter().containsKey("entryId")) {
                        entryId = copyEntryRow.getParameter().get("entryId").toString();
                    }
                    EntryGrid grid = (EntryGrid) getView().getControl(entryId);
                    int[] rowsIndex = grid.getSelectRows();
                    if(isEntryCopy && rowsIndex.length > 0) {
                        getPageCache().put("isentrycopy", "true");
                    }
                }
        }

        /**
         * 默认确认税额为当前行税额
         */
    private void setDefaultApproveTax(int rowIndex){
        // Each time the taxamount case runs, approvetax is overwritten with the row's tax amount,
        // which replaces any earlier edit. That write is then handled by the approvetax case,
        // which refreshes the price and the in/out amounts.
        if(getModel().getProperty("approvetax") != null){
            //税额
            BigDecimal taxAmount = (BigDecimal) getModel().getValue("taxamount",rowIndex);
            getModel().setValue("approvetax",taxAmount,rowIndex);
        }
    }
}

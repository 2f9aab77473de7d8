/*
 * Drives the phone page of a travel reimbursement bill. It sets which buttons and panels show,
 * based on the parent page, the bill status and what the user has done. Field edits are sent
 * through amount, tax, currency and invoice helpers, so detail rows, trip rows and header totals
 * stay consistent. Trip details and basic info are edited in child pages, and closedCallBack
 * merges the data they return. Steps share state through page caches (billPageId on the parent,
 * viewTripIndex, consignorId, isoverstd), the per-request flag isDeleteEntryEntity and the
 * editentry field. The editentry field takes "0" after load and "1", "2" or "3" from the edit,
 * delete and done clicks.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.enums.CreateAssignOtherNoEnum;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.formplugin.daily.mobile.common.ExpenseBaseMobPlugin;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.fi.er.formplugin.web.ErTripReimAutoWriteDescription;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 出差报销单 - 手机端单据插件
 * </p>
 * 
 */
public class TripReimburseBill extends CoreBaseBillEdit {

	/**
	 * Written to by the base-currency re-fetch in afterBindData, the loan-entry clearing in
	 * closedCallBack and the missing-rate case in updateMobReimBurseAmount.
	 */
	private static Log logger = LogFactory.getLog(TripReimburseBill.class);
	/**
	 * Application id set on the list page opened after submit, on the basic-info page and on the
	 * trip detail page opened from a row click.
	 */
	private static final String ER_APP_ID = "18XD+/5EDN8X";

	@Override
	public void initialize() {
		// The base setup runs first, so this page's own id exists before it is copied to the
		// parent.
		super.initialize();
		IFormView view = this.getView();
		// 将本单据页面id记录到父页面缓存
		IFormView parentView = view.getViewNoPlugin((view.getFormShowParameter().getParentPageId()));
		if (parentView != null) {
			String billPageId = view.getPageId();
			IPageCache parentPageCache = parentView.getService(IPageCache.class);
			// The parent keeps this bill's page id under "billPageId" so it can reach this view
			// later through its own cache.
			parentPageCache.put("billPageId", billPageId);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each key here is handled by a case in click(). A key with no case there only sets the
		// isDeleteEntryEntity flag.
		this.addClickListeners(new String[]{"btn_addsection", "btn_change", "labelap_addpayer", "next", "labelap_edit", "labelap_done", "imageap_delete"});
		AbstractGrid tripgrid = this.getView().getControl("tripentry");
		// Row clicks on the trip card list go to entryRowClick, which opens the detail page for
		// the focused trip.
		tripgrid.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Custom params are read to tell whether the bill was opened through the invoice
		// accumulated-reimbursement path.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		//发票累计报销进入时隐藏"下一步"等按钮
		if (null != customParams && customParams.containsKey("invoiceReimburse")){
			// On the invoice path only the step controls are hidden. Save and submit stay visible,
			// so the bill can be saved without going through "next".
			this.getView().setVisible(Boolean.FALSE, "unsubmit", "checkloanamount", "flexpanel_mytrip", "next");
		} else {
			Control next =  this.getControl("next");
			// When a "next" control exists, save, submit and the add-trip button are hidden. The
			// user must first go through "next" to the trip page, and closedCallBack shows them
			// again when that page returns.
			if(next!=null){
				this.getView().setVisible(Boolean.FALSE, new String[]{"save", "submit", "unsubmit", "checkloanamount", "flexpanel_mytrip", "btn_addsection"});
			}
		}

		IDataModel model = this.getModel();
		// A new bill starts outside card edit mode. The click handlers later move editentry to
		// "1", "2" or "3".
		model.setValue("editentry", "0");
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel model = this.getModel();
		// The account-entry display is refreshed before the trip panel is shown for a bill loaded
		// from storage.
		ishaveAccountEntry(model, this.getView());
		initTripEntry(model);
		// A loaded bill also starts with editentry at "0", whatever value was saved with it.
		model.setValue("editentry", "0");
	}

	/**
	 * 数据绑定后初始化界面显隐及默认值
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		final IFormView view = this.getView();
		IDataModel model = this.getModel();
		IFormView parentView = view.getViewNoPlugin((view.getFormShowParameter().getParentPageId()));
		// Each link of the parent chain is checked for null, because a bill opened directly has no
		// parent view or parent form id.
		if (null != view && null != parentView && null != parentView.getFormShowParameter() && null != parentView.getFormShowParameter().getFormId()) {
			FormShowParameter pbillShowParameter = parentView.getFormShowParameter();
			String pFormId = pbillShowParameter.getFormId();
			// When opened from a trip-request list, the unconfirmed-bill page or a mobile trip
			// request, the account and trip panels are set up here as well. The step buttons are
			// hidden because the bill already carries its data.
			if ("er_tripreqlisttemplate".equalsIgnoreCase(pFormId)
					|| "er_unconfirmbillinfo".equalsIgnoreCase(pFormId)
					|| "er_tripreqbill_mob".equalsIgnoreCase(pFormId)) {
				ishaveAccountEntry(model, this.getView());
				initTripEntry(model);
				view.setVisible(Boolean.FALSE, "unsubmit", "next");
			}
			// From the expense list card only "next" is hidden, so save and submit keep their
			// earlier visibility.
			if("er_expense_list_card_mb".equalsIgnoreCase(pFormId)){
				view.setVisible(Boolean.FALSE, "next");
			}
		}
		if (null != view && null != view.getFormShowParameter()) {
			BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
			// Only non-new bills are checked. Status "A" is the only value handled: it shows save
			// and submit and hides unsubmit and next, and any other status leaves visibility as
			// set above.
			if (null != billShowParameter.getStatus() && billShowParameter.getStatus() != OperationStatus.ADDNEW){
				String status = (String) this.getModel().getValue("billstatus");
				switch (status) {
					case "A":
						view.setVisible(Boolean.FALSE, new String[]{"unsubmit", "next"});
						view.setVisible(Boolean.TRUE, new String[]{"save", "submit"});
						break;
				}
			}
		}

		DynamicObject targetBill = model.getDataEntity();
		DynamicObject company = targetBill.getDynamicObject("company");
		// A missing company is passed as id 0. The flag returned by the helper is stored in
		// enablealtercostbear.
		Long companyId = company == null ? Long.valueOf(0L) : (Long) company.getPkValue();
		boolean alterFlag = CoreBaseBillServiceHelper.isEnableAlterCostOrgInfoFromSrcBill(companyId, targetBill);
		model.setValue("enablealtercostbear", Boolean.valueOf(alterFlag));

		//行程下存在结算方式为"2"的费用明细时，行程币别取该明细的币别
		DynamicObjectCollection tripEntries = model.getEntryEntity("tripentry");
		// For each trip row, the first detail row with settlement type "2" sets that trip's
		// currency to its own entry currency. Example: a trip whose details are settled as "1"
		// (currency A) and "2" (currency B) gets tripcurrency B. Trips with no such detail keep
		// their currency.
		for (int i = 0; i < tripEntries.size(); i++) {
			DynamicObject tripEntry = tripEntries.get(i);
			Optional<DynamicObject> findFirst = tripEntry
					.getDynamicObjectCollection("entryentity").stream()
							.filter(v -> "2".equals(v.getString("settlementtype"))).findFirst();
			if (findFirst.isPresent())
				model.setValue("tripcurrency",
						ErCommonUtils.getPk(findFirst.get().get("entrycurrency")), i);
		}

		// 设置是否显示撤回按钮
		CommonServiceHelper.setUnsubmitToVisible(model, view, "unsubmit");
		// The loan-clearing label is formatted from checkloanamount and the header currency, so it
		// shows the bill's stored amount as soon as the page opens.
		refreshLoanClearLabel();
		// 隐藏核销按钮
		ErReimburseUpRequestMobPlugin.hiddenOrShow(model, view, false, "clearloanentry", "lab_done_writeoff", "lab_delete_writeoff", "image_delete_writeoff");

		// 处理交通工具区域显隐
		CoreBaseBillServiceHelper.setValueVhc(model);
		// 重新校验出差人数并赋值
		CoreBaseBillServiceHelper.refreshTrip2TravelersCount(model);
		// 处理【我要报销】中的报销字段取值规则
		TripReimburseServiceHelper.handleExpenseFieldDefaultValue(model);

		// 币别为空时按公司、费用承担公司重新获取本位币
		Object currencyDO = model.getValue("currency");
		// The base currency is looked up again from company and cost company only when the header
		// currency is still empty. The ids used are logged.
		if (null == currencyDO) {
			companyId = ErCommonUtils.getPk(model.getValue("company"));
			Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));
			Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
			logger.info("再次获取本位币，companyId={}, costCompanyId={}, currencyId={}", companyId, costCompanyId, currencyId);
			model.setValue("currency", currencyId);
		}

		//初始化默认收款信息
		if(initAccount()){
			CoreBaseBillServiceHelper.initDefaultAccountEntry(model);
			ishaveAccountEntry(model, this.getView());
			// "0" is the default when no company is set, so the else branch computes iscurrency
			// from the model.
			String isgetaccountcurrency = "0";
			if (this.getModel().getValue("company") != null) {
				isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
			}
			// Parameter value "1" takes the currency from the account. The exchange data is
			// computed and applied to the account rows, and iscurrency is forced to true.
			if ("1".equals(isgetaccountcurrency)) {
				Map<String,Object> exchangeMap = AmountChangeUtil.getCurrencyByParamentForInit(this.getView(),model,isgetaccountcurrency);
				AmountChangeUtil.iscurrencyChangeSetAccInfo(model, this.getView(),exchangeMap,isgetaccountcurrency);
				model.setValue("iscurrency",true);
			}else {
				Boolean isCurrency = refreshIsCurrency(model);
				model.setValue("iscurrency",isCurrency);
			}
		}

		//处理收款信息存储限制相关的界面控制
        PayeeServiceHelper.viewStorageLimits(this.getView());

	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// Handling depends on which entry lost a row: the trip entry or the nested detail entry.
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		switch (entryName) {
			case "tripentry" :
				// Marks this request as one that removed rows, for code that reads
				// isDeleteEntryEntity from the local cache.
				ActionLocalCache.get().put("isDeleteEntryEntity", true);
				DynamicObjectCollection tripEntry = model.getDataEntity(true)
						.getDynamicObjectCollection(entryName);
				// The month-settled amount is rebuilt from the remaining trips: the entryappamount
				// of every detail row with settlement type "2" is summed. Example: details (2,
				// 100), (2, 50) and (1, 30) give 150. The sum starts from zero, so with no trips
				// left it is zero.
				BigDecimal monthSettleAmount = tripEntry.stream()
						.flatMap(row -> row.getDynamicObjectCollection("entryentity").stream())
						.filter(row -> StringUtils.equals(row.getString("settlementtype"), "2"))
						.map(row -> row.getBigDecimal("entryappamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

				model.setValue("monthsettleamount",
						monthSettleAmount == null ? BigDecimal.ZERO : monthSettleAmount);
				// Header totals are recomputed from the trip rows that are left, and the whole
				// view is refreshed so the card list drops the deleted trip.
				refreshTotalAmount(model, entryName, "tripamount", "amount");
				this.getView().updateView();
				break;
			case "entryentity" :
				// A deleted detail row belongs to the trip row that is current, so that trip and
				// the header are recomputed by that index.
				AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), this.getModel().getEntryCurrentRowIndex("tripentry"));
				break;
			default :
				break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		IDataModel model = this.getModel();
		// Only the first change in the set is read. Its row index (detail row) and parent row
		// index (trip row) address nested detail fields in the cases below.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		int parentIndex = changeData.getParentRowIndex();
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		IFormView view = this.getView();
		switch (propName) {
			// There is no break after this case, so a company change also runs all of the
			// cost-company handling that follows.
			case "company" :
				// 公司变化时删除费用明细中不属于该公司的费用项目行
				DynamicObject company = (DynamicObject) model.getValue("company");
				if (company != null) {
					ChangeData[] valueSet = e.getChangeSet();
					// Only runs when a company is now set. Detail rows whose expense item is not
					// allowed for the new company are removed.
					delTripItemByCompanyChange(model, valueSet, company);
				}
			case "costcompany" :
				// Currency is refreshed from the change set for both a company and a cost-company
				// change.
				DailyBillServiceHelper.refreshCurrency(this.getView(), e.getChangeSet());
				//借款抽取范围为"1"时清空冲借款明细
				if (StringUtils.equals("1",SystemParamterUtil.getLoanDrawRange(ErCommonUtils.getPk(getModel().getValue("company"))))) {
					while (getModel().getEntryRowCount("clearloanentry") > 0) {
						model.deleteEntryRow("clearloanentry", 0);
					}
				}
				//刷新自动发票设置
				if (newValue != null) {
					InvoiceUtils.changeAutoInvoice(getModel(), getView(),(Long)((DynamicObject)newValue).getPkValue());
				}
				break;
			case "applier" :
				//申请人改变时清空冲借款明细
				model.deleteEntryData("clearloanentry");
				this.getModel().setValue("checkloanamount", BigDecimal.ZERO);
				break;
			case "org" :
				// 部门改变时，借款抽取范围为"2"则清空冲借款明细
				Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
				String range = SystemParamterUtil.getLoanDrawRange(companyId);
				// Only loan draw range "2" ties loans to the department. Other ranges keep the
				// loan rows when the department changes.
				if (StringUtils.equals(range, "2")) {
					model.deleteEntryData("clearloanentry");
					this.getModel().setValue("checkloanamount", BigDecimal.ZERO);
				}
				break;
			case "checkloanamount" :
				// The label must follow the field, because both show the same loan-clearing
				// amount.
				refreshLoanClearLabel();
				break;
			case ("headexpenseitem") :// --- 摘要赋值 ---
				// A description is generated only while the field is blank, so text the user typed
				// is never overwritten.
				if (!StringUtils.isNotBlank((String) this.getModel().getValue("description"))) {
					ErTripReimAutoWriteDescription.setDiscription(view);
				}
				break;
				/* 费用金额 */
			case "orientryamount" :
				// Chain for an original amount edit on a detail row: the local amount is converted
				// by the row's rate and quote type, and tax is recomputed (the flag is true only
				// for a non-zero tax rate). The original approved amount is copied from it,
				// reimbursement is shared out again for this row, and the trip total is rebuilt.
				AmountUtils.refreshCurrAmount(this.getModel(), (BigDecimal) newValue, "entryamount", "exchangerate", "detailquotetype", rowIndex, parentIndex);
				BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex, parentIndex);
				AmountChangeUtil.updateTaxAmount(view, rowIndex, parentIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
				// 费用申请金额
				model.setValue("orientryappamount", newValue, rowIndex, parentIndex);
				// 重新分摊报销金额
				AmountChangeUtil.recalcReimburseAmountField(
						view, model, changeData.getParentRowIndex(),
						Collections.singletonList(changeData.getRowIndex()),
						true);
				// 更新行程分录里的报销总金额
				detailEntryReimburseAmountChange(newValue, changeData.getRowIndex(), changeData.getParentRowIndex());
				break;
				/* 行程分录-报销金额变更 */
			case "tripamount" :
				// 更新报销总金额
				sumAllReimburseAmount();
				break;
			case "price" :
				// The price entered on the detail row is converted using the header currency
				// field.
				AmountChangeUtil.setCurPrice(model, view, (BigDecimal) newValue, changeData.getRowIndex(), changeData.getParentRowIndex(), "currency");
				break;
			case ("entryappamount") :
				// Trip sums are recalculated over the whole bill entity, not just the row that
				// changed.
				CalculateTripSumUtil.calculate(this.getModel().getDataEntity(true), this.getView());
				break;
			case ("curprice") :
				// Only the trip row holding the changed detail is recalculated.
				CalculateTripSumUtil.calculateAppnotaxamount(this.getView(), changeData.getParentRowIndex());
				break;
			case "orientryappamount" :
				// Tax rate is read first. Zero means no tax, and that flag is passed to each
				// helper below.
				BigDecimal taxRate1 = (BigDecimal) this.getModel().getValue("taxrate", rowIndex, parentIndex);
				// Approved local amount first, then trip approval info, then deductible tax, then
				// price. Each step reads values the one before it wrote.
				AmountUtils.refreshCurrAmount(this.getModel(), (BigDecimal) newValue, "entryappamount", "exchangerate", "detailquotetype", rowIndex, parentIndex);
				AmountChangeUtil.updateTripApproveInfo(this.getModel(), this.getView(), parentIndex, rowIndex, BigDecimal.ZERO.compareTo(taxRate1) != 0);
				OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentIndex, BigDecimal.ZERO.compareTo(taxRate1) != 0, propName);
				AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity", "orientryappamount", rowIndex, parentIndex, "entrycurrency", ChangeField.ORIENTRYAPP_AMOUNT);
				break;
			case ("expenseitem") :
				/* 费用项目 */
				if (model.getProperty("pic") != null && newValue != null) {
					model.setValue("pic", ((DynamicObject) newValue).getString("expenseitemicon"), changeData.getRowIndex(), changeData.getParentRowIndex());
				}
				break;
			case "deductibletax" :
				BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
				// 可抵扣税额不能大于税额，超出时恢复原值
				if (taxAmount.subtract((BigDecimal) newValue).compareTo(BigDecimal.ZERO) < 0) {
					model.setValue("deductibletax", oldValue, rowIndex, parentIndex);
					return;
				}
				// 汇总行程可抵扣税额
				ReimburseUtils.sumTripDeduxibleAmount(this.getModel(), parentIndex);
				AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity", "orientryappamount", changeData.getRowIndex(), changeData.getParentRowIndex(),
						"entrycurrency", ChangeField.DEDUCTIBLE_TAX);
				AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.DEDUCTIBLE_TAX);
				//重新计算发票报销
				InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
				break;
			case "approvetax" :
				BigDecimal taxAmount1 = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
				// 核定税额不能大于税额，超出时恢复原值
				if (taxAmount1.subtract((BigDecimal) newValue).compareTo(BigDecimal.ZERO) < 0) {
					model.setValue("approvetax", oldValue, rowIndex, parentIndex);
					return;
				}
				AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity", "orientryappamount", rowIndex, parentIndex, "entrycurrency",
						ChangeField.APPROVE_TAX);
				// 重新计算进项税转出，本单流占用金额
				AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.APPROVE_TAX);
				break;
			case "offset" :
				// 重新计算可抵扣税额
				BigDecimal taxRate2 = (BigDecimal) this.getModel().getValue("taxrate", rowIndex, parentIndex);
				// A new offset value changes deductible tax. The flag is true only for a non-zero
				// tax rate.
				OffsetUtils.updateDeductibleTax(view, rowIndex, parentIndex, BigDecimal.ZERO.compareTo(taxRate2) != 0, propName);
				//重新计算发票报销
				InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
				break;
			case "iteminoutamount" :
				//重新计算发票报销
				InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
				break;
			case "taxrate" :
			case "airportconstructionfee":
				// A new rate or airport fee recomputes tax from the amount (flag true), then
				// rebuilds the trip row and header totals.
				AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, true);
				AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), parentIndex);
				break;
			case "taxamount" :
				// Flag false recomputes from the typed tax amount. Approved tax is reset to it,
				// then deductible tax, transfer amounts and totals follow from the new tax.
				AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, false);
				// 修改核定税额
				this.setDefaultApproveTax(rowIndex, parentIndex);
				// 修改可抵扣税额
				OffsetUtils.updateDeductibleTax(view, rowIndex, parentIndex, false, propName);
				// 重新计算进项税转出，本单流占用金额
				AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.TAX_AMOUNT);
				AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), parentIndex);
				break;
			case "entrycurrency":
				// A detail row may not lose its currency. Clearing it restores the old value and
				// skips the rate lookup.
				if(null==newValue){
					model.setValue("entrycurrency",changeData.getOldValue(),rowIndex,parentIndex);
					break;
				}
				Object applyCompany = this.getModel().getValue("company");
				Object costCompany = this.getModel().getValue("costcompany");
				Long headCurrency =(Long)((DynamicObject)this.getModel().getValue("currency")).getPkValue();
				Long entryCurrencyId =(Long)((DynamicObject)newValue).getPkValue();
				// The rate is looked up from the entry currency to the header currency using
				// system parameters. Quote type and rate are written only when the map has values,
				// so a failed lookup keeps the row's old rate.
				Map<String, Object> changeRateMap = CommonServiceHelper.getExchangeRateFromSysParams(applyCompany, costCompany, entryCurrencyId, headCurrency, this.getModel());
				if (changeRateMap != null && !changeRateMap.isEmpty()) {
					this.getModel().setValue("detailquotetype", changeRateMap.get("quoteType"), rowIndex, parentIndex);
					this.getModel().setValue("exchangerate", changeRateMap.get("exchangeRate"), rowIndex, parentIndex);
				}
				break;

		}

	}

	private void setDefaultApproveTax(int rowIndex, int parentIndex) {
		// Only bills whose model has an approvetax property get it. The approved tax then simply
		// follows the row's tax amount.
		if (this.getModel().getProperty("approvetax") != null) {
			BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount", rowIndex, parentIndex);
			this.getModel().setValue("approvetax", taxAmount, rowIndex, parentIndex);
		}
	}


	/**
	 * 更新行程分录里的报销总金额
	 * @param newValue 明细行修改后的值
	 * @param currentIndex 明细行下标
	 * @param parentIndex 父节点(行程分录)行下标
	 */
	private void detailEntryReimburseAmountChange(final Object newValue, final int currentIndex, final int parentIndex){
		// A cleared amount triggers no recalculation.
		if (newValue == null) {
			return;
		}
		DynamicObjectCollection tripEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
		// Both indexes are checked against the current collections before the recalculation runs.
		// An event for a row that is already gone is ignored.
		if(parentIndex < tripEntryColl.size()){
			DynamicObject tripEntry = tripEntryColl.get(parentIndex);
			DynamicObjectCollection detailEntryColl = tripEntry.getDynamicObjectCollection("entryentity");
			if (currentIndex < detailEntryColl.size()) {
				// The recalculation is passed the whole plugin and model rather than the changed
				// row.
				TripReimburseFormPluginUtil.afterEditTrip(this, this.getModel());
			}
		}
	}


	/**
	 * 汇总所有行程分录里的报销金额，并将总和填入表头的报销总金额及核定金额
	 */
	private void sumAllReimburseAmount(){
		DynamicObjectCollection tripentrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
		// Empty trip list gives zero through orElse. Example: trip totals 100 and 250 give 350.
		BigDecimal amount = tripentrys.stream().map(entryentity -> entryentity.getBigDecimal("tripamount"))
				.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
		this.getModel().setValue("amount", amount);
		// The approved amount is reset to the same sum, so any earlier approval edit is replaced.
		this.getModel().setValue("approveamount", amount);

	}

	/**
	 * 刷新冲借款金额标签
	 */
	private void refreshLoanClearLabel() {
		BigDecimal clearLoanAmount = (BigDecimal) this.getModel().getValue("checkloanamount");
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		String sign = "";
		// With no currency there is no sign and four decimal places are used.
		Integer amtprecision = 4;
		if (currency != null){
			sign = currency.getString("sign");
			amtprecision = currency.getInt("amtprecision");
		}
		clearLoanAmount = clearLoanAmount == null ? BigDecimal.ZERO : clearLoanAmount;
		// Rounding mode 4 is BigDecimal's half-up constant. Example: 12.345 at precision 2 becomes
		// 12.35.
		clearLoanAmount = clearLoanAmount.setScale(amtprecision, 4);
		Label loanClearLabel = this.getControl("label_writeoff_account");
		// The label may be absent from this page layout, in which case only the value is computed.
		if (loanClearLabel!=null){
			loanClearLabel.setText(AmountFormatsUtil.getLabelAmountAfterFormat(sign, clearLoanAmount, amtprecision));
		}

	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		IDataModel model = getModel();

		FormOperate c = (FormOperate) args.getSource();
		String key = c.getOperateKey();
		switch (key) {
			case "save":
			case "submit":
				Object value = getModel().getValue("payer");
				Object payerName = getModel().getValue("payername");
				// Save or submit is cancelled when neither a payer reference nor a payer name is
				// set.
				if (value == null && payerName == null) {
					getView().showTipNotification(ResManager.loadKDString("请添加收款明细。", "TripReimburseBill_0", "fi-er-formplugin", new Object[0]));
					args.cancel = true;
				}
				DynamicObjectCollection accountentrys = (DynamicObjectCollection) model.getDataEntity(true)
						.get("accountentry");
				// Submit, but not save, also needs at least one account row. Save can therefore
				// keep a bill that has a payer but no account rows.
				if (accountentrys.isEmpty() && key.equals("submit")) {
					getView().showTipNotification(
							ResManager.loadKDString("请添加收款明细。", "TripReimburseBill_0", "fi-er-formplugin", new Object[0]));
					args.cancel = true;
				}
                break;
			case "unsubmit":
				// Change button is enabled before the unsubmit operation runs.
				this.getView().setEnable(Boolean.TRUE,new String[]{"btn_change"});
				break;
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		IDataModel model = this.getModel();
		// 提交成功后关闭当前单据，回到单据列表页面
		if ("submit".equalsIgnoreCase(afterDoOperationEventArgs.getObjectId())) {
			IOperationResult result = afterDoOperationEventArgs.getOperationResult();
			// Only a successful submit leaves the page. A failed one keeps the bill open for
			// correction.
			if (result.isSuccess()) {
				String billKind = (String) this.getModel().getValue("billkind");
				IFormView view = this.getView();
				IFormView parentView = view.getViewNoPlugin((view.getFormShowParameter().getParentPageId()));
				if(null!=parentView){
					// Opened from an approval record: the parent is refreshed and kept, and only
					// this bill closes.
					if(StringUtils.equals(parentView.getEntityId(), "er_approvalrecord")){//从审批记录进入时刷新父页面后直接关闭
						parentView.updateView();
						view.sendFormAction(parentView);
						view.close();
						return;
					}
					// Otherwise the parent list is closed and a fresh list is opened with
					// need_refresh "Y". When there is no parent view, the bill just closes.
					parentView.close();
					view.sendFormAction(parentView);
					// 单据类型
					String formId = StringUtils.equals(billKind, "1") ? this.getView().getFormShowParameter().getFormId()
							: this.getView().getEntityId();
					Map<String, Object> paramMap = new HashMap<>(1);
					paramMap.put("need_refresh", "Y");
					showMobList(formId, "er_tripreimbilltemplate", paramMap, ResManager.loadKDString("差旅报销单", "TripReimburseBill_1", "fi-er-formplugin", new Object[0]));
				}
				view.close();
			}
		}else if("unsubmit".equalsIgnoreCase(afterDoOperationEventArgs.getObjectId())){
			//撤回成功后，改签按钮可用
			IOperationResult result = afterDoOperationEventArgs.getOperationResult();
			// After a successful unsubmit the bill can be edited again, so the change button is
			// enabled.
			if(result.isSuccess()){
				this.getView().setEnable(Boolean.TRUE, new String[]{"btn_change"});
			}
		}
	}


	/**
	 * 显示单据列表
	 */
	private void showMobList(String billFormId, String formId, Map<String, Object> paraMap, String Caption) {
		// The list opens floating, with custom params when given and with hasRight set to true.
		MobileListShowParameter showParameter = new MobileListShowParameter();
		showParameter.setBillFormId(billFormId);
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		showParameter.setAppId(ER_APP_ID);
		if (Caption != null) {
			showParameter.setCaption(Caption);
		}

		if (paraMap != null) {
			showParameter.setCustomParams(paraMap);
		}
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);

	}

	/**
	 * 点击事件监听
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// paramMap holds the page settings read by ShowPageUtils.showPage, and mapCustomParam is
		// passed inside it as "customParam" to the opened page.
		Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(5);
		Map<String, Object> mapCustomParam = new HashMap<>();
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
		switch (key) {
		case "btn_addsection" : // 新增行程
			paramMap.put("formId", getTripEntryEditForm());
			paramMap.put("formName", ResManager.loadKDString("行程信息", "TripReimburseBill_2", "fi-er-formplugin", new Object[0]));
			paramMap.put("formType", "6");
			//新增状态
			mapCustomParam.put("status", 0);
			if (null != currency) {
				mapCustomParam.put("currency", currency.getPkValue());
			}
			mapCustomParam.put("isquerybudget", (Boolean)getModel().getValue("isquerybudget"));
			paramMap.put("customParam", mapCustomParam);
			paramMap.put("needCallBack", Boolean.TRUE);
			// 已有行程时带入上一条行程的到达地和结束时间
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("tripentry");
			// When trips exist, the last one's arrival place and end date are passed on, so the
			// new trip can start where the previous one ended.
			if (null != entryEntity&&!entryEntity.isEmpty()) {
				DynamicObject dynamicObject = entryEntity.get(entryEntity.size()-1);
				//上一条到达地点 
				Long to = dynamicObject.getLong("to_id");
				//上一条行程的结束时间
				Object enddate = dynamicObject.get("enddate");
				mapCustomParam.put("to", to);
				mapCustomParam.put("enddate", enddate);
			}
			ShowPageUtils.showPage(paramMap, this);
			this.getView().updateView();
			break;
		case "btn_change" :// 修改基础信息
		case "labelap_addpayer" :
			paramMap.put("formId", "er_tripreimappilerinfo");
			paramMap.put("formName", ResManager.loadKDString("基础信息", "TripReimburseBill_3", "fi-er-formplugin", new Object[0]));
			paramMap.put("formType", "6");
			paramMap.put("needCallBack", Boolean.TRUE);
			paramMap.put("appId", ER_APP_ID);
			//传入当前单据类型
			mapCustomParam.put("billtype", getModel().getDataEntity().getDataEntityType().getName());
			paramMap.put("customParam", mapCustomParam);
			ShowPageUtils.showPage(paramMap, this);
			this.getView().updateView();
			break;
		case "next" : // 下一步
			paramMap.put("formId", getTripEntryEditForm());
			paramMap.put("formName", ResManager.loadKDString("行程信息", "TripReimburseBill_2", "fi-er-formplugin", new Object[0]));
			paramMap.put("formType", "6");
			// The page status value is passed on, so the trip page opens in the same mode as the
			// bill.
			int status = this.getView().getFormShowParameter().getStatusValue();
			mapCustomParam.put("status", status);
			if (null != applier) {
				mapCustomParam.put("applier", applier.getPkValue());
			}
			if (null != currency) {
				mapCustomParam.put("currency", currency.getPkValue());
			}
			mapCustomParam.put("isquerybudget", (Boolean)getModel().getValue("isquerybudget"));
			paramMap.put("customParam", mapCustomParam);
			paramMap.put("needCallBack", Boolean.TRUE);
			Object[] parma={this.getView(), this.getModel(), paramMap};
			Boolean boo = Boolean.TRUE;
			// The extension hook may veto opening the page. Only a non-null first result is used,
			// and an empty or null result keeps the default of showing it.
			List<Object> result=ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM
					, new Object[]{TripReimburseBill.class,getTripEntryEditForm(),Boolean.FALSE,parma});
			if(!result.isEmpty()&&result.get(0)!=null){
				boo= (Boolean) result.get(0);
			}
			if(boo){
				ShowPageUtils.showPage(paramMap, this);
			}
			this.getView().updateView();
			break;
		case "labelap_edit" : // 进入编辑状态
			// editentry "1" switches the card list into edit mode, and the whole view refreshes to
			// show it.
			this.getModel().setValue("editentry", "1");
			this.getView().updateView();
			break;
		case "imageap_delete" : // 点击红色减号
			// editentry "2" is set without a refresh.
			this.getModel().setValue("editentry", "2");
			break;
		case "labelap_done" : // 完成，退出编辑状态
			// editentry "3" leaves edit mode. closedCallBack also sets it after a trip page
			// returns.
			this.getModel().setValue("editentry", "3");
			this.getView().updateView();
			break;
		default :
			break;
		}

		// Set after every click, including keys with no case above.
		ActionLocalCache.get().put("isDeleteEntryEntity", true);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		HashMap<String, Object> returnMap = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
		// Null or empty return data ends the callback at once, so no extension hook runs.
		if (null == returnMap || returnMap.size() == 0) {
			return;
		}
		IDataModel model = this.getModel();
		Object[] parma={this.getView(), closedCallBackEvent.getReturnData()};
		Boolean boo = Boolean.TRUE;
		// Extension result boo only gates the trip-page branch further down. Payee and basic-info
		// returns ignore it.
		List<Object> result=ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_BEFORECLOSEDCALLBACK
				, new Object[]{TripReimburseBill.class,closedCallBackEvent.getActionId(),Boolean.FALSE,parma});
		if(!result.isEmpty()&&result.get(0)!=null){
			boo= (Boolean) result.get(0);
		}
		if ("er_payeer_mob".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if (null != closedCallBackEvent.getReturnData()) {
				returnMap = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
				// Payee page return: the account text goes into the label, and the add-payer link
				// is swapped for the change button.
				String payeraccount02 = returnMap.get("payeraccount02").toString();
				((Label) this.getControl("lable_payeraccount02")).setText(payeraccount02);
				this.getView().setVisible(Boolean.TRUE, "btn_change", "lable_payeraccount02");
				this.getView().setVisible(Boolean.FALSE, "labelap_addpayer");
			}

		} else if ("er_tripreimappilerinfo".equalsIgnoreCase(closedCallBackEvent.getActionId())) {

			// SDK extension point. beforeClosedCallBack can return false to skip both the default
			// basic-info handling and the after hook below.
			PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null,ISuperClosedCallBack.class,"FI_ER_SUPERCLOSEDCALLBACK",null);
			AtomicBoolean b = new AtomicBoolean(true);
			pluginProxy.callReplace(
					superClosedCallBack -> {
						b.set(superClosedCallBack.beforeClosedCallBack(TripReimburseBill.class,"er_changeapplier"
								,Boolean.TRUE,new Object[]{getView(), closedCallBackEvent.getReturnData()}));
						return null;
					}
			);
			if (b.get()) {
				if (closedCallBackEvent.getReturnData() != null) {
					returnMap = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
					if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
						Long companyId = ErCommonUtils.getPk(returnMap.get("company"));
						Long userId = ErCommonUtils.getPk(returnMap.get("applier"));
						Long deptId = ErCommonUtils.getPk(returnMap.get("org"));
						Long oldCompanyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
						// 新旧两个报销单类型不同，直接关闭界面，重新弹出新的页面
						if (!TripReimOpenTypeUtils.isSameType(this.getView(), userId, oldCompanyId, companyId)) {
							IFormView parentView = this.getView().getViewNoPlugin((this.getView().getFormShowParameter().getParentPageId()));
							UserCurrentDeptInfo ucdi = new UserCurrentDeptInfo(userId, deptId, companyId, oldCompanyId);
							this.getView().returnDataToParent(ucdi);
							this.getView().setReturnData(ucdi);
							this.getView().sendFormAction(parentView);
							this.getView().close();
							return;
						}
					}
					IPageCache pageCache = this.getView().getService(IPageCache.class);
					Long oldApplierId = ErCommonUtils.getPk(model.getValue("applier"));
					DynamicObject applier = (DynamicObject) returnMap.get("applier");
					Long newApplierId = ErCommonUtils.getPk(applier);
					if (null != applier) {
						// The new applier id is cached as consignorId for later steps that read
						// the page cache.
						pageCache.put("consignorId", applier.getPkValue().toString());
					}

					// Old company id is taken before setChangeAppilerInfo writes the returned
					// values, so the comparison below still sees the previous company.
					Long prevCompanyId = ErCommonUtils.getPk(model.getValue("company"));
					setChangeAppilerInfo(model, returnMap);
					Object returnCompany = returnMap.get("company");
					// The returned company is compared by id with the company held before the
					// change, and a different company clears the loan-clearing entry. A
					// failure here is only logged.
					if (!Objects.equals(ErCommonUtils.getPk(returnCompany), prevCompanyId)) {
						try {
							model.deleteEntryData("clearloanentry");
							logger.info("kd.fi.er.formplugin.mobile.TripReimburseBill>>>>>冲借款删除成功");
						} catch (Exception e) {
							logger.info("kd.fi.er.formplugin.mobile.TripReimburseBill>>>>>冲借款删除失败");
						}
					}
					// Department and user info are applied, then the account display is refreshed
					// from the updated applier.
					orgChanged(model, returnMap);
					initUserInfo(this.getModel());
					ishaveAccountEntry(this.getModel(), this.getView());

					//差旅改签时，如果返回人与原申请人不同，则校验关联事前申请单中是否存在申请人或出差人为新申请人，删除不存在的事前申请单分录
					if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId()) && !newApplierId.equals(oldApplierId)) {
						DynamicObjectCollection writeOffApply = model.getDataEntity(true)
								.getDynamicObjectCollection("writeoffapply");
						if (writeOffApply != null && !writeOffApply.isEmpty()) {
							Set<String> applyBillNo = writeOffApply.stream()
									.map(v -> v.getString("applybillno")).collect(Collectors.toSet());
							// Filter is the traveler match, or-ed with the applier match, then
							// and-ed with bill numbers from the linked rows.
							QFilter qFilter = new QFilter("tripentry.travelers.fbasedataid_id", "=", newApplierId);
							qFilter.or("applier.id", "=", newApplierId);
							qFilter.and("billno", "in", applyBillNo);
							DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill", "billno",
									new QFilter[]{qFilter});
							if (bills == null || bills.size() == 0) {
								// No request qualifies, so every write-off link is dropped.
								model.deleteEntryData("writeoffapply");
							} else {
								Set<String> billno = bills.stream().map(v -> v.getString("billno"))
										.collect(Collectors.toSet());
								int index = 0;
								// Indexes of rows to drop are collected first and removed in one
								// call. Example: linked A, B and C with only A matching collects
								// indexes 1 and 2.
								int deleteIndex[] = new int[writeOffApply.size()];
								for (int i = 0; i < writeOffApply.size(); i++) {
									DynamicObject row = writeOffApply.get(i);
									if (!billno.contains(row.getString("applybillno")))
										deleteIndex[index++] = i;
								}
								if (index > 0) {
									model.deleteEntryRows("writeoffapply", Arrays.copyOf(deleteIndex, index));
								}
							}
						}
					}
					// Applier and account info are synced, then the view is redrawn with all
					// changes.
					ExpenseBaseMobPlugin.changeAppilerinfoAndAccInfo(model, this.getView());
					this.getView().updateView();
				}

				pluginProxy.callReplace(
						superClosedCallBack -> {
							superClosedCallBack.afterClosedCallBack(TripReimburseBill.class,
									"er_changeapplier",Boolean.TRUE,
									new Object[]{getView(), closedCallBackEvent.getReturnData()});
							return null;
						}
				);
			}
		}
		// Trip page return. The action id equals the trip form id because that page was opened
		// with it as its callback id. The extension result can skip this branch.
		if (getTripEntryEditForm().equalsIgnoreCase(closedCallBackEvent.getActionId()) && boo) {
			//刷新自动关联发票字段的可用状态
			InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), "automapinvoice");
			//隐藏下一步按钮
			this.getView().setVisible(Boolean.FALSE, "btn_next");
			this.getView().setVisible(Boolean.TRUE, "tbmain", "bar_save", "bar_submit", "tripentry", "flexpanel_mytrip",
					"listcard_tripentry", "listcardviewap", "btn_addsection");
			this.getView().setVisible(Boolean.TRUE, "save", "submit");
			// After the first trip the bill leaves its step mode: save and submit show, next
			// hides.
			this.getView().setVisible(Boolean.FALSE, "next");
			// Trips missing cost department or company take the header values before amounts are
			// rebuilt.
			setTripEntryCompanyAndDept();
			updateInvoiceLabel();
			String isoverstd = (String) returnMap.get("isoverstd");
			this.pageCache.put("isoverstd", isoverstd);
			// The returned data must carry tripcurrentRowIndex as an int. It addresses the trip
			// row that the overstandard flag and area apply to.
			int tripcurrentRowIndex = (int) returnMap.get("tripcurrentRowIndex");
			if (null != isoverstd) {
				model.setValue("isoverstd", isoverstd, tripcurrentRowIndex);
			}
			Object tripentryarea = returnMap.get("tripentryarea");
			if (null != tripentryarea) {
				model.setValue("tripentryarea", tripentryarea, tripcurrentRowIndex);
			}
			//汇总分录抵扣金额到表头
			OffsetUtils.setHeadSumOffsetAmount(model);
			this.getView().updateView("tripentry");
			// Leaves card edit mode after the return.
			this.getModel().setValue("editentry", "3");
			returnMap = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
			if (null != returnMap.get("tripcurrentRowIndex")) {// 更新当前选中行
				// The returned trip row's amounts are refreshed first. Then every detail's local
				// amounts are recomputed, and the trip totals are redone last.
				refreshTripEntrysAmout(this.getView(), model, tripcurrentRowIndex);
			}
			updateMobReimBurseAmount(model);
			TripReimburseFormPluginUtil.afterEditTrip(this, this.getModel());

			//自动生成摘要
			if (!StringUtils.isNotBlank((String) this.getModel().getValue("description"))) {
				ErTripReimAutoWriteDescription.setDiscription(this.getView());
			}
			CoreBaseBillServiceHelper.setValueVhc(model);
			//更新收款金额标签
			DynamicObject currency = (DynamicObject) model.getValue("currency");
			// Receive-amount label is redrawn in the header currency because amounts above may
			// have changed.
			CommonViewControlUtil.setAmountToLabel(model, this.getView(), "accountentry", "receiveamount", "label_account_amount", currency);

		}
		// After hook runs for every non-empty return, unless the bill-type switch above already
		// closed the page and returned.
		ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AFTERCLOSEDCALLBACK
				, new Object[]{TripReimburseBill.class,closedCallBackEvent.getActionId(),Boolean.FALSE,parma});


	}

	/**
	 * Form id of the trip detail page. closedCallBack also matches it as the action id, so an
	 * override changes both the page opened and the return routing.
	 */
	protected String getTripEntryEditForm() {
		return "er_tripreimconsumer_mb";
	}

	private void updateMobReimBurseAmount(IDataModel model) {
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry");
		String quoteType = "0";
		BigDecimal exchangeRate = BigDecimal.ONE;
		// Starting values. A detail whose quote type is neither "0" nor "1" writes whatever the
		// last computed values were.
		BigDecimal entryamount = BigDecimal.ONE;
		BigDecimal entryappamount = BigDecimal.ONE;
		if (tripEntrys == null)
			return;

		// Each trip row is made current in turn so that model-level helpers such as the precision
		// lookup and the detail view refresh act on it. The original current row is restored after
		// the loop.
		int oldIndex = model.getEntryCurrentRowIndex("tripentry");
		for (int tripEntryRowIndex = 0; tripEntryRowIndex < tripEntrys.size(); tripEntryRowIndex++) {
			model.setEntryCurrentRowIndex("tripentry", tripEntryRowIndex);
			DynamicObjectCollection entryItemEntrys = tripEntrys.get(tripEntryRowIndex)
					.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry")
					.get(tripEntryRowIndex).getDynamicObjectCollection("entryentity");
			for (int i = 0; i < entryItemEntrys.size(); i++) {
				DynamicObject reimburseDetail = reimburseDetails.get(i);
				BigDecimal reimburseAmountOri = reimburseDetail.getBigDecimal("orientryamount");
				BigDecimal reimburseAppAmountOri = reimburseDetail.getBigDecimal("orientryappamount");
				DynamicObject entrycurrency = (DynamicObject) entryItemEntrys.get(i)
						.get("entrycurrency");
				exchangeRate = (BigDecimal) entryItemEntrys.get(i).get("exchangeRate");
				quoteType = (String) entryItemEntrys.get(i).get("detailquotetype");
				// A missing rate is logged with the currency id and treated as 1, leaving the
				// amount unchanged.
				if (exchangeRate == null) {
					logger.info(String.format("币种id:%s 未设置汇率", entrycurrency.getPkValue()));
					exchangeRate = BigDecimal.ONE;
				}
				// Quote type "0" multiplies and "1" divides. Example: original 100 at rate 6.5
				// with precision 2 gives 650.00 under "0" and 15.38 under "1".
				if (StringUtils.equals("0", quoteType)) {
					entryamount = reimburseAmountOri.multiply(exchangeRate)
							.setScale(AmountUtils.getCurrencyPrecision(model, "entrycurrency"), RoundingMode.HALF_UP);
					entryappamount = reimburseAppAmountOri.multiply(exchangeRate)
							.setScale(AmountUtils.getCurrencyPrecision(model, "entrycurrency"),
									RoundingMode.HALF_UP);
				} else if (StringUtils.equals("1", quoteType)) {
					// A zero rate is replaced by 1 before dividing, so the division cannot fail.
					exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
					entryamount = reimburseAmountOri.divide(exchangeRate, (AmountUtils.getCurrencyPrecision(model, "entrycurrency")), RoundingMode.HALF_UP);
					entryappamount = reimburseAppAmountOri.divide(exchangeRate, (AmountUtils.getCurrencyPrecision(model, "entrycurrency")), RoundingMode.HALF_UP);
				}
				model.setValue("entryamount", entryamount, i, tripEntryRowIndex);
				model.setValue("entryappamount", entryappamount, i, tripEntryRowIndex);
				ErCommonUtils.updateView(
						this.getView(),
						i,
						new String[]{"entryamount", "entryappamount", "taxrate", "notaxamount", "taxamount",
								"deductibletax"});
			}
			// Once all details of a trip are converted, the trip row and header totals are rebuilt
			// from them.
			AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), model, tripEntryRowIndex);
		}
		model.setEntryCurrentRowIndex("tripentry", oldIndex);
	}

	private void refreshTripEntrysAmout(IFormView view, IDataModel model, int tripcurrentRowIndex) {
		DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
		DynamicObject curTripentry = tripEntrys.get(tripcurrentRowIndex);
		// 判断行程分录是否显示币种
		boolean isCurrencyShowinTripentry = !DailyBillServiceHelper.isNewTripReim(this.getModel()) && SystemParamterUtil
				.getIsCurrencyShowinTripentry(ErCommonUtils.getPk(this.getModel().getValue("company")));
		if (isCurrencyShowinTripentry) {
			AmountChangeUtil.refreshCurrencyShowInTripEntryAmount(view, model, curTripentry);
		} else {// 原币栏目不显示币种，则取费用明细分录的币种来刷新行程分录的金额
			AmountChangeUtil.refreshCurrencyShowInExpenseEntryAmount(view, model, curTripentry, null);
		}
	}

	private void setTripEntryCompanyAndDept() {
		// 行程分录未填费用承担部门、费用承担公司时取表头的值
		IDataModel model = this.getModel();
		int rowCount = model.getEntryRowCount("tripentry");
		// Rows are walked from last to first. An empty trip cost department or cost company takes
		// the header's id, and filled values are kept.
		while (rowCount > 0) {
			int index = --rowCount;
			DynamicObject tempDept = (DynamicObject) model.getValue("entrycostdept", index);
			if (tempDept == null) {
				model.setValue("entrycostdept", ErCommonUtils.getPk(model.getValue("costdept")), index);
			}
			DynamicObject tempCompany = (DynamicObject) model.getValue("entrycostcompany", index);
			if (tempCompany == null) {
				model.setValue("entrycostcompany", ErCommonUtils.getPk(model.getValue("costcompany")), index);
			}
		}
	}

	/**
	 * 点击分录事件监听
	 */
	@Override
	public void entryRowClick(RowClickEvent rowClickEvent) {
		CardEntry source = (CardEntry) rowClickEvent.getSource();
		String key = source.getKey();
		// Only the trip card list opens a page. Other entries ignore row clicks.
		switch (key) {
		case "tripentry" : // 出差分录事件监听
			choooseTripEntryRow();
			break;
		}
	}

	/**
	 * 打开所选行程的详情页面
	 */
	private void choooseTripEntryRow() {

		// Rows and details still at id 0 get real ids before the detail page opens.
		setAllTripInfoId();
		AbstractGrid grid = this.getView().getControl("tripentry");
		// The focused row index is sent to the page and kept in the page cache under
		// viewTripIndex.
		int index = grid.getEntryState().getFocusRow();
		MobileBillShowParameter showParameter = new MobileBillShowParameter();
		showParameter.setFormId(getTripEntryEditForm());
		Map<String, Object> mapCustomParam = new HashMap<>();
		mapCustomParam.put("index", index);
		pageCache.put("viewTripIndex", String.valueOf(index));
		// Status 1 opens the existing trip for viewing or editing rather than adding.
		mapCustomParam.put("status", 1);
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		if (null != currency) {
			mapCustomParam.put("currency", currency.getPkValue());
		}
		mapCustomParam.put("isquerybudget", (Boolean)getModel().getValue("isquerybudget"));
		// 报销流程工作流单据查看
		ErMobWorkFlowOtherViewEditUtils.setWorkFlowParams(mapCustomParam, this.getView());
		ShowPageUtils.setFormStatusToCustomParam(mapCustomParam, this.getView());
		showParameter.setCustomParams(mapCustomParam);
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		showParameter.setAppId(ER_APP_ID);
		showParameter.setHasRight(true);
		// The callback id is the form id, which routes the return into the trip branch of
		// closedCallBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));

		Object[] parma={this.getView(), this.getModel(), showParameter, mapCustomParam};
		Boolean boo = Boolean.TRUE;
		// Same veto hook as the next button. A non-null first result of false stops the page from
		// opening.
		List<Object> result=ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM
				, new Object[]{TripReimburseBill.class,getTripEntryEditForm(),Boolean.FALSE,parma});
		if(!result.isEmpty()&&result.get(0)!=null){
			boo= (Boolean) result.get(0);
		}
		if(boo){
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 给出差行程单据id赋值
	 */
	private void setAllTripInfoId() {
		DynamicObjectCollection tripEntry = this.getModel().getEntryEntity("tripentry");
		// Ids are assigned to each trip row and to each detail row nested in it.
		tripEntry.stream().forEach(tripItem -> {
			setAndGetSelectedRowEntryId(tripItem);
			DynamicObjectCollection expenseEntry = tripItem.getDynamicObjectCollection("entryentity");
			expenseEntry.stream().forEach(expenseItem -> setAndGetSelectedRowEntryId(expenseItem));
		});
		//将设置id后的行程分录重新赋值到模型
		this.getModel().setValue("tripentry", tripEntry);
	}

	private Long setAndGetSelectedRowEntryId(DynamicObject entryEntity) {
		Long entryId = (Long) entryEntity.getPkValue();
		// Primary key 0 marks an unsaved row. It gets a new id generated for this bill's entity,
		// and rows that already have one keep it.
		if (Objects.equals(entryId, 0L)) {
			entryId = ORM.create().genLongId(this.getView().getEntityId());
			entryEntity.set("id", entryId);
		}
		return entryId;
	}

	/**
	 * 初始化行程信息
	 */
	private void initTripEntry(IDataModel model) {
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dataEntity.get("tripentry");
		// The trip panel, add button and toolbar are shown only when the first trip row exists.
		if (!dynamicObjectCollection.isEmpty()) {
			DynamicObject tripEntity = dynamicObjectCollection.get(0);
			if (null != tripEntity) {
				this.getView().setVisible(Boolean.TRUE, "flexpanel_mytrip", "btn_addsection", "tbmain");
			}
		}
	}

	private void updateInvoiceLabel() {
		DynamicObjectCollection invoiceHeadEntryDOs = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
		// Count is the number of invoice rows and the amount is the sum of their totalamount, zero
		// when there are none.
		BigDecimal invoiceAmount = invoiceHeadEntryDOs.stream().map(invoiceHeadDO -> invoiceHeadDO.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		Label invoiceCountLab = this.getControl("lbl_invoicecount");
		Label invoiceAmountLab = this.getControl("lbl_totalamount");
		invoiceCountLab.setText(String.valueOf(invoiceHeadEntryDOs.size()));
		Integer amtprecision = 4;
		String sign = "\uffe5";
		DynamicObject currency = (DynamicObject)getModel().getValue("currency");
		DynamicObject company = (DynamicObject)getModel().getValue("company");
		Long invoiceEntryCurrency = SystemParamterUtil.getInvoiceEntryCurrency((Long) company.getPkValue());
        // When the company's invoice currency parameter is set and differs from the header
        // currency, the invoice currency's sign and precision are used and iscurrency is set to
        // true. Otherwise the header currency's are used.
        if (invoiceEntryCurrency != null && !(currency.getPkValue().equals(invoiceEntryCurrency))) {
            String selectPropties = "id,createorg,number,name,enable,sign,amtprecision";
            DynamicObject invoiceCurrency = BusinessDataServiceHelper.loadSingle(invoiceEntryCurrency, "bd_currency",
                    selectPropties);
            getModel().setValue("iscurrency", Boolean.valueOf(true));
		    sign = invoiceCurrency.getString("sign");
		    amtprecision = invoiceCurrency.getInt("amtprecision");
		}
        else {
        	sign = currency.getString("sign");
    	    amtprecision = currency.getInt("amtprecision");
        }

		// The amount is formatted with the current user's money settings.
		String formatMoneyByUser = AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), sign, amtprecision, invoiceAmount);
		invoiceAmountLab.setText(formatMoneyByUser);

	}

	/**
	 * <p>
	 * 选择费用承担公司删除费用明细内不合法的费用项目
	 * </p>
	 * 
	 * @param model
	 * @param valueSet
	 * @param company
	 */
	private void delTripItemByCompanyChange(IDataModel model, ChangeData[] valueSet, DynamicObject company) {
		// Runs only when the first change really changed the value, so a repeated value does not
		// scan the details.
		if (company.getPkValue() != null
			&& !Objects.equals(valueSet[0].getNewValue(), valueSet[0].getOldValue())) {
			QFilter qC = new QFilter("enable", "=", Boolean.TRUE);
			QFilter bdFilter = null;
			Object companyId = company.getPkValue();
			// The company id may be an Integer or a Long. Any other type leaves the base-data
			// filter null.
			if (companyId instanceof Integer) {
				// 按公司获取差旅费用项目的基础资料过滤条件
				Integer compId = (Integer) companyId;
				bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", compId.longValue());
			} else if (companyId instanceof Long) {
				// 按公司获取差旅费用项目的基础资料过滤条件
				bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", (Long) companyId);
			}
			QFilter[] qFilters = new QFilter[]{qC, bdFilter};
			String selectExpensePros = "id,number,longnumber,expenseitemicon,isdefault,isvactax";
			// The allowed items are the enabled trip expense items that are visible to this
			// company, read from cache.
			Map<Object, DynamicObject> tripExpenseitem = BusinessDataServiceHelper.loadFromCache(
				"er_tripexpenseitem", selectExpensePros, qFilters);

			Set<Map.Entry<Object, DynamicObject>> tripExpenseitemEntries = tripExpenseitem.entrySet();
			int length = tripExpenseitemEntries.size();
			Set<Long> itemIdSet = Sets.newHashSetWithExpectedSize(length);
			for (Map.Entry<Object, DynamicObject> tripExpenseitemEntrie : tripExpenseitemEntries) {
				DynamicObject tripExpenseitemObj = tripExpenseitemEntrie.getValue();
				// Only ids are kept, to test each detail row's item.
				itemIdSet.add((Long) tripExpenseitemObj.getPkValue());
			}

			// 费用明细分录
			int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
			DynamicObject dataEntity = model.getDataEntity(true);
			int tripEntrySize = dataEntity.getDynamicObjectCollection("tripentry").size();

			boolean isEntryChange = false;
			if (tripEntrySize > 0) {
				for (int i = 0; i < tripEntrySize; i++) {
					DynamicObjectCollection reimburseDetails = dataEntity
							.getDynamicObjectCollection("tripentry").get(i).getDynamicObjectCollection("entryentity");
					if (reimburseDetails.size() > 0) {
						List<Integer> needRemoveRows = Lists.newArrayList();
						DynamicObjectCollection needRemoveObs = new DynamicObjectCollection();
						for (int j = 0; j < reimburseDetails.size(); j++) {
							DynamicObject reimburseDetail = reimburseDetails.get(j);
							DynamicObject tripItemDO = reimburseDetail.getDynamicObject("expenseitem");
							// Detail rows with no item are kept, and so are rows whose item is in
							// the allowed set.
							if (tripItemDO != null) {
								Long tripItemId = (Long) tripItemDO.getPkValue();
								if (!itemIdSet.contains(tripItemId)) {
									// For the current trip row, rows are removed through the model
									// with their indexes. For other trips they are removed
									// directly from the collection.
									if (tripEntryIndex == i) { // 删除当前行
										needRemoveRows.add(j);
									} else {
										needRemoveObs.add(reimburseDetail);
									}
								}
							}
						}
						if (!needRemoveRows.isEmpty()) {
							model.deleteEntryRows("entryentity",
								needRemoveRows.stream().mapToInt(Integer::intValue).toArray());
							isEntryChange = true;
						}
						if (!needRemoveObs.isEmpty()) {
							reimburseDetails.removeAll(needRemoveObs);
							isEntryChange = true;
						}
					}
				}
			}
			// Amounts are recomputed only if rows were removed. A trip left with no details has
			// its overstandard flag cleared.
			if (isEntryChange) {
				updateMobReimBurseAmount(model);
				if (tripEntrySize > 0) {
					for (int i = 0; i < tripEntrySize; i++) {
						DynamicObjectCollection reimburseDetails = dataEntity
								.getDynamicObjectCollection("tripentry").get(i)
										.getDynamicObjectCollection("entryentity");
						if (reimburseDetails == null || reimburseDetails.size() == 0) {
							getModel().setValue("isoverstd", false, i);
						}
					}
				}
			}
		}
	}

	/**
	 * 关闭页面校验
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// A close carrying a UserCurrentDeptInfo is the bill-type switch from closedCallBack, so
		// the unsaved-data check is turned off for it.
		if ((e.getSource() instanceof BillView) && ((BillView) e.getSource()).getReturnData() instanceof UserCurrentDeptInfo) {
			e.setCheckDataChange(false);
		}
	}
	/**
	 * 复制后在本地缓存中设置行程标准标记
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// A copied bill sets the trip-standard grid flag in the per-request cache for code that
		// reads it during this request.
		ActionLocalCache.get().put(CreateAssignOtherNoEnum.TRIPSTD_GRID_MOB.getVal(), true);
	}

}

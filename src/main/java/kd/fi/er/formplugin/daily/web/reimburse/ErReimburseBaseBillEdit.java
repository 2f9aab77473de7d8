/*
 * Keeps the amounts on daily and public expense reimbursement bills consistent while a user edits
 * them, including loan, application and withholding write-offs, the payable amount and the header
 * totals. Field edits go through propertyChanged, and row adds and deletes, row clicks and
 * operations go to their own handlers; most of these call WriteOffMoneyUtils to sort write-off
 * rows, split amounts and refresh totals. The write-off type is cached in the page cache under
 * "writeOffType". showWoType fills it from the company's setting and falls back to CURR_WO, and
 * the handlers then read that cached value. On red-offset bills, new expense rows are negated, and
 * editing and the red import-invoice button depend on each row's expisredoffset flag. Several
 * handlers save getDataChanged and restore it after writing values from code, so those writes do
 * not leave the bill marked as changed.
 */
package kd.fi.er.formplugin.daily.web.reimburse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ApplyToReimburseAutoCreateLoanRowEnum;
import kd.fi.er.formplugin.daily.web.AbstractExpenseBaseBillPlugin;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.util.AmountQueryAndReimburseUtils;
import kd.fi.er.formplugin.web.ErTripReimAutoWriteDescription;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 日常费用报销、对公费用报销基础单据界面插件
 */
public class ErReimburseBaseBillEdit extends AbstractExpenseBaseBillPlugin implements RowClickEventListener {

	/**
	 * Used by showWoType when no write-off type can be found and by the expense item branch of
	 * propertyChanged.
	 */
	private static Log logger = LogFactory.getLog(ErReimburseBaseBillEdit.class);

	@Override
	public void initialize() {
		super.initialize();
		// Looks up the currency selector first; when the form has no entrycurrency control, the
		// method returns before it registers any grid row-click listener.
		BasedataEdit currencyF7 = this.getControl("entrycurrency");
		if (currencyF7 == null) {// 非承载界面插件，没有entrycurrency字段
			return;
		}
		// Turns off multi-select in the currency picker so each expense row gets exactly one
		// currency.
		currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setMultiSelect(Boolean.FALSE);
		});
		// Every grid that exists on this form sends its row clicks to entryRowClick; a grid
		// missing from the form is skipped, so the same plugin can serve layouts that lack some
		// entries.
		AbstractGrid writeoffmoney = this.getControl("writeoffmoney");
		if(writeoffmoney != null) {
			writeoffmoney.addRowClickListener(this);
		}
		
		AbstractGrid applyGrid = this.getControl("writeoffapply");
		if (applyGrid != null) {
			applyGrid.addRowClickListener(this);
		}
		
		AbstractGrid entryentity = this.getControl("expenseentryentity");
		if(entryentity != null) {
			entryentity.addRowClickListener(this);
		}
		AbstractGrid invoiceentry = this.getControl("invoiceentry");
		if(invoiceentry != null) {
			invoiceentry.addRowClickListener(this);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on items in these two toolbars reach itemClick; advcontoolbarap3 is also the
		// toolbar that itemClick forwards the red import-invoice click to.
		this.addItemClickListeners("advcontoolbarap3", "advcontoolbarap22");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// New bills get the deductible-tax display setting here, and loaded bills get it in
		// afterLoadData.
		CommonServiceHelper.getDeductibleTaxShowType(this.getModel(), this.getView());
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		WriteOffMoneyUtils.showPayAmount(getModel(), this.getControl("totalencashamountlabel"));// 刷新本次核销金额、应付金额、总冲销金额

		// Saves the dirty flag before adjustmenttype is written from code below, and restores it
		// at the end so that opening a red-offset bill does not count as a user change.
		boolean isChanged = getModel().getDataChanged();
		// 支持设置抵扣增值税类型的控制与否
		CommonServiceHelper.getDeductibleTaxShowType(this.getModel(), this.getView());
		//红冲分录置灰
		if (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())
				|| ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String isredoffset = "";
			// Public and daily bills read the red-offset marker from differently named custom
			// parameters on the show parameter.
			if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
				isredoffset = (String) formShowParameter.getCustomParam("isredoffset");
			} else {
				isredoffset = (String) formShowParameter.getCustomParam("dailyreimisredoffset");
			}
			// Only the exact string "true" sets the adjustment type; a missing parameter or any
			// other value leaves adjustmenttype unchanged.
			if ("true".equals(isredoffset)) {
				this.getModel().setValue("adjustmenttype", "isredoffset");
			}
		}
		getModel().setDataChanged(isChanged);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Container advconapoffapply = null;
		advconapoffapply = getControl("advconapoffapply");
		if (advconapoffapply != null) {
			// Each write-off panel is collapsed when its entry has no rows and expanded otherwise,
			// so the state follows the loaded data on every bind.
			if (this.getModel().getEntryRowCount("writeoffapply") > 0) {
				advconapoffapply.setCollapse(false);
			} else {
				advconapoffapply.setCollapse(true);
			}
		}
		Container withholdingentry = getControl("whadvconap");
		if (withholdingentry != null) {
			if (this.getModel().getEntryRowCount("withholdingentry") == 0) { // 预提核销分录是空的
				withholdingentry.setCollapse(true);
			} else {
				withholdingentry.setCollapse(false);
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Saves the dirty flag, which is restored after the write-off type, the default account
		// row and the copy or push recalculation have written into the model.
		boolean dataChange = getModel().getDataChanged();
		//根据公司显示核销方式
		if (getWriteOffType() == null) {
			showWoType();
		}
		//显示发票附件单据体
		PublicBillUtil.showInvoiceEntry(getView());
		// 从单据查询带过来的会计币金额，存储到本币冲销的当前冲销金额控件中。这些冲销金额是无法修改的
		AmountQueryAndReimburseUtils.setExpenseInfoFromQueryAmount(this);
		
		IDataModel dataModel = this.getModel();
		//补充账户分录
		String billStatus = (String)dataModel.getValue("billstatus");
		// A default account row is added only when the bill has no account rows and its status is
		// "A" or "D"; isPublicContractBiz bills are left without one.
		int rowcount = this.getModel().getEntryRowCount("accountentry");
		if (rowcount == 0 && ("A".equals(billStatus) || "D".equals(billStatus))) {
			if (!this.isPublicContractBiz()) {
				CoreBaseBillServiceHelper.initDefaultAccountEntry(dataModel);
			}
		}
		
		// 复制、下推重新计算
		if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()
				|| Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("iscopy"))) {

			// Recalculation for bills created by push or copy relies on the first expense row's
			// approved accounting amount.
			DynamicObjectCollection expense = dataModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
			if(expense != null && expense.size() > 0) {
				// The value is first set to 0 between beginInit and endInit, which raises no
				// change event, and then set back to the old value outside init. For example, 500
				// becomes 0 silently and is then set to 500, which raises a change from 0 to 500.
				// That runs the expeapprovecurramount branch of propertyChanged and rebuilds the
				// write-off split from the copied data.
				BigDecimal approveCurrAmountOld = (BigDecimal)dataModel.getValue("expeapprovecurramount", 0);
				dataModel.beginInit();
				dataModel.setValue("expeapprovecurramount", 0, 0);
				dataModel.endInit();
				dataModel.setValue("expeapprovecurramount", approveCurrAmountOld, 0);
			}
			// The payable label is refreshed for pushed or copied bills even when they have no
			// expense rows.
			WriteOffMoneyUtils.showPayAmount(dataModel, (Label)this.getControl("totalencashamountlabel"));
		}
		getModel().setDataChanged(dataChange);

		// Row locking applies only to daily or public reimbursement bills whose status is "E", "F"
		// or "G".
		if ((ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())
				|| ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId()))
				&& ("E".equals(dataModel.getValue("billstatus"))
						|| "F".equals(dataModel.getValue("billstatus"))
						|| "G".equals(dataModel.getValue("billstatus")))) {
			DynamicObjectCollection entryEntity = dataModel.getEntryEntity("expenseentryentity");
			Object adjustmenttype = dataModel.getValue("adjustmenttype");
			// With no adjustment type or "ischangeinvoice", both amount columns are locked on
			// every row. With "isredoffset", they are locked only on rows whose expisredoffset is
			// false, so the red-offset rows stay editable. With "isstopreim", only expenseamount
			// is locked.
			if (adjustmenttype == null || StringUtils.isEmpty(dataModel.getValue("adjustmenttype").toString())
					|| ("ischangeinvoice").equals(dataModel.getValue("adjustmenttype").toString())) {
				for (int i = 0; i < entryEntity.size(); i++) {
					this.getView().setEnable(Boolean.FALSE, i, new String[] { "expenseamount", "expeapproveamount"});
				}
			} else if (StringUtils.equals(dataModel.getValue("adjustmenttype").toString(), "isredoffset")) {
				for (int i = 0; i < entryEntity.size(); i++) {
					Boolean expredoffset = (Boolean)dataModel.getValue("expisredoffset", i);
					if (!expredoffset) {
						this.getView().setEnable(Boolean.FALSE, i, new String[]{"expenseamount", "expeapproveamount"});
					}
				}
			} else if (StringUtils.equals(dataModel.getValue("adjustmenttype").toString(), "isstopreim")) {// 停再报调整分录不可编辑
				for (int i = 0; i < entryEntity.size(); i++) {
					this.getView().setEnable(Boolean.FALSE, i, new String[] { "expenseamount"});
				}
			}
			DynamicObjectCollection accEntry = dataModel.getEntryEntity("accountentry");
			if (accEntry != null && accEntry.size() > 0) {
				// The column change goes through the client view proxy service and is skipped when
				// that service is not available.
				IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
				if (adjustmenttype != null
						&& StringUtils.equals(dataModel.getValue("adjustmenttype").toString(), "isredoffset")) {// 红冲单据，反冲应收金额不可编辑
					if (proxy != null) {
						proxy.invokeControlMethod("accountentry", "setColProp", "orireceiveamount", "l", 0);
					}
				}
			}
		}
	}

	/**
	 * Returns true only for a public reimbursement bill that WriteOffMoneyUtils.isContract accepts
	 * and that has more expense rows than account rows. For example, 3 expense rows and 2 account
	 * rows give true, while any daily bill gives false. Callers use the result to skip creating
	 * the default account row and to take the contract path in propertyChanged.
	 */
	private boolean isPublicContractBiz() {
		boolean flag = false;
		String entityId = this.getView().getEntityId();
		if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) { // 对公费用报销单，不控制超额提示框
			IDataModel model = this.getModel();
			model.getDataEntity().getString("detailtype");
			DynamicObjectCollection accColl = model.getDataEntity().getDynamicObjectCollection("accountentry");
			DynamicObjectCollection expColl = model.getDataEntity().getDynamicObjectCollection("expenseentryentity");
			if (WriteOffMoneyUtils.isContract(this.getModel()) && (expColl.size() > accColl.size())) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Resolves the write-off type from the bill's company and writes it to the model and the page
	 * cache, so the cache is filled on every path through this method.
	 */
	private void showWoType() {
		DynamicObject company = (DynamicObject) this.getModel().getValue("company");
		if (company == null) {
			// The "ok" callback id sends the user to confirmCallBack, which closes the form once
			// the message is dismissed; the type is still set below so the handlers that run
			// meanwhile have a value.
			this.getView().showMessage(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErReimburseBaseBillEdit_0",
					"fi-er-formplugin", new Object[0]), MessageTypes.Permission, new ConfirmCallBackListener("ok", this));
			logger.warn("申请人公司为空, 核销方式默认为：本位币冲销");
			Object woType = WriteOffTypeEnum.CURR_WO.getValue();
			setModelWoType(woType);
			return;
		}
		Object woType = ErCommonUtils.getLoanCheckType(Long.parseLong(company.getPkValue().toString()));
		// A company with no configured type, whether null or an empty string, falls back to
		// CURR_WO, the same default used when there is no company.
		if ((woType == null) || (woType.toString().isEmpty())) {
			logger.warn(String.format("公司 {%s}：未设置核销方式", company.getPkValue()));
			woType = WriteOffTypeEnum.CURR_WO.getValue();
		}
		setModelWoType(woType);
	}

	private void setModelWoType(Object woType) {
		// Writes writeofftype without leaving the bill marked as changed, then caches the type's
		// string form for the handlers.
		boolean dataChange = this.getModel().getDataChanged();
		this.getModel().setValue("writeofftype", woType);
		this.getModel().setDataChanged(dataChange);
		setWriteOffType(woType.toString());
	}

	private void setWriteOffType(String writeOffType) {
		// The page cache keeps the value across requests for the same page, and each handler reads
		// it through getWriteOffType.
		this.getPageCache().put("writeOffType", writeOffType);
	}

	private String getWriteOffType() {
		// Returns null until showWoType has run for this page.
		return this.getPageCache().get("writeOffType");
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Reacts only to the "ok" callback that showWoType registers; on a non-list view it clears
		// the dirty flag before closing.
		if ("ok".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
			if (!(this.getView() instanceof ListView)) {
				this.getModel().setDataChanged(false);
			}
			this.getView().close();
		}
	}
	
	

	/**
	 * 字段属性变更事件，处理核销金额等字段的联动逻辑
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();// 变更的字段
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change record is read, so when one event covers several rows, only the
		// first row's index and values drive the logic below.
		Object propValue = valueSet[0].getNewValue();// 新值
		Object oldValue = valueSet[0].getOldValue();// 旧值
		int rowIndex = valueSet[0].getRowIndex();// 分录行索引
		IDataModel dataModel = this.getModel();
		switch (propName) {
		case "expeapprovecurramount":
			// Fills the write-off type lazily if it is still missing, because every
			// WriteOffMoneyUtils call below receives it.
			String writeOffType = this.getWriteOffType();
			if (writeOffType == null) {
				showWoType();
			}
			if (!this.isPublicContractBiz()) {
				// 排序
				WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
				// 将报销金额拆分到费用明细核销分录
				WriteOffMoneyUtils.writeOffMoney(dataModel, this.getWriteOffType(), this.getView());
				// 刷新费用核销中反冲冲销金额
				WriteOffMoneyUtils.refreshReceiveAmount(dataModel, this.getWriteOffType(), this.getView());
				WriteOffMoneyUtils.showPayAmount(dataModel, (Label)this.getControl("totalencashamountlabel"));// 刷新本次核销金额、应付金额、总冲销金额
				// 刷新单据头报销总金额（报销的合计）
				refreshBillHeadAmount(dataModel);
				// 实际报销金额 更新为 会计币总金额
				this.getView().updateView("reimburseamount");
				// The total loan write-off equals the sum of curraccloanamount over all
				// writeoffmoney rows, taken after the split above has refreshed those rows.
				dataModel.setValue("totalaccloanamount", AmountUtils.getEntryAmount(dataModel, "writeoffmoney", "curraccloanamount"));

				this.getView().updateView("expeapprovecurramount", rowIndex);
				
				this.getView().updateView("exchangerate", rowIndex);
				this.getView().updateView("expeapproveamount", rowIndex);
			
				// 有预提核销分录时，刷新同币别预提行的本次核销金额、本次核销会计币金额
				if (dataModel.getEntryRowCount("withholdingentry") > 0) {
					DynamicObject entrycurrency = (DynamicObject) dataModel.getValue("entrycurrency", rowIndex);
					DynamicObjectCollection dynamicObjectCollection;
					dynamicObjectCollection = dataModel.getDataEntity(true).getDynamicObjectCollection("withholdingentry");
					for (int i = 0; i < dynamicObjectCollection.size(); i++) {
						DynamicObject whcurrency = (DynamicObject) dynamicObjectCollection.get(i).get("whcurrency");
						if (entrycurrency != null && whcurrency != null
								&& entrycurrency.getPkValue().equals(whcurrency.getPkValue())) {
							this.getView().updateView("whbursedamount", i);
							this.getView().updateView("whbursedcurramount", i);
						}
					}
				}
			} else {
				// 排序
				WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
				// 将报销金额拆分到费用明细核销分录
				WriteOffMoneyUtils.writeOffMoney(dataModel, this.getWriteOffType(), this.getView());
				// The contract path computes the payable amount directly rather than refreshing
				// receive amounts as the non-contract path does.
				AmountObject payAmountObject = WriteOffMoneyUtils.calculatePayAmount(dataModel, this.getWriteOffType(), this.getView());
				// 计算实际应付金额
				BigDecimal currPayAmount = payAmountObject.getCurrAmount();
				// A payable amount that is not positive is stored as zero: -20 becomes 0, and 150
				// is stored as 150.
				if (currPayAmount.compareTo(BigDecimal.ZERO) <= 0) {
					dataModel.setValue("payamount", BigDecimal.ZERO);
				} else {
					dataModel.setValue("payamount", currPayAmount);
				}
				refreshBillHeadAmount(dataModel);
				dataModel.setValue("totalaccloanamount", AmountUtils.getEntryAmount(dataModel, "writeoffmoney", "curraccloanamount"));

				WriteOffMoneyUtils.showPayAmount(dataModel, (Label)this.getControl("totalencashamountlabel"));// 刷新本次核销金额、应付金额、总冲销金额
			}
			break;
		case "accloanamount":// 借款核销
			// The accounting and original loan amounts of the row are read first, so the limit
			// check below can compare and copy them.
			BigDecimal loanAmount = ((BigDecimal) this.getModel().getValue("loanamount", rowIndex));
			BigDecimal currloanamount = ((BigDecimal) this.getModel().getValue("currloanamount", rowIndex));
			BigDecimal writeOffAmount = ((BigDecimal) propValue);
			// Acts only under ORGI_WO; with other types, an edit to the original loan write-off
			// amount changes nothing else here.
			if (this.getWriteOffType().equals(WriteOffTypeEnum.ORGI_WO.getValue())) {// 原币冲销
				// If the loan currency is not among the expense currencies, the validator zeroes
				// both amounts and the method stops.
				if (!updateWoAmountValidator(dataModel, rowIndex)) {
					return;
				}

				// An amount above the loan balance is replaced by the old value, which raises a
				// new change for that value. An amount equal to the balance copies currloanamount
				// exactly so that converting with the rate cannot cause rounding drift. For
				// example, writing off all 1000 of a loan whose accounting amount is 7000 stores
				// 7000.
				if (writeOffAmount.compareTo(loanAmount) > 0) {
					this.getModel().setValue(propName, oldValue, rowIndex);
				} else {
					if (writeOffAmount.compareTo(loanAmount) == 0) { // 核销金额等于借款金额
						this.getModel().setValue("curraccloanamount", currloanamount, rowIndex);
					} else {
						AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propValue, "curraccloanamount", "loanexchangerate",
								"loancurrency", "writeoffquotetype", rowIndex);
					}
				}
			}
			break;
		case "reimbursedamount":// 申请核销原币金额
			if (this.getWriteOffType().equals(WriteOffTypeEnum.ORGI_WO.getValue())) {// 原币冲销
				if (!updateWoApplyValidator(dataModel, "applycurrency", "reimbursedamount", "reimbursedcurramount",
						rowIndex)) {
					return;
				}

				// The accounting amount is recomputed inside init so the reimbursedcurramount
				// branch does not run and convert back; the view is then refreshed explicitly.
				this.getModel().beginInit();
				AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propValue, "reimbursedcurramount",
						"applyexchangerate", "applycurrency", "writeoffapplyquotetype", rowIndex);
				this.getView().updateView("reimbursedcurramount", rowIndex);
				this.getModel().endInit();
			}
			break;
		case "reimbursedcurramount":// 申请核销会计币金额
			String writeType = this.getWriteOffType();
			// Skipped under ORGI_WO, where the original amount drives the accounting amount and
			// not the other way round.
			if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeType)) {
				return;
			}
			this.getModel().beginInit();
			BigDecimal exchangeRate = ObjectUtils
					.defaultIfNull((BigDecimal) dataModel.getValue("applyexchangerate", rowIndex), BigDecimal.ONE);
			String quoteType = ObjectUtils
					.defaultIfNull((String) dataModel.getValue("writeoffapplyquotetype", rowIndex), "0");
			BigDecimal currAmount = (BigDecimal) propValue;
			BigDecimal orgiAmount;
			// With quote type "0", the accounting amount is divided by the rate, and a zero rate
			// is treated as 1. Any other quote type multiplies. For example, 700 at rate 7 with
			// quote "0" gives 100.00 when the currency precision is 2.
			if (StringUtils.equals("0", quoteType)) {
				exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
				orgiAmount = currAmount.divide(exchangeRate,
						AmountUtils.getCurrencyPrecision(dataModel, "applycurrency"), RoundingMode.HALF_UP);
			} else {
				orgiAmount = currAmount.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(dataModel, "applycurrency"), RoundingMode.HALF_UP);
			}
			// Written inside init so the reimbursedamount branch does not fire and recompute the
			// accounting amount from this result.
			dataModel.setValue("reimbursedamount", orgiAmount, rowIndex);
			this.getModel().endInit();
			this.getView().updateView("reimbursedamount", rowIndex);
			break;
		case "curraccloanamount":// 借款核销
			BigDecimal currLoanAmoun = (BigDecimal) this.getModel().getValue("currloanamount", rowIndex);
			BigDecimal writeOffCurrAmount = (BigDecimal) propValue;
			// Under CURR_WO, an amount above the accounting loan balance reverts to the old value.
			// An amount equal to the balance copies the full original loanamount and refreshes the
			// encashed amounts. Any smaller amount continues to curCheckLoanAmountChange.
			if (this.getWriteOffType().equals(WriteOffTypeEnum.CURR_WO.getValue())) {

				if (writeOffCurrAmount.compareTo(currLoanAmoun) > 0) {
					this.getModel().setValue(propName, oldValue, rowIndex);
					break;
				} else {
					if (writeOffCurrAmount.compareTo(currLoanAmoun) == 0) { // 核销金额等于借款金额
						BigDecimal loanamount = (BigDecimal) this.getModel().getValue("loanamount", rowIndex);
						dataModel.setValue("accloanamount", loanamount, rowIndex);
						this.refreshEncashedAmount(dataModel);
						break;
					}
				}
			}
			// Reached by a partial CURR_WO write-off, and by any edit under other types, where
			// curCheckLoanAmountChange only refreshes the encashed amounts.
			this.curCheckLoanAmountChange(propValue, rowIndex, dataModel);
			break;
		case "company":// 申请人改
		case "applier":
			// Re-resolves the write-off type for the new company or applier and clears every
			// writeoffmoney row, so loan write-offs have to be chosen again.
			showWoType();
			dataModel.deleteEntryData("writeoffmoney");
			break;
		case "org":// 申请部门改
			Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
			String range = SystemParamterUtil.getLoanDrawRange(companyId);
			// With any other range value, the existing loan write-off rows are kept when the
			// department changes.
			if (StringUtils.equals(range, "2")) {// 部门内冲销
				dataModel.deleteEntryData("writeoffmoney");
			}
			break;
		case "expenseitem":// 费用项目修改
			Object description = this.getModel().getValue("description");
			// The description is filled automatically only when it is null or empty; text that is
			// already there is kept.
			if (description != null && !((String) description).isEmpty()) {
				//说明已经填写过了，直接跳过
			} else {
				logger.info("come in there one , description : " + description);
				ErTripReimAutoWriteDescription.setDiscription(this.getView());
			}
			break;
		case "proxytax":
			// Only switching proxytax on refreshes the encashed amounts; switching it off has no
			// effect here.
			if (Boolean.TRUE.equals(propValue)) {
				refreshEncashedAmount(dataModel);
			}
			break;
		case "currency":
			WriteOffMoneyUtils.showPayAmount(dataModel, (Label)this.getControl("totalencashamountlabel"));// 刷新本次核销金额、应付金额、总冲销金额
			break;
		case "whbursedamount":
			// Acts only under ORGI_WO; the validator zeroes both withholding amounts and stops
			// when the row's currency is not among the expense currencies.
			if (this.getWriteOffType().equals(WriteOffTypeEnum.ORGI_WO.getValue())) {// 原币冲销
				if (!updateWoApplyValidator(dataModel, "whcurrency", "whbursedamount", "whbursedcurramount",
						rowIndex)) {
					return;
				}

				BigDecimal whbursedamount = (BigDecimal) propValue;
				BigDecimal orgiwhbalanceamount = (BigDecimal) dataModel.getValue("orgiwhbalanceamount", rowIndex);
				BigDecimal whbalanceamount = (BigDecimal) dataModel.getValue("whbalanceamount", rowIndex);
				// Writing off the full original balance copies the accounting balance exactly, so
				// rounding cannot leave a remainder.
				if (whbursedamount.compareTo(orgiwhbalanceamount) == 0) { // 申请核销原币金额等于预提余额原币金额，
					this.getModel().setValue("whbursedcurramount", whbalanceamount, rowIndex);
					break;
				}
				int precision = AmountUtils.getCurrencyPrecision(dataModel, "currency");
				String whquotetype = (String) dataModel.getValue("whquotetype", rowIndex);
				BigDecimal whexchangerate = (BigDecimal) dataModel.getValue("whexchangerate", rowIndex);
				// With quote type "0", the amount is multiplied by the rate, and otherwise it is
				// divided, at the precision of the header currency. For example, 100 at rate 7
				// with quote "0" gives 700.00. The resulting whbursedcurramount change does
				// nothing here, because that branch acts only under CURR_WO.
				BigDecimal whbursedcurramount = org.apache.commons.lang.StringUtils.equals("0", whquotetype)
						? whbursedamount.multiply(whexchangerate).setScale(precision, RoundingMode.HALF_UP)
						: whbursedamount.divide(whexchangerate, precision, RoundingMode.HALF_UP);
				this.getModel().setValue("whbursedcurramount", whbursedcurramount, rowIndex);
			}
			break;
		case "whbursedcurramount":
			// This mirrors the whbursedamount branch for CURR_WO, converting the accounting amount
			// back to the original amount.
			if (this.getWriteOffType().equals(WriteOffTypeEnum.CURR_WO.getValue())) {
				BigDecimal whbalanceamount = (BigDecimal) dataModel.getValue("whbalanceamount", rowIndex);
				BigDecimal orgiwhbalanceamount = (BigDecimal) dataModel.getValue("orgiwhbalanceamount", rowIndex);
				BigDecimal whbursedcurramount = (BigDecimal) propValue;
				// Writing off the full accounting balance copies the original balance exactly, so
				// rounding cannot leave a remainder.
				if (whbursedcurramount.compareTo(whbalanceamount) == 0) { // 本次核销会计币金额等于预提余额会计币金额，
					this.getModel().setValue("whbursedamount", orgiwhbalanceamount, rowIndex);
					break;
				}
				String whquotetype = (String)this.getModel().getValue("whquotetype", rowIndex);
				BigDecimal whexchangerate = (BigDecimal) dataModel.getValue("whexchangerate", rowIndex);
				DynamicObject accCurrency = (DynamicObject) dataModel.getValue("whcurrency", 0);
				// Precision comes from the currency of withholding row 0, not from the edited row.
				int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(accCurrency));
				// With quote type "0", the amount is divided by the rate, and otherwise it is
				// multiplied. For example, 700 at rate 7 with quote "0" gives 100.00. Setting
				// whbursedamount raises its branch, which acts only under ORGI_WO, so the two
				// branches do not call each other back and forth.
				BigDecimal whbursedamount = org.apache.commons.lang.StringUtils.equals("0", whquotetype)
						? whbursedcurramount.divide(whexchangerate, amountPrecision, RoundingMode.HALF_UP)
						: whbursedcurramount.multiply(whexchangerate).setScale(amountPrecision, RoundingMode.HALF_UP);
				dataModel.setValue("whbursedamount", whbursedamount, rowIndex);
			}
			break;
		case "entrycostcompany":// 成本公司
			int entryRowCount = dataModel.getEntryRowCount("expenseentryentity");
			//费用明细有数据且费用项目校验不通过时清空费用项目
			if (entryRowCount > 0 && !this.checkExpenseItem(rowIndex)) {
				dataModel.setValue("expenseitem", null, rowIndex);
			}
			break;
		case "costcompany":
		case "automapinvoice":
			// Both fields decide whether the invoice entry is shown, so its visibility is worked
			// out again.
			PublicBillUtil.showInvoiceEntry(getView());
			break;
		default:
			break;
		}
	}

	/**
	 * 控制费用项目和成本公司、申请部门的关联准确性
	 */
	private boolean checkExpenseItem(int rowIndex) {
		// A row with no expense item always passes; otherwise ExpenseItemServiceHelper checks the
		// item against the row.
		Long expItemId = ErCommonUtils.getPk(this.getModel().getValue("expenseitem", rowIndex));
		if(expItemId == null) {
			return true;
		} else {
			return ExpenseItemServiceHelper.checkExpenseItem(this.getModel(), rowIndex, expItemId);
		}
	}

	/**
	 * 当前币种冲销，修改借款核销会计币金额时换算原币金额并刷新实际应还款
	 */
	private void curCheckLoanAmountChange(Object propValue, int rowIndex, IDataModel dataModel) {
		// Under CURR_WO, converts the accounting write-off amount to the original amount. Quote
		// type "0", also used when the field is missing or null, divides by loanexchangerate; any
		// other quote type multiplies. For example, 700 at rate 7 gives 100. The result is rounded
		// to the precision of that row's accloanamount field.
		if (WriteOffTypeEnum.CURR_WO.getValue().equals(this.getWriteOffType())) {
			dataModel.beginInit();
			BigDecimal exchangeRate1 = (BigDecimal) dataModel.getValue("loanexchangerate", rowIndex);
			DynamicObject curWriteOffMoneyEntity = dataModel.getDataEntity(true)
					.getDynamicObjectCollection("writeoffmoney").get(rowIndex);
			BigDecimal currAmount = BigDecimal.ZERO;
			String quoteType = !StringUtils.isEmpty("writeoffquotetype")
					&& dataModel.getProperty("writeoffquotetype") != null
							? ObjectUtils.defaultIfNull((String) dataModel.getValue("writeoffquotetype", rowIndex),
									"0")
							: "0";
			if (StringUtils.equals("0", quoteType)) {
				currAmount = ((BigDecimal) propValue).divide(exchangeRate1,
						AmountUtils.getAmountFieldPrecision(curWriteOffMoneyEntity, "accloanamount"),
						RoundingMode.HALF_UP);
			} else {
				currAmount = ((BigDecimal) propValue).multiply(exchangeRate1).setScale(
						AmountUtils.getAmountFieldPrecision(curWriteOffMoneyEntity, "accloanamount"),
						RoundingMode.HALF_UP);
			}
			// Written inside init so the accloanamount branch of propertyChanged does not run on
			// this converted value.
			dataModel.setValue("accloanamount", currAmount, rowIndex);
			dataModel.endInit();
			this.getView().updateView("accloanamount", rowIndex);
		}
		// Runs for every write-off type, so any edit to the accounting loan amount refreshes the
		// encashed amounts.
		refreshEncashedAmount(dataModel);
	}

	/**
	 * 原币冲销时，借款金额校验
	 */
	private boolean updateWoAmountValidator(IDataModel dataModel, int rowIndex) {
		boolean resultFlag = true;
		Set<Long> currencyIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
		DynamicObject writeOffCurrency = (DynamicObject) dataModel.getValue("loancurrency", rowIndex);// 借款币别
		BigDecimal woAloanAmount = (BigDecimal) dataModel.getValue("accloanamount", rowIndex);// 本次冲销金额（原币）
		// The check fails only when the loan currency is set, is missing from the expense
		// currencies and has a positive write-off amount; a null or zero amount always passes.
		if (writeOffCurrency != null && !currencyIds.contains(writeOffCurrency.getPkValue()) && woAloanAmount != null
				&& woAloanAmount.compareTo(BigDecimal.ZERO) > 0) {
			resultFlag = false;
			this.getView().showTipNotification(
					ResManager.loadKDString("该币种不在费用明细中，无法冲销。", "ErReimburseBaseBillEdit_1", "fi-er-formplugin", new Object[0]));
			// Zeroing both fields raises another accloanamount change, which passes this check
			// because the amount is now 0.
			dataModel.setValue("accloanamount", 0.0, rowIndex);
			dataModel.setValue("curraccloanamount", 0.0, rowIndex);
		}
		return resultFlag;
	}

	/**
	 * 原币冲销时，核销币别与核销原币金额校验
	 */
	private boolean updateWoApplyValidator(IDataModel dataModel, String currencyfile, String orgiamount, String amount,
			int rowIndex) {
		boolean resultFlag = true;
		Set<Long> currencyIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
		DynamicObject writeOffCurrency = (DynamicObject) dataModel.getValue(currencyfile, rowIndex);// 核销币别
		BigDecimal woAloanAmount = (BigDecimal) dataModel.getValue(orgiamount, rowIndex);// 本次冲销金额（原币）
		if (writeOffCurrency != null && !currencyIds.contains(writeOffCurrency.getPkValue()) && woAloanAmount != null
				&& woAloanAmount.compareTo(BigDecimal.ZERO) > 0) {
			resultFlag = false;
			this.getView().showTipNotification(
					ResManager.loadKDString("该币种不在费用明细中，无法冲销。", "ErReimburseBaseBillEdit_1", "fi-er-formplugin", new Object[0]));
			dataModel.setValue(orgiamount, 0.0, rowIndex);
			dataModel.setValue(amount, 0.0, rowIndex);
		}
		return resultFlag;
	}

	/**
	 * 分录行单击事件
	 */
	@Override
	public void entryRowClick(RowClickEvent event) {
		int rowIndex = event.getRow();
		IFormView view = this.getView();

		EntryGrid source = (EntryGrid) event.getSource();
		IDataModel model = this.getModel();
		String key = source.getKey();

		// With no row selected, only the red import-invoice button on the expense grid of a
		// red-offset bill is handled: it is enabled, and nothing is disabled.
		if (rowIndex == -1) {// 未选中行时行索引为-1
			if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())
					|| ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId())) {
				if ("expenseentryentity".equals(key)
						&& (model.getValue("adjustmenttype") != null
								&& "isredoffset".equals(model.getValue("adjustmenttype").toString()))) {
					view.setEnable(Boolean.TRUE, new String[] { "redexpenseimportinvoice" });
				}
			}
			return;
		}

		switch (key) {
		case "writeoffmoney":
			// 对公报销单关联项目单据&&费用承担对象类型=项目-> 借款核销分录“删除借款核销”可用
			String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
			// For a public bill with project relation set to "2" and detailtype biztype_project,
			// the delete-loan button stays enabled on every row.
			if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId()) && "2".equals(applyprojectbillRelated)
					&& "biztype_project".equals(model.getValue("detailtype"))) {
				this.getView().setEnable(true, new String[] { "deleteloancheck11" });
			} else {
				String autoCreate = ErStdConfig.get("applytoreimburse.autocreateloanrow");
				// When loan rows are created automatically, each clicked row enables or disables
				// the delete button through its sourcesign.
				if (ApplyToReimburseAutoCreateLoanRowEnum.AUTO_CREATE_LOANROW.getValue().equals(autoCreate)) {
					// 根据来源标识控制删除按钮是否可用
					lockButton("writeoffmoney", "sourcesign", "deleteloancheck11", rowIndex);
				}
			}
			break;
		case "expenseentryentity":
			if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())
					|| ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId())) {
				if ((model.getValue("adjustmenttype") != null
						&& "isredoffset".equals(model.getValue("adjustmenttype").toString()))) {
					// On red-offset bills, the import-invoice button is enabled only when every
					// selected row is a red-offset row; a single non-red row disables it, and an
					// empty selection leaves it enabled.
					int[] selectedExpenseEntryRows = source.getSelectRows();
					Boolean isEnable = Boolean.TRUE;
					for (int i = 0; i < selectedExpenseEntryRows.length; i++) {
						Boolean expisredoffset = (Boolean)model.getValue("expisredoffset", selectedExpenseEntryRows[i]);
						if (!expisredoffset) {
							isEnable = Boolean.FALSE;
							break;
						}
					}
					view.setEnable(isEnable, new String[] { "redexpenseimportinvoice" });
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Enables the button when the row's flag is false and disables it when the flag is true. For
	 * example, a row with sourcesign true disables deleteloancheck11.
	 */
	private void lockButton(String entryName, String signName, String buttonName, int rowIndex) {
		DynamicObjectCollection entry = this.getModel().getEntryEntity(entryName);
		DynamicObject entryRow = entry.get(rowIndex);
		Boolean enble = (Boolean) entryRow.getBoolean(signName);
		this.getView().setEnable(!enble, new String[] { buttonName });
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel dataModel = this.getModel();
		switch (entryName) {
		case "expenseentryentity":
			// Deleting expense rows runs the same sort, split and refresh chain as an edit to the
			// approved amount, because the amounts to be written off have changed.
			WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
			WriteOffMoneyUtils.writeOffMoney(dataModel, this.getWriteOffType(), this.getView());
			WriteOffMoneyUtils.refreshReceiveAmount(dataModel, this.getWriteOffType(), this.getView());
			WriteOffMoneyUtils.showPayAmount(dataModel, (Label)this.getControl("totalencashamountlabel"));// 刷新本次核销金额、应付金额、总冲销金额
			if (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())
					|| ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
				WriteOffMoneyUtils.refreshBillHeadAmount(dataModel);
				this.getView().updateView("reimburseamount");
				// 删除费用分录后，根据上一行是否红冲分录控制导入发票按钮
				if (dataModel.getProperty("adjustmenttype") != null
						&& dataModel.getValue("adjustmenttype") != null
						&& "isredoffset".equals(dataModel.getValue("adjustmenttype").toString())) {
					int[] row = e.getRowIndexs();// 费用删除行
					// The button follows expisredoffset on the row above the first deleted row.
					if(row != null && row.length > 0 && row[0] > 0) {
						// This reads the row above the first deleted one. Deleting row 0 leaves the button as is.
						int rowIdex = row[0] - 1; // 删除行的上一行索引
						Boolean expisredoffset = (Boolean) dataModel.getValue("expisredoffset", rowIdex);
						if (!expisredoffset) {
							this.getView().setEnable(Boolean.FALSE, new String[] { "redexpenseimportinvoice" });
						} else {
							this.getView().setEnable(Boolean.TRUE, new String[] { "redexpenseimportinvoice" });
						}
						
					}
				}
			}
			break;
		case "writeoffmoney":
			// Removing a loan write-off row changes the amount still to repay, so the encashed
			// amounts are recalculated.
			refreshEncashedAmount(dataModel);
			break;
		case "withholdingentry":// 预提核销分录删除一行
			// Withholding amounts are reallocated by original amount under ORGI_WO; any other
			// value, including a missing type, uses the accounting-amount path.
			if (WriteOffTypeEnum.ORGI_WO.getValue().equals(this.getWriteOffType())) {
				WriteOffMoneyUtils.writeoffWithholdingByOrgiCurrcy(dataModel);
			} else {
				WriteOffMoneyUtils.writeoffWithholdingByCurrcy(dataModel);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
		super.afterDeleteEntry(e);
		String name = e.getEntryProp().getName();
		// Clearing the whole expense entry runs the same write-off chain as a row delete, without
		// the header refresh and button handling that afterDeleteRow adds.
		if ("expenseentryentity".equals(name)) {
			WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
			WriteOffMoneyUtils.writeOffMoney(this.getModel(), this.getWriteOffType(), this.getView());
			WriteOffMoneyUtils.refreshReceiveAmount(this.getModel(), this.getWriteOffType(), this.getView());
			WriteOffMoneyUtils.showPayAmount(this.getModel(), (Label)this.getControl("totalencashamountlabel"));// 刷新本次核销金额、应付金额、总冲销金额
		}
	}
	
	/**
	 * 刷新实际应还款金额，同时刷新本次核销金额等字段
	 */
	protected void refreshEncashedAmount(IDataModel dataModel) {
		// Passes the cached write-off type on, so it works as expected only after the type has
		// been resolved.
		WriteOffMoneyUtils.refreshEncashedAmount(this.getWriteOffType(), dataModel, this.getView());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		IDataModel model = this.getModel();
		EntryGrid expenseEntryGrid = this.getControl("expenseentryentity");
		// Save and Submit refresh the header totals and the unpaid amount before the operation
		// runs, so the stored values match the entries.
		if (operate instanceof Save || operate instanceof Submit) {
			// 保存、提交前刷新单据头金额
			refreshBillHeadAmount(this.getModel());
			//回写未付金额
			PublicBillUtil.calNonpayAmount(model, this.getView());

		}
		// These row checks apply only to daily reimbursement bills; the message shows the row
		// index plus one, so index 2 appears as row 3.
		if (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())) {
			Boolean expisredoffset = Boolean.FALSE;
			switch (operateKey) {
			case "copyentryrowforred":
				int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
				// Red-offsetting stops and the operation is cancelled at the first selected row
				// that is already a red-offset row.
				for (int i = 0; i < selectedExpenseEntryRowsArr.length; i++) {//判断选中的行是否有红冲分录，如果有提示
					expisredoffset = (Boolean) model.getValue("expisredoffset", selectedExpenseEntryRowsArr[i]);
					if (expisredoffset) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行明细为红冲分录，无法再进行红冲。",
								"PublicReimBillEdit_4", "fi-er-formplugin", new Object[] {}), selectedExpenseEntryRowsArr[i] + 1));
						args.setCancel(true);
						return;
					}
				}
				break;
			case "deleteexpentry":
				int[] selectedExpenseEntryRows = expenseEntryGrid.getSelectRows();
				// Deleting stops and the operation is cancelled at the first selected row that is
				// not a red-offset row, so this operation can remove only red-offset rows.
				for (int i = 0; i < selectedExpenseEntryRows.length; i++) {// 判断选中的行是否有非红冲分录，如果有提示
					expisredoffset = (Boolean) model.getValue("expisredoffset", selectedExpenseEntryRows[i]);
					if (!expisredoffset) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行明细为非红冲分录，无法删除。",
								"PublicReimBillEdit_5", "fi-er-formplugin", new Object[] {}), selectedExpenseEntryRows[i] + 1));
						args.setCancel(true);
						return;
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		if ((ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())
				|| ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) 
				&& "expenseentryentity".equalsIgnoreCase(entryName)) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			if (model.getProperty("adjustmenttype") != null && model.getValue("adjustmenttype") != null
					&& "isredoffset".equals(model.getValue("adjustmenttype").toString()) && rowDataEntities.length > 0) {// 费用红冲分录，新增行金额取反并清空发票信息
				for (RowDataEntity rowDataEntity : rowDataEntities) {
					int rowIndex = rowDataEntity.getRowIndex();
					// Each new row on a red-offset bill is flagged as red-offset and its amount is
					// negated, for example 200 becomes -200. Tax amounts are negated only when the
					// tax rate is null or zero. The invoice fields are cleared, and expenseamount
					// is enabled so the row can still be edited.
					model.setValue("expisredoffset", Boolean.TRUE, rowIndex);// 将分录的红冲字段标志置为true
					BigDecimal expenseamount = (BigDecimal)model.getValue("expenseamount", rowIndex);
					model.setValue("expenseamount", expenseamount.multiply(new BigDecimal(-1)), rowIndex);
					BigDecimal taxRate = (BigDecimal)model.getValue("taxrate", rowIndex);
					if (taxRate == null || taxRate.compareTo(BigDecimal.ZERO) == 0) {
						BigDecimal taxamount = (BigDecimal)model.getValue("taxamount", rowIndex);
						model.setValue("taxamount", taxamount.multiply(new BigDecimal(-1)), rowIndex);
						BigDecimal approvetax = (BigDecimal)model.getValue("approvetax", rowIndex);
						model.setValue("approvetax", approvetax.multiply(new BigDecimal(-1)), rowIndex);
					}
					model.setValue("invoiceno_entry", null, rowIndex);
					model.setValue("invoicelink", null, rowIndex);
					model.setValue("invoicetypeitem", null, rowIndex);// 增值税类型置空
					model.setValue("expensegoodsname", null, rowIndex);
					model.setValue("serialno_entry", null, rowIndex);
					this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "expenseamount" });
				}
			}
		}
	}

	public static void refreshBillHeadAmount(IDataModel dataModel) {
		// Static so it can be called with only a data model and no plugin instance.
		WriteOffMoneyUtils.refreshBillHeadAmount(dataModel);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemkey = evt.getItemKey();
		// The red import button triggers expenseimportinvoice on advcontoolbarap3 and reuses that
		// item's handling; nothing happens if the toolbar is absent.
		if("redexpenseimportinvoice".equals(itemkey)) {
			Toolbar toolbar = (Toolbar) this.getView().getControl("advcontoolbarap3");
			if (toolbar != null) {
				toolbar.itemClick("expenseimportinvoice", "");
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String opKey = e.getOperateKey();
		switch(opKey) {
		case "confirmstopreim":
			// The form closes only after a confirmstopreim operation succeeds; on failure it stays
			// open.
			OperationResult opResult = e.getOperationResult();
			if(opResult.isSuccess()) {
				this.getView().close();
			}
			break;
		default:
			break;
		}
	}
	
}

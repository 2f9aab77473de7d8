/*
 * Form plugin for the receive bill's account entry (accountentry). It sets the payer selection
 * filter, default account rows and the account currency of each row. How the currency is defaulted
 * depends on SystemParamterUtil.isgetaccountcurrency for the header company: "0" fills rows with
 * the bill currency, while "1" takes the currency from AmountChangeUtil and filters the payer
 * list. Choosing a payer without a currency under "1" resets that row's rate, currency and
 * amounts. Limit info from PayeeServiceHelper is cleared on new account rows, before submit or
 * audit, and after copying.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * @description: 费用领取单
 */
public class ReceiveEntryPlugin extends AbstractReceiveEntryPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each time the payer selector opens, its list is filtered by the current applier and by
		// the reimbursers collected from the view.
		BasedataEdit realCardF7 = this.getControl("payer");
		realCardF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject applier = this.getModel().getDataEntity(true).getDynamicObject("applier");
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			CoreBaseBillServiceHelper.setPayeeF7Filter(formShowParameter, applier,CoreBaseBillServiceHelper.getMultiReimburserIdCollection(this.getView()));

			/*参数启用【预提冲销金额维护制单人余额冲销公司账本币币种】，
			单据分录账户币种过滤掉币种为空的数据*/
			String isgetaccountcurrency = "0";
			// With no company on the bill, the parameter stays "0", so no extra currency filter is
			// added.
			if (this.getModel().getValue("company") != null) {
				isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject)this.getModel().getValue("company")).getPkValue());
			}
			if ("1".equals(isgetaccountcurrency)) {
				int i=0;
				// The filter compares the currency id with 0 and drops the matching payers from
				// the selection list.
				formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("currency", "!=", i));
			}
		});
	}

	/**
	 * 将所有账户分录的账户币种设置为单据币种，单据币种为空时先初始化单据数据
	 */
	private void setAcountCurency(IDataModel model) {
		// Every existing account row is overwritten with the bill currency. If the bill has no
		// currency yet, the whole model is first initialised from
		// CoreBaseBillServiceHelper.createNewData for the current user. If the currency is still
		// missing after that, the rows get null.
		int rowCount = model.getEntryRowCount("accountentry");
		if (rowCount > 0) {
			DynamicObject currency = (DynamicObject)model.getValue("currency");
			if (currency == null) {
				Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(RequestContext.get().getUserId()));
				CoreBaseBillServiceHelper.initObjByMap(model, billMap);
				CoreBaseBillServiceHelper.extService(this.getView(), billMap);
				currency = (DynamicObject)model.getValue("currency");
			}
			for(int i = 0; i < rowCount; ++i) {
				model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), i);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		// Imported bills keep their own values; none of the account defaults are applied.
		if (((IBillModel)model).isFromImport()) {
			return;
		}
		String formId = (String) model.getValue("formid");
		// Prepay bills start with one new account row. If its payer type is er_payeer, the entry
		// is emptied and rebuilt through createDefaultAcountInfo. Otherwise the row gets a payer
		// type from billpayertype when empty, the default pay mode, and the bill currency when no
		// payer is set.
		if (ErEntityTypeUtils.isPrePayBill(formId)) {
			int rowIndex = model.createNewEntryRow("accountentry");
			String payertype = (String) model.getValue("payertype", rowIndex);
			if ("er_payeer".equals(payertype)) {
				// deleteEntryData removes every account row, including the one just created.
				model.deleteEntryData("accountentry");
				this.createDefaultAcountInfo(model);
			} else {
				if (StringUtils.isEmpty(payertype)) {
					model.setValue("payertype", model.getValue("billpayertype"), rowIndex);
				}
				DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
				model.setValue("paymode", ErCommonUtils.getPk(payMode), rowIndex);
				if (model.getValue("payer", rowIndex) == null) {
					DynamicObject currency = (DynamicObject)model.getValue("currency");
					model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
				}
			}
		} else {
			this.createDefaultAcountInfo(model);
		}


		/*参数启用【预提冲销金额维护制单人余额冲销公司账本币币种】，
		费用领取单分录账户币种默认为费用领取单主体*/
		String isgetaccountcurrency = "0";
		if (this.getModel().getValue("company") != null) {
			isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject)this.getModel().getValue("company")).getPkValue());
		}
		// Parameter values other than "0" or "1" leave the account currency and the iscurrency
		// flag untouched.
		if ("0".equals(isgetaccountcurrency)) {
			/*关闭启用参数业务保持不变*/
			this.setAcountCurency(model);
		} else if ("1".equals(isgetaccountcurrency)) {
			/*开启启用参数，分录账户币种可以复制到下一行*/
			model.setValue("iscurrency", Boolean.TRUE);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		PayeeServiceHelper.viewStorageLimits(this.getView());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change entry is read, so for a batch change the value and row index come
		// from its first row.
		Object propValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		IDataModel model = this.getModel();
		switch(propName) {
			case "accexchangerate":
				this.accExchangeRateChange(propValue, rowIndex, model, this.getView());
				break;
			case "payer":
				/*参数启用【预提冲销金额维护制单人余额冲销公司账本币币种】，
						用币种为空的收款单位更改收款公司后，汇率改为0，账户币种置为空，并具有后续影响*/
				String isgetaccountcurrency = "0";
				if (this.getModel().getValue("company") != null) {
					isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
				}
				DynamicObject payer = (DynamicObject) propValue;
				// The reset applies only under parameter "1" and only when a non-null payer was
				// chosen whose CURRENCY is empty.
				if ("1".equals(isgetaccountcurrency) && payer != null && payer.getDynamicObject("CURRENCY") == null) {
					// The rate, currency and quote type are changed in init mode. The two amounts
					// are set after endInit, and the three init-mode fields are then refreshed
					// explicitly through ErCommonUtils.updateView.
					model.beginInit();
					model.setValue("accexchangerate", BigDecimal.ZERO, rowIndex);
					/*此处为了主动更新汇率系列和分录币别系列，以及触发后续影响*/
					model.setValue("accountcurrency", null, rowIndex);
					model.setValue("accountcurrency", null, rowIndex);
					model.setValue("accquotetype", "0", rowIndex);
					model.endInit();
					/*金额置为0*/
					model.setValue("orireceiveamount", BigDecimal.ZERO, rowIndex);
					model.setValue("receiveamount", BigDecimal.ZERO, rowIndex);
					ErCommonUtils.updateView(this.getView(), rowIndex, new String[]{"accexchangerate", "accountcurrency", "accquotetype"});
				}

				break;
			case "company":
				PayeeServiceHelper.viewStorageLimits(this.getView());
				break;
			default:
				break;
		}
	}

	/**
	 * Protected so a subclass can replace how an exchange-rate change recalculates the row; here
	 * it only delegates to AmountChangeUtil.
	 */
	protected void accExchangeRateChange(Object propValue, int rowIndex, IDataModel model, IFormView view) {
		AmountChangeUtil.accExchangeRateChange(propValue, rowIndex, model, view);
	}

	private void createDefaultAcountInfo(IDataModel model) {
		// initDefaultAccountEntry returns the index of the default row. The currency check reads
		// row 0 of accountentry, while the write goes to that returned index.
		int rowIndex = CoreBaseBillServiceHelper.initDefaultAccountEntry(model);
		if (model.getEntryEntity("accountentry").get(0).get("accountcurrency") == null) {
			DynamicObject currency = (DynamicObject)model.getValue("currency");
			model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		String billType = this.getModel().getDataEntity().getDynamicObjectType().getName();
		// Under parameter "1", only an added batch that includes row 0 gets its currency and
		// exchange rate from AmountChangeUtil.getCurrencyByParamentForInit. Rows added later are
		// left for the loop below.
		if("accountentry".equalsIgnoreCase(entryName) && e.getRowDataEntities().length > 0){
			/*启用参数【预提冲销金额维护制单人余额冲销公司账本币币种】开启启用参数，分录账户币种可以复制到下一行*/
			String isgetaccountcurrency = "0";
			if (this.getModel().getValue("company") != null) {
				isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject)model.getValue("company")).getPkValue());
			}
			if ("1".equals(isgetaccountcurrency)) {
				for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
					int rowIndex = rowDataEntity.getRowIndex();
					if (rowIndex == 0) {
						Map<String, Object> exchangeMap = AmountChangeUtil.getCurrencyByParamentForInit(this.getView(), model, isgetaccountcurrency);
						model.setValue("accountcurrency", exchangeMap.get("currencyId"), 0);
						model.setValue("accexchangerate", exchangeMap.get("exchangeRate"), 0);
					}
				}
			}
		}

		// Any added account row that still has no account currency gets the bill currency, or null
		// when the bill has none.
		if (("accountentry".equalsIgnoreCase(entryName))) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				DynamicObject currencyId = rowDataEntity.getDataEntity().getDynamicObject("accountcurrency");
				int rowIndex = rowDataEntity.getRowIndex();
				if (currencyId == null) {
					DynamicObject currency = (DynamicObject) model.getValue("currency");
					model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
				}
			}
		}
		// The row cost company is copied from the header costcompany only on forms that define
		// acccostcompany.
		if (("accountentry".equalsIgnoreCase(entryName)) && model.getProperty("acccostcompany") != null) {
			for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
				model.setValue("acccostcompany", model.getValue("costcompany"), rowDataEntity.getRowIndex());
			}
		}
		// Prepay bills and public contract reimbursements skip the payee default currency setting
		// and the clearing of limit info.
		if (("accountentry".equalsIgnoreCase(entryName)) && !ErEntityTypeUtils.isPrePayBill(billType) && !isPublicContractReimburse()) {
			PayeeServiceHelper.defualtCurrencySetting(e, model, this.getView());
			PayeeServiceHelper.clearLimitInfo(model);
		}
	}

	/**
	 * 公共费用报销单合同类型的的不自动带币别
	 *
	 */
	private boolean isPublicContractReimburse() {
		// Returns true only for public reimbursement bills whose detailtype equals
		// biztype_contract or biztype_contractestimate, ignoring case. Every other bill returns
		// false.
		boolean flag = false;
		if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
			String  detailType= this.getModel().getValue("detailtype").toString();
			if (StringUtils.equalsIgnoreCase(detailType, "biztype_contract") || StringUtils.equalsIgnoreCase(detailType, "biztype_contractestimate")) {
				flag = true;
			}
		}
		return flag;
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		if ("accountentry".equals(e.getEntryProp().getName())) {
			// After an account row is deleted, AmountChangeUtil.handleDiiff recalculates from
			// receiveamount, orireceiveamount, the exchange rate and the bill currency across the
			// remaining rows.
			AmountChangeUtil.handleDiiff(this.getModel(), "accountentry", "receiveamount", "orireceiveamount", "accexchangerate", "currency");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Limit info is cleared only when the operation source is a Submit or Audit; other
		// operations keep it.
		if ((args.getSource() instanceof Submit) || (args.getSource() instanceof Audit)) {
			PayeeServiceHelper.clearLimitInfo(this.getModel());
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// A copied bill never carries over the source bill's limit info.
		PayeeServiceHelper.clearLimitInfo(this.getModel());
	}
}

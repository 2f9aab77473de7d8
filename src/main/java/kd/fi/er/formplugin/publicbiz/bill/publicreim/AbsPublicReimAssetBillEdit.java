/*
 * Base form plugin for a reimbursement bill with an asset entry. It defaults the asset
 * organisation from the cost-bearing company, restricts the asset-card and cost-department
 * pickers, seeds asset rows, and keeps row amounts, tax and exchange-rate fields in step.
 * registerListener installs the picker filters using the cost company present at that moment.
 * afterCreateNewData sets the reimbursement type, runs the currency hook, derives the asset
 * organisation and then seeds the existing rows. propertyChanged handles header changes, while
 * propertyChange holds the row-level chain from price and quantity to original amount, tax,
 * expense amount and local-currency amounts.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.IEntryMustInput;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public abstract class AbsPublicReimAssetBillEdit extends AbstractBillPlugIn  {

	protected static Log logger = LogFactory.getLog(AbsPublicReimAssetBillEdit.class);
	
	//资产编码
	static final String assetNumber = "09";
	//核算编码
	static final String accountNumber = "10";

	static final String IMPORT_ASSET_ITEM_KEY = "importasset";
	static final String IMPORT_ASSET_CLOSE_CALL_BACK = "IMPORT_ASSET_CLOSE_CALL_BACK";
	
	static final Set<String> importAssetFields = new HashSet<>(Arrays.asList(
			"asset_name","asset_model","asset_unit", "assetpricewithouttax","asset_quantity","assetorientryamount",
			"assettaxrate","assettaxamount","asset_isspecialinvoice"));

	
	/**
	 * Compares the header reimbursement type with "asset" ignoring case, so "ASSET" also counts; a
	 * null type gives false.
	 */
	boolean isAssetReimburse(){
		Object reimburseType = getModel().getValue("reimbursetype");
		if(reimburseType!=null && StringUtils.equalsIgnoreCase(reimburseType.toString(), "asset")){
			return true;
		}
		return false;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addAssetNumberF7BeforeFilter();
		assetCostdeptF7Filter();
	}

	/**
	 * 『固定资产部门』F7过滤
	 * 配置‘成本部门共享’ true时F7初始不过滤
	 * 配置‘成本部门共享’ false时F7自动过滤本公司、下级
	 */
	void assetCostdeptF7Filter() {
		// The company is read once, and the lambda below keeps this object for every later picker
		// opening.
		DynamicObject costCompany = (DynamicObject) this.getModel().getValue("costcompany");
		if (costCompany == null) {
			return;
		}

		Boolean departSharing = (Boolean) ErCommonUtils.getFAParameter(ErCommonUtils.getPk(costCompany),"depart_sharing");

		// A null parameter value is treated the same as sharing switched off, so the filter is
		// applied.
		if (departSharing == null) {
			// 资产参数中无该参数时候默认为false
			departSharing = Boolean.FALSE;
		}
		if (departSharing.equals(Boolean.TRUE)) {
			// 配置‘成本部门共享’ true时F7初始不过滤
			return;
		}
		
		BasedataEdit assetCostdept = this.getControl("asset_costdept");
		if (assetCostdept != null) {
			assetCostdept.addBeforeF7SelectListener(event -> {
				// 配置‘成本部门共享’ false时F7自动过滤本公司、下级
				List<Long> useOrgList = new ArrayList<>();
				if ("asset_costdept".equals(event.getProperty().getName())) {
					List<Long> orgIds = Collections.singletonList(Long.valueOf(costCompany.get("id").toString()));
					// Prefers the administrative organisations related to the cost company,
					// subordinates included.
					List<Long> relationOrgList = OrgUnitServiceHelper.getAdminOrgRelation(orgIds, true);
					// When no relation exists, the cost company must have a row in
					// bos_org_structure of the given tree type; only then are its subordinate
					// organisations used. Otherwise the list stays empty.
					if (relationOrgList.size() > 0) {
						useOrgList.addAll(relationOrgList);
					} else {
						QFilter treeTypeFilter = new QFilter("view.treetype", "=", "01");
						QFilter orgFilter = new QFilter("org", "=", costCompany.getPkValue());
						QFilter[] filters = {treeTypeFilter, orgFilter};
						DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org_structure", "org", filters);
						if (orgInfo != null) {
							List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1L), orgIds, true);
							useOrgList.addAll(allOrgList);
						}
					}

					// An empty list adds no restriction, so the picker then shows every
					// department.
					if (useOrgList.size() > 0) {
						QFilter qFilter = new QFilter("id", "in", useOrgList);
						// Desktop list pickers get an "id in" filter. Mobile pickers cannot take
						// that filter, so they receive the ids as the "range" custom parameter
						// instead.
						if (event.getFormShowParameter() instanceof ListShowParameter) {
							ListShowParameter cardF7Param = (ListShowParameter) event.getFormShowParameter();
							cardF7Param.getListFilterParameter().getQFilters().add(qFilter);
							cardF7Param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
						}else if (event.getFormShowParameter() instanceof MobileFormShowParameter) {
							MobileFormShowParameter cardF7Param = (MobileFormShowParameter) event.getFormShowParameter();
							cardF7Param.setCustomParam("range", useOrgList);
							cardF7Param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
							
						}
					}
				}
			});
		}
	}
	
	void addAssetNumberF7BeforeFilter() {
		IDataModel model = this.getModel();
		Object costcompany = model.getValue("costcompany");
		// Without a cost company no listener is attached, and both pickers stay unfiltered for the
		// life of the form.
		if(costcompany == null){
			return ;
		}
		// The same listener serves both the expense-entry and the asset-entry card pickers.
		BeforeF7SelectListener assetBillSelectFilter = evt -> {
			BasedataProp property = (BasedataProp) evt.getProperty();
			IDataEntityType complexType = property.getComplexType();
			IDataEntityProperty org = complexType.getProperties().get("org");
			// An always-true seed filter lets the organisation condition be appended with and()
			// only when it applies.
			QFilter finalFilter = new QFilter("1", "=", 1);
			// Only card types that have an "org" property are limited to the cost company; other
			// types pass with the seed filter alone.
			if(org != null){
				QFilter accOrgFilter = new QFilter("org.id", "=", ErCommonUtils.getPk(costcompany));
				finalFilter.and(accOrgFilter);
			}
			evt.addCustomQFilter(finalFilter);
		};
		BasedataEdit entryAssetNo = this.getControl("assetbillno");
		if(entryAssetNo != null){
			entryAssetNo.addBeforeF7SelectListener(assetBillSelectFilter);;
		}
		BasedataEdit assetNo = this.getControl("asset_billno");
		if(assetNo != null){
			assetNo.addBeforeF7SelectListener(assetBillSelectFilter);;
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// The order matters. The reimbursement type and the currency hook run before any row is
		// seeded, so that initAssetEntry copies the header currency into each row.
		IDataModel model = this.getModel();
		model.setValue("reimbursetype",getReimType());
		setCurrency();
		setAssOrg();

		//初始化已有的资产分录行及其汇率
		DynamicObjectCollection assetEntry = model.getEntryEntity("assetentry");
		if(assetEntry != null && assetEntry.size() > 0){
			for(int i = 0; i < assetEntry.size(); i++ ){
				initAssetEntry(i,assetEntry.get(i));
				// The rate is looked up from the header currency. A missing rate falls back to 1
				// and a missing quote type to "0" before they are written to the row.
				Map<String, Object> quoteTypeAndExchangeRate = AmountChangeUtil.refreshEnrtyExchangeRate(model, getView(), (DynamicObject) model.getValue("currency"));
				BigDecimal exchangeRate = ObjectUtils.defaultIfNull(
						(BigDecimal)quoteTypeAndExchangeRate.get("exchangeRate") , BigDecimal.ONE);
				String accQuoteType = ObjectUtils.defaultIfNull(
						(String)quoteTypeAndExchangeRate.get("quoteType") , "0");;
				model.setValue("assetexpquotetype", accQuoteType, i);
				model.setValue("assetexchangerate", exchangeRate, i);
			}
		}
	}

	/**
	 * A "reimbursetype" custom parameter passed by the opener overrides the value already in the
	 * model.
	 */
	private String getReimType(){
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object customType = formShowParameter.getCustomParam("reimbursetype");
		String type;
		if (customType != null) {
			type = customType.toString();
		}else{
			type = (String) getModel().getValue("reimbursetype");
		}
		return type;
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String entryName = e.getEntryProp().getName();
		if(StringUtils.equalsIgnoreCase(entryName, "assetentry")){
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity row : rowDataEntities) {
				initAssetEntry(row.getRowIndex(), row.getDataEntity());
			}
		}
	}

	/**
	 * Currency and cost department are copied from the header only when the row has none yet. The
	 * happen date is always overwritten with the header business date.
	 */
	private void initAssetEntry(int currentIndex,DynamicObject dataEntity) {
		IDataModel model = this.getModel();
		Object currency = model.getValue("currency");
		Object costDept = model.getValue("costdept");
		Object bizDate = model.getValue("bizdate");
		if(model.getValue("assetcurrency", currentIndex) == null){
			model.setValue("assetcurrency", currency, currentIndex);
		}
		if(model.getValue("asset_costdept", currentIndex) == null){
			model.setValue("asset_costdept", costDept, currentIndex);
		}
		model.setValue("asset_happendate", bizDate, currentIndex);
		// Each call assigns a freshly generated id, so seeding the same row twice replaces its id.
		dataEntity.set("id", ORM.create().genLongId(dataEntity.getDataEntityType()));
	}
	
	void setAssOrg(){
		IDataModel model = this.getModel();
		DynamicObject costcompany = (DynamicObject) model.getValue("costcompany");
		// With no cost company the method returns before writing, so the current asset
		// organisation stays as it is.
		if(costcompany == null){
			return;
		}
		DynamicObject assetcompany = null;
		//判断成本承担公司本身是否启用了09-资产,若启用则资产公司和成本承担公司为同一个公司
		boolean isAssetItself = OrgUnitServiceHelper.checkOrgFunction(ErCommonUtils.getPk(costcompany),assetNumber);
		if(isAssetItself) {
			assetcompany = costcompany;
		} else {
			List<Long> assetOrg = OrgUnitServiceHelper.getAllToOrg(accountNumber, assetNumber, ErCommonUtils.getPk(costcompany),
					true);
			// Only a single matching asset organisation is used. With zero matches or with
			// several, assetcompany stays null and the asset organisation is cleared.
			if(assetOrg.size() == 1){
				assetcompany = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
						new QFilter[] { new QFilter("id", "=", assetOrg.get(0)) });
			}
		}

		this.getModel().setValue("assetorg", assetcompany);
	}

	/**
	 * 固定资产必输项
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Asset organisation becomes mandatory only for asset reimbursements, as decided by
		// isAssetReimburse.
		if (!isAssetReimburse()) {
			return;
		}
		setMustInput("assetorg");
		showIfImportAssetItem();
	}

	/**
	 * Empty in this class. It is invoked after binding an asset reimbursement and after changes to
	 * the cost company, asset type or reimbursement type.
	 */
	void showIfImportAssetItem() {}

	/**
	 * 设置列表控件必输状态
	 * @param controlIds
	 */
	private void setMustInput(String... controlIds){
		FieldEdit[] controls = Arrays.stream(controlIds).map(this::getControl).toArray(FieldEdit[]::new);
		for (FieldEdit control : controls) {
			control.setMustInput(true);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change entry is read, so a batch change is handled as if only its first
		// row had changed.
		Object propNewValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		IDataModel model = this.getModel();

        switch (propName) {
            case "costcompany":
                setAssOrg();
                showIfImportAssetItem();
                break;
            case "iscurrency":
                // Switching the flag off forces every asset row back to the header currency.
                // Switching it on leaves the rows untouched, and a null new value throws
                // NullPointerException on unboxing.
                if(!(Boolean)propNewValue){
                    Object currency = model.getValue("currency");
                    DynamicObjectCollection assetEntry = model.getDataEntity(true).getDynamicObjectCollection("assetentry");
                    if(assetEntry != null && assetEntry.size() > 0){
                        for(int i = 0; i < assetEntry.size(); i++){
                            model.setValue("assetcurrency", currency, i);
                        }
                    }
                }
                break;
            case "assetorg":
                // Any asset row whose category belongs to a different organisation than the new
                // asset organisation has its category cleared. Rows without a category are kept as
                // they are.
                Long assetOrg = ErCommonUtils.getPk(propNewValue);
                DynamicObjectCollection assetEntry = model.getEntryEntity("assetentry");
                for (int i = 0; i < assetEntry.size(); i++) {
                    DynamicObject row = assetEntry.get(i);
                    DynamicObject assetCat = row.getDynamicObject("asset_cat");
                    if (assetCat != null) {
                        DynamicObject useorg = assetCat.getDynamicObject("useorg");
                        boolean isMatch = Objects.equals(ErCommonUtils.getPk(useorg), assetOrg);
                        if (!isMatch) {
                            model.setValue("asset_cat", null, i);
                        }
                    }
                }
                break;
            case "assettype":
                //切换“固定资产类型”之后，清空已填写的资产
                model.deleteEntryData("assetentry");
                showIfImportAssetItem();
                break;
            default:
                break;
        }
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();

		// Only "submit" is checked; every other operation passes through.
		switch (operateKey) {
			case "submit":
				String asset = (String) this.getModel().getValue("reimbursetype");
				PluginProxy<IEntryMustInput> pluginProxy = PluginProxy.create(IEntryMustInput.class,
						"FI_ER_ASSETENTRY_MUSTINPUT");
				// The extension point may replace the standard check. A first result of FALSE
				// makes this method return early, which skips the empty-entry check and does not
				// cancel the operation here.
				List result = pluginProxy.callReplace(m -> m.checkAssetEntryMustInput(getModel().getDataEntity(true)));
				if (result.size() > 0 && Boolean.FALSE.equals(result.get(0)))
				{
					return;
				}
				// The type is compared with "asset" case-sensitively here, unlike
				// isAssetReimburse; an asset reimbursement with no asset rows shows the tip and
				// cancels the submit.
				if ("asset".equals(asset) && getModel().getEntryRowCount("assetentry") == 0) {
					this.getView().showTipNotification(
						ResManager.loadKDString("请填写“资产信息”。", "PublicReimAssetBillEdit_6", "fi-er-formplugin", new Object[0]));
					args.setCancel(true);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Empty currency hook. afterCreateNewData calls it after setting the reimbursement type and
	 * before deriving the asset organisation.
	 */
	void setCurrency() {
    }

	/**
	 * Row-level recalculation keyed by the changed field. Like propertyChanged, it reads only the
	 * first change entry, and its row index points into the entry that owns the field.
	 */
	void propertyChange(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object propNewValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		IDataModel model = this.getModel();

        switch (propName) {
            case "reimbursetype":
                showIfImportAssetItem();
                break;
            case "asset_billno":
                fillAssetEntry(propNewValue, rowIndex);
                break;
            case "asset_quantity":
            case "assetpricewithouttax":
                // Quantity or price without tax recomputes the original amount. The original
                // amount case in turn recomputes tax and expense amount.
                countAssetEntryWithOutAmount(rowIndex);
                break;
            case "assetcurrency":
                if (propNewValue == null) {
                    this.getModel().beginInit();
                    // A cleared entry currency is put back to the old value inside
                    // beginInit/endInit, so that this write does not raise propertyChanged again.
                    // The exchange rate below is refreshed with the currency now on the row.
                    this.getModel().setValue(propName, valueSet[0].getOldValue(), rowIndex);
                    this.getModel().endInit();
                }
                Map<String, Object> quoteTypeAndExchangeRate = AmountChangeUtil.refreshEnrtyExchangeRate(model, getView(),
                        (DynamicObject) model.getValue(propName, rowIndex));
                // These two values are written without defaults, so a key missing from the
                // returned map writes null into the row.
                model.setValue("assetexpquotetype", quoteTypeAndExchangeRate.get("quoteType"), rowIndex);
                model.setValue("assetexchangerate", quoteTypeAndExchangeRate.get("exchangeRate"), rowIndex);
                break;
            case "assetexchangerate":
                // A new rate recomputes both local-currency amounts, the entry amount and the
                // expense amount, from their original-currency values using the row's quote type.
                BigDecimal oriEntryAmount = (BigDecimal) model.getValue("assetorientryamount", rowIndex);
                AmountUtils.refreshCurrAmount(model, oriEntryAmount, "assetcurentryamount", "assetexchangerate", "assetexpquotetype", rowIndex);
                BigDecimal expenseAmount = (BigDecimal) model.getValue("assetexpenseamount", rowIndex);
                AmountUtils.refreshCurrAmount(model, expenseAmount, "assetcurrexpenseamount", "assetexchangerate", "assetexpquotetype", rowIndex);
                break;
            case "assetorientryamount":
                AmountUtils.refreshCurrAmount(model, (BigDecimal) propNewValue, "assetcurentryamount", "assetexchangerate", "assetexpquotetype", rowIndex);
                // The tax is set first and countAssetEntryAmount is called directly afterwards, so
                // the expense amount already includes the new tax without waiting for another
                // change event.
                BigDecimal taxAmount = countAssetEntryTaxAmount(rowIndex);
                model.setValue("assettaxamount", taxAmount, rowIndex);
                countAssetEntryAmount(rowIndex);
                break;
            // A rate change updates only the tax amount here; the expense amount follows through
            // the assettaxamount case.
            case "assettaxrate":
                taxAmount = countAssetEntryTaxAmount(rowIndex);
                model.setValue("assettaxamount", taxAmount, rowIndex);
                break;
            case "assettaxamount":
                countAssetEntryAmount(rowIndex);
                break;
            case "assetexpenseamount":
                AmountUtils.refreshCurrAmount(model, (BigDecimal) propNewValue, "assetcurrexpenseamount", "assetexchangerate", "assetexpquotetype", rowIndex);
                break;
            case "assetbillno":
                fillExpEntry(propNewValue, rowIndex);
                break;
            case "pricewithtax":
            case "assetquantity":
                countExpEntryAmount(rowIndex);
                break;
            default:
                break;
        }
	}

	private void fillAssetEntry(Object selected, int rowIndex) {
		IDataModel model = this.getModel();
		// Clearing asset_billno leaves the other row fields as they are.
		if (selected == null) {
			return;
		}
		DynamicObject cardF7 = (DynamicObject)selected;
		// Card fields map to asset-entry fields: the bill number becomes the asset number, the
		// head-use department the cost department, the head-use person the user and the card's
		// assetamount the quantity.
		model.setValue("asset_number", cardF7.getString("billno"), rowIndex);
		model.setValue("asset_cat", cardF7.getDynamicObject("assetcat"), rowIndex);
		model.setValue("asset_name", cardF7.getString("assetname"), rowIndex);
		model.setValue("asset_model", cardF7.getString("model"), rowIndex);
		model.setValue("asset_storeplace", cardF7.getDynamicObject("storeplace"), rowIndex);
		model.setValue("asset_costdept", cardF7.getDynamicObject("headusedept"), rowIndex);
		model.setValue("asset_unit", cardF7.getDynamicObject("unit"), rowIndex);
		model.setValue("asset_quantity", cardF7.getBigDecimal("assetamount"), rowIndex);
		model.setValue("asset_user", cardF7.getDynamicObject("headuseperson"), rowIndex);
	}

	private BigDecimal countAssetEntryTaxAmount(int rowIndex) {
		IDataModel model = this.getModel();
		Object assetCurrency = model.getValue("assetcurrency", rowIndex);
		// With no row currency the precision cannot be found, so the tax is taken as zero rather
		// than computed.
		if (assetCurrency == null) {
			return BigDecimal.ZERO;
		}
		int currencyPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(assetCurrency));
		BigDecimal oriEntryAmount = (BigDecimal) model.getValue("assetorientryamount", rowIndex);
		// The tax rate is divided by 100 without rounding, and only the tax amount is rounded to
		// currency precision, so a rate of 13.5 gives 135.00 tax on 1000.00.
		// The divide has no scale, so a rate whose quotient by 100 does not terminate
		// throws ArithmeticException. A null rate or amount throws NullPointerException.
		BigDecimal assetTaxRate = ((BigDecimal)model.getValue("assettaxrate", rowIndex)).divide(new BigDecimal(100));
		return oriEntryAmount.multiply(assetTaxRate).setScale(currencyPrecision, RoundingMode.HALF_UP);
	}

	private void countAssetEntryWithOutAmount(int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObject currency = (DynamicObject)model.getValue("assetcurrency", rowIndex);
		// With no row currency the amount is left unchanged. Otherwise, for example, price 12.345
		// × quantity 3 = 37.035, which rounds HALF_UP at precision 2 to 37.04.
		if (currency == null) {
			return;
		}
		int currencyPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
		BigDecimal priceWithTax = (BigDecimal) model.getValue("assetpricewithouttax", rowIndex);
		BigDecimal quantity = (BigDecimal) model.getValue("asset_quantity", rowIndex);
		model.setValue("assetorientryamount",
				priceWithTax.multiply(quantity).setScale(currencyPrecision, RoundingMode.HALF_UP), rowIndex);
	}

	private void countAssetEntryAmount(int rowIndex) {
		IDataModel model = this.getModel();
		BigDecimal taxAmount = (BigDecimal)model.getValue("assettaxamount", rowIndex);
		Object assetCurrency = model.getValue("assetcurrency", rowIndex);
		// The tax amount is read before the currency check, but nothing is written when the row
		// has no currency. Otherwise 1000.00 + 135.00 gives an expense amount of 1135.00 at
		// precision 2.
		if (assetCurrency == null) {
			return;
		}
		BigDecimal oriEntryAmount = (BigDecimal) model.getValue("assetorientryamount", rowIndex);
		BigDecimal assetExpenseAmount = oriEntryAmount.add(taxAmount).setScale(AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(assetCurrency)), RoundingMode.HALF_UP);
		model.setValue("assetexpenseamount", assetExpenseAmount, rowIndex);
	}

	/**
	 * Fills the expense-entry asset fields from the selected card, using the same card fields as
	 * fillAssetEntry but without a user. Clearing the selection leaves the row as it is.
	 */
	private void fillExpEntry(Object selected, int rowIndex) {
		IDataModel model = this.getModel();
		if (selected == null) {
			return;
		}
		DynamicObject cardF7 = (DynamicObject)selected;
		model.setValue("assetnumber", cardF7.getString("billno"), rowIndex);
		model.setValue("assetcat", cardF7.getDynamicObject("assetcat"), rowIndex);
		model.setValue("assetname", cardF7.getString("assetname"), rowIndex);
		model.setValue("assetmodel", cardF7.getString("model"), rowIndex);
		model.setValue("assetstoreplace", cardF7.getDynamicObject("storeplace"), rowIndex);
		model.setValue("entrycostdept", cardF7.getDynamicObject("headusedept"), rowIndex);
		model.setValue("assetunit", cardF7.getDynamicObject("unit"), rowIndex);
		model.setValue("assetquantity", cardF7.getBigDecimal("assetamount"), rowIndex);
	}

	/**
	 * The precision comes from assetcurrency at the same row index. For example, 99.995 × 2 =
	 * 199.990 becomes 199.99 at precision 2. There is no currency guard here, unlike the
	 * asset-entry calculations.
	 */
	private void countExpEntryAmount(int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObject currency = (DynamicObject)model.getValue("assetcurrency", rowIndex);
		int currencyPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
		BigDecimal priceWithTax = (BigDecimal) model.getValue("pricewithtax", rowIndex);
		BigDecimal quantity = (BigDecimal) model.getValue("assetquantity", rowIndex);
		model.setValue("expenseamount",
				priceWithTax.multiply(quantity).setScale(currencyPrecision, RoundingMode.HALF_UP), rowIndex);
	}
}

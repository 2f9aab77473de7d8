/*
 * Imports the asset entry of an expense form from Excel rows. setEntryData optionally clears the
 * existing rows and switches the header to multi-currency when a row's currency differs. It then
 * creates one entry row per sheet row and sends each cell to setColumnData. setColumnData converts
 * the text by the target property's type: base data by number, combo and boolean values by display
 * text, decimals, and text truncated to its length limit. Budget querying and the batch-import
 * flag in the page cache are suspended during the loop and restored afterwards. Per-row failures
 * and progress go to the page cache as task_error and task_percent.
 */
package kd.fi.er.formplugin.entryimport.datahandle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 资产列表数据导入处理器
 */
public class AssetEntryImportDataHandler extends AbstractEntryModelDataHandler{
	private static final Log logger = LogFactory.getLog(AssetEntryImportDataHandler.class);

	public AssetEntryImportDataHandler() {
		super("assetentry");
	}

	@Override
	public void setEntryData(IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData) {
		//是删除原分录还是追加
		Object imptMethod = returnData.get("imptmethod");
		// In "cover" mode the existing asset rows are deleted first; any other mode appends to
		// them.
		if(imptMethod != null && "cover".equals(imptMethod)){
			List<IDataEntityProperty> entries = new ArrayList<>();
			entries.add(model.getProperty("assetentry"));
			for (IDataEntityProperty entry : entries) {
				if(entry==null) {
					continue;
				}
				model.deleteEntryData(entry.getName());
			}
		}
		// A missing iscurrency counts as false. With no header currency, "-1" stands as its
		// number, so any row currency then counts as foreign.
		Boolean isCurrency = (Boolean) model.getValue("iscurrency");
		if(isCurrency == null){
			isCurrency = Boolean.FALSE;
		}
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		String currencyNum = "-1";
		if(currency != null){
			currencyNum = currency.getString("number");
		}

		List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");
		// 预算 - 是否需要调用查询接口
		Boolean isQueryBudgetFlag = BudgetCommonUtil.getIsQueryBudgetFlag(pageCache);
		// 预算 - 导入期间禁止调用查询接口
		BudgetCommonUtil.setIsQueryBudgetFlag(pageCache, false);
		ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, true);
		StringBuilder errorInfo = new StringBuilder();
		for(int rowNum = 0; rowNum < rowDatas.size(); rowNum++){
			boolean isSetOriAmount = false;
			boolean isSetTaxOAmount = false;
			Map<String, String> row = rowDatas.get(rowNum);
			String entryCurrency = row.get("assetcurrency.number");
			// The first row whose currency number differs from the header's turns on
			// multi-currency for the form, and this stays on for all later rows.
			if(!isCurrency && entryCurrency != null && !"".equals(entryCurrency.trim())){
				if(!entryCurrency.equals(currencyNum)){
					model.setValue("iscurrency", Boolean.TRUE);
					isCurrency = Boolean.TRUE;
				}
			}

			// The batch flag is cleared just before the last row is written, and cleared again
			// after the loop in case that row was never reached.
			if (rowNum == rowDatas.size() -1) { //最后一条处理完
				ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
			}

			// The row is created before its cells are parsed, so a row that fails part way stays
			// in the entry with whatever cells were already set.
			int rowIndex = model.createNewEntryRow("assetentry");
			try {
				List<String> keys = row.keySet().stream().collect(Collectors.toList());
				for(int i = 0; i < keys.size(); i++) {
					String key = keys.get(i);

					String value = row.get(key);
					// Currency and exchange-rate cells are ignored unless the form is
					// multi-currency, and the rate also when the row uses the header currency.
					if("assetcurrency".equals(key) && !isCurrency){
						continue;
					}
					if("assetexchangerate".equals(key) && (!isCurrency || currencyNum.equals(row.get("assetcurrency.number")))){
						continue;
					}
					// The amount flags are set as keys are met, so they only affect keys that come
					// after the amount or tax column in the row's key order.
					if ("assetorientryamount".equals(key) && value != null && !value.isEmpty()) {
						isSetOriAmount = true;
					}
					if ("assettaxamount".equals(key) && value != null && !value.isEmpty()) {
						isSetTaxOAmount = true;
					}
					setColumnData(row, rowIndex, key, model, view, errorInfo, isSetOriAmount, isSetTaxOAmount);
				}
			}catch (Exception e){
				// A failing row adds "row N: message" to the error text, using the sheet row
				// number and falling back to the exception's string when it has no message, and
				// the loop continues with the next row.
				errorInfo.append(ResManager.loadKDString("第","ExpenseEntryImportDataHandler_0", "fi-er-formplugin",new Object[0])).append(row.get("excelrow"))
						.append(ResManager.loadKDString("行: ","ExpenseEntryImportDataHandler_9", "fi-er-formplugin",new Object[0])).append(e.getMessage() == null? e.toString():e.getMessage()).append("\n");
				logger.info("EntryImport >> 数据导入存在异常 >> ",e);
			}
			if(rowNum % 3 == 1){
				// Progress is published on rows 1, 4, 7 and so on, with the fraction cut at the
				// decimal point: with rowNum 4 of 10 rows, 3/10*100 is "30.0", stored as "30".
				view.getPageCache().put("task_percent", String.valueOf(((float) rowNum - 1) / rowDatas.size() * 100).replaceAll("\\.[0-9]*", ""));
			}
		}

		if(!"".equals(errorInfo.toString())){
			view.getPageCache().put("task_error", errorInfo.toString());
		}
		// 预算 - 导入完成后恢复标识
		ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
		// Restores the budget flag, and rebuilds the budget amount fields once if querying was on
		// before the import.
		BudgetCommonUtil.setIsQueryBudgetFlag(pageCache, isQueryBudgetFlag);
		// 预算 - 是否需要调用查询接口，如果需要则重新设置值，并且刷新预算状态
		if(isQueryBudgetFlag){
			BudgetCommonUtil.buildBudgetAmountField(view);
		}

	}

	/**
	 * 设置单据体列表字段值
	 * @param row Excel一行数据
	 * @param rowIndex 单据体索引
	 * @param key 模板字段
	 * @param model 单据模型
	 * @param view 单据视图
	 */
	public void setColumnData(Map<String, String> row, int rowIndex, String key, IDataModel model, IFormView view,
			StringBuilder errorInfo, boolean isSetOriAmount, boolean isSetTaxOAmount){
		String value = row.get(key);
		// Empty cells and ".name" columns are skipped. An ".id" column is written as an id to the
		// field named without the suffix, for example assetcurrency.id to assetcurrency.
		if(StringUtils.isEmpty(value) || key.contains(".name")){
			return;
		}
		if(key.endsWith(".id")){
			model.setValue(key.replace(".id", ""), value, rowIndex);
			return;
		}
		// 去掉.number后缀得到字段标识
		key = key.replace(".number","");
		// Columns that match no property of the model are ignored.
		IDataEntityProperty property = model.getProperty(key);
		if(property == null){
			return;
		}
		// 资产类型不导入
		if(StringUtils.equals(key,"assettype")){
			return;
		}
		if(property instanceof TextAreaProp){
			TextAreaProp text = (TextAreaProp) property;
			// Text longer than the field limit is cut to the limit, and a note is added to the
			// error text; for example, a limit of 10 keeps the first 10 of 15 characters.
			if(text.getMaxLenth() > 0 && value.length() > text.getMaxLenth()) {
				String tip = ResManager.loadKDString("行: \"%1$s\" 字段数据超出最大限制, 已截取有效部分。","AbstractEntryModelDataHandler_11" , "fi-er-formplugin",new Object[0]);
				errorInfo.append(ResManager.loadKDString("第","AbstractEntryModelDataHandler_0", "fi-er-formplugin",new Object[0])).append(row.get("excelrow"))
						.append(String.format(tip, property.getDisplayName().getLocaleValue()))
						.append("\n");
				value = value.substring(0,text.getMaxLenth());
			}
			model.setValue(key, value, rowIndex);
		}else if(property instanceof ItemClassProp){
			ItemClassProp itemClassProp = (ItemClassProp) property;
			// An item-class value needs its type: the type column's display text is matched
			// against the type combo, the matching value is set on the type field, and the value
			// is then looked up in that entity by the entity's own number property.
			String typePropName = itemClassProp.getTypePropName();
			String dataType = row.get(typePropName);
			String dataTypeNumber = "";
			ItemClassTypeProp typeProp = (ItemClassTypeProp) model.getProperty(typePropName);
			List<ValueMapItem> comboItems = typeProp.getComboItems();
			// 根据类型名称确定基础资料类型
			for(ValueMapItem item : comboItems){
				if(StringUtils.equals(dataType, item.getName().getLocaleValue())){
					dataTypeNumber = item.getValue();
					model.setValue(typePropName, item.getValue(), rowIndex);
					break;
				}
			}
			String numberProperty  = "number";
			IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataTypeNumber);
			if(dataEntityType instanceof BasedataEntityType){
				numberProperty = ((BasedataEntityType)dataEntityType).getNumberProperty();
			}

			DynamicObject classItemBaseDataDym = BusinessDataServiceHelper.loadSingleFromCache(dataTypeNumber, "id",
					new QFilter(numberProperty, "=", value).toArray());
			// If no record is found, the value is handed to setItemValueByNumber instead.
			if(classItemBaseDataDym != null) {
				model.setValue(key, classItemBaseDataDym.get("id"), rowIndex);
			}else {
				model.setItemValueByNumber(key, value, rowIndex);
			}
		}else if(property instanceof BasedataProp || property instanceof CurrencyProp){
			BasedataProp baseProp = (BasedataProp) property;

			// Base data and currency cells are looked up by number in the property's base entity,
			// falling back to setItemValueByNumber when nothing matches.
			DynamicObject basedataDOFromCache = BusinessDataServiceHelper.loadSingleFromCache(baseProp.getBaseEntityId(), "id",
					new QFilter[]{QFilter.of("number=?", value)});
			if(basedataDOFromCache!=null){
				model.setValue(key, basedataDOFromCache.get("id"), rowIndex);
			}else {
				model.setItemValueByNumber(key, value, rowIndex);
			}
		}else if(property instanceof BooleanProp){
			// Only the exact text "是" gives true; any other text gives false.
			if("是".equals(value)){
				model.setValue(key,Boolean.TRUE,rowIndex);
			}else{
				model.setValue(key,Boolean.FALSE,rowIndex);
			}
		}else if(property instanceof ComboProp){
			// A combo cell is matched by display text against the options of the form control;
			// with no match, the field is left unchanged.
			ComboEdit type = view.getControl(key);
			ComboProp itemProp = (ComboProp) type.getProperty();
			List<ValueMapItem> comboItems = itemProp.getComboItems();
			for(ValueMapItem item : comboItems){
				if(StringUtils.equals(value, item.getName().getLocaleValue())){
					model.setValue(key, item.getValue(), rowIndex);
					return;
				}
			}

		} else if (property instanceof AmountProp || property instanceof DecimalProp) {
			// A non-numeric cell makes BigDecimal throw, which the caller records as an error for
			// that row.
			BigDecimal amount = new BigDecimal(value);
			// 已导入含税金额或税额时，单价、数量、税率赋值不触发联动计算
			if (isSetOriAmount
					&& (StringUtils.equals(key, "assetpricewithouttax") || StringUtils.equals(key, "asset_quantity"))) {
				// Price and quantity are set silently when the original amount was already
				// imported, and the tax rate when the tax amount was.
				model.beginInit();
				model.setValue(key, amount, rowIndex);
				model.endInit();
			} else if (isSetTaxOAmount
					&& StringUtils.equals(key, "assettaxrate")) {
				model.beginInit();
				model.setValue(key, amount, rowIndex);
				model.endInit();
			} else {
				model.setValue(key, amount, rowIndex);
			}
		} else if (property instanceof TextProp) {
			TextProp text = (TextProp) property;
			// Same truncation as for text areas, except that the note ends with two line breaks.
			if(text.getMaxLenth() > 0 && value.length() > text.getMaxLenth()) {
				String tip = ResManager.loadKDString("行: \"%1$s\" 字段数据超出最大限制, 已截取有效部分。","AbstractEntryModelDataHandler_11" , "fi-er-formplugin",new Object[0]);
				errorInfo.append(ResManager.loadKDString("第","AbstractEntryModelDataHandler_0", "fi-er-formplugin",new Object[0])).append(row.get("excelrow"))
						.append(String.format(tip, property.getDisplayName().getLocaleValue()))
						.append("\n").append("\n");
				value = value.substring(0,text.getMaxLenth());
			}
			model.setValue(key, value, rowIndex);
		} else {
			// Any other property type receives the text unchanged.
			model.setValue(key, value, rowIndex);
		}
	}
}

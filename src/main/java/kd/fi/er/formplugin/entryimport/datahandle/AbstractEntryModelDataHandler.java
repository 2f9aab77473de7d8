/*
 * Writes spreadsheet rows, supplied as column-key to text maps, into one entry grid of a bill
 * model. setEntryData drives the import. It optionally clears the grid, then adds one new row per
 * input row and passes each non-blank cell through both setColumnData overloads. The field
 * overload sends keys ending in .id straight to the model and resolves the rest through
 * dealWithPropType by property type. That method matches combo and item-class names against
 * display text, looks up base data by number, parses decimals, and truncates long text. Row
 * failures and truncations build one error text, which is stored in the page cache as task_error,
 * while task_percent tracks progress.
 */
package kd.fi.er.formplugin.entryimport.datahandle;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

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
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class AbstractEntryModelDataHandler {
    private static final Log logger = LogFactory.getLog(AbstractEntryModelDataHandler.class);
    /**
     * Entry entity that rows are created in, cleared in "cover" mode, and deleted from on failure.
     */
    private String entryId = "";

    public AbstractEntryModelDataHandler(String entryId) {
        this.entryId = entryId;
    }

    public String getEntryId() {
        return this.entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    /**
     * Expects returnData to hold "imptmethod" and a "rowDatas" list. Each row map also carries
     * "excelrow", which is used only in error messages.
     */
    public void setEntryData(IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData) {
        String imptMethod = (String)returnData.get("imptmethod");
        this.imptMethod(model, imptMethod);
        List<Map<String, String>> rowDatas = (List)returnData.get("rowDatas");
        // Budget querying is switched off for the whole import and the prior flag is restored
        // afterwards. When it was on, the budget amount field is rebuilt once at the end instead
        // of per row.
        Boolean isQueryBudgetFlag = BudgetCommonUtil.getIsQueryBudgetFlag(pageCache);
        BudgetCommonUtil.setIsQueryBudgetFlag(pageCache, false);
        ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, true);
        StringBuilder errorInfo = new StringBuilder();

        for(int rowNum = 0; rowNum < rowDatas.size(); ++rowNum) {
            Map<String, String> row = (Map)rowDatas.get(rowNum);
            // The batch-import flag is turned off just before the last row is filled, so field
            // changes on that final row run with the flag off. It is cleared again after the loop,
            // which covers an empty list.
            if (rowNum == rowDatas.size() - 1) {
                ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
            }

            // Every input row gets a fresh entry row; in "cover" mode these are the only rows
            // left.
            int rowIndex = model.createNewEntryRow(this.getEntryId());

            try {
                // Blank cells are skipped, so they leave the new row's defaults in place. An
                // exception in any cell leaves the lambda and skips the row's remaining cells.
                row.forEach((key, value) -> {
                    if (StringUtils.isBlank(value)) {
                        return;
                    } else {
                        this.setColumnData(row, rowIndex, key, model, view, errorInfo);
                        this.setColumnData(row, rowIndex, 0, key, model, view, errorInfo);
                    }
                });
            } catch (Exception e) {
                // A failed row is removed when its index is still inside the grid, so partially
                // filled rows do not remain. The error line joins two resource strings around the
                // row's excelrow value, then the exception message, or toString() when the message
                // is null.
                if (!this.getEntryId().isEmpty() && rowIndex < model.getEntryRowCount(this.getEntryId())) {
                    model.deleteEntryRow(this.getEntryId(), rowIndex);
                }

                errorInfo.append(ResManager.loadKDString("\u7b2c", "AbstractEntryModelDataHandler_0", "fi-er-formplugin", new Object[0])).append(row.get("excelrow")).append(ResManager.loadKDString("\u884c: ", "AbstractEntryModelDataHandler_1", "fi-er-formplugin", new Object[0])).append(e.getMessage() == null ? e.toString() : e.getMessage()).append("\n");
                logger.info("EntryImport >> \u6570\u636e\u5bfc\u5165\u5b58\u5728\u5f02\u5e38 >> " + e);
            } finally {
                if (!"".equals(errorInfo.toString())) {
                    view.getPageCache().put("task_error", errorInfo.toString());
                }

            }

            // Progress is written on rows 1, 4, 7 and so on, as (rowNum - 1) / size * 100 with the
            // decimals cut off by the regex. For example, 10 rows at rowNum 4 give 3 / 10 * 100 =
            // 30.0, written as "30".
            if (rowNum % 3 == 1) {
                view.getPageCache().put("task_percent", String.valueOf(((float)rowNum - 1.0F) / (float)rowDatas.size() * 100.0F).replaceAll("\\.[0-9]*", ""));
            }
        }

        if (!"".equals(errorInfo.toString())) {
            view.getPageCache().put("task_error", errorInfo.toString());
        }

        // Restores both page flags after all rows, in reverse order of setting them.
        ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
        BudgetCommonUtil.setIsQueryBudgetFlag(pageCache, isQueryBudgetFlag);
        if (isQueryBudgetFlag) {
            BudgetCommonUtil.buildBudgetAmountField(view);
        }

    }

    /**
     * "cover" deletes all existing rows of the entry before import; any other value appends to
     * them.
     */
    protected void imptMethod(IDataModel model, String imptMethod) {
        if (StringUtils.equals("cover", imptMethod)) {
            model.deleteEntryData(this.getEntryId());
        }

    }

    /**
     * Hook called for every non-blank cell after the field overload; it does nothing here, and
     * subclasses can override it for extra per-cell handling.
     */
    public void setColumnData(Map<String, String> row, int rowIndex, int parentIndex, String key, IDataModel model, IFormView view, StringBuilder errorInfo) {
    }

    /**
     * Keys ending in .name are ignored. For .id keys the suffix is stripped and the value is set
     * as given. Other keys lose a .number suffix to find the property, and a key with no matching
     * property is silently skipped. dealWithPropType receives the original key so it can read the
     * cell again.
     */
    public void setColumnData(Map<String, String> row, int rowIndex, String key, IDataModel model, IFormView view, StringBuilder errorInfo) {
        String value = row.get(key);
        String excelKey = key;
        if (!StringUtils.isEmpty(value) && !key.contains(".name")) {
            if (key.endsWith(".id")) {
                int parentIndex = -1;
                // In the "entryentity" grid of a model that also has "tripentry", rows are nested,
                // so values go under the currently selected trip row. Otherwise -1 addresses a
                // top-level row.
                if (this.getEntryId().equals("entryentity") && model.getProperty("tripentry") != null) {
                    parentIndex = model.getEntryCurrentRowIndex("tripentry");
                }

                model.setValue(key.replace(".id", ""), value, rowIndex, parentIndex);
            } else {
                key = key.replace(".number", "");
                IDataEntityProperty property = model.getProperty(key);
                if (property == null) {
                    return;
                }

                this.dealWithPropType(row, rowIndex, excelKey, model, view, errorInfo, property);
            }

        }
    }

    /**
     * Resolves the model property to a typed value using the same .name, .id and parent-row rules
     * as setColumnData. Values that cannot be resolved fall back to setItemValueByNumber, which
     * passes no parent index.
     */
    protected void dealWithPropType(Map<String, String> row, int rowIndex, String key, IDataModel model, IFormView view, StringBuilder errorInfo, IDataEntityProperty property) {
        String value = row.get(key);
        if (!StringUtils.isEmpty(value) && !key.contains(".name")) {
            int parentIndex = -1;
            if (this.getEntryId().equals("entryentity") && model.getProperty("tripentry") != null) {
                parentIndex = model.getEntryCurrentRowIndex("tripentry");
            }

            // A .id key is set as given. A "sharemethod" cell is skipped entirely, producing no
            // value and no error.
            if (key.endsWith(".id")) {
                model.setValue(key.replace(".id", ""), value, rowIndex, parentIndex);
            } else if (StringUtils.equals(key, "sharemethod")) {
            } else {
                key = key.replace(".number", "");
                logger.info("---key---value---index---" + key + "," + value + "," + rowIndex);
                // Text areas and the "payterms" field take the branch at the end, which enforces
                // the field's maximum length.
                if (!(property instanceof TextAreaProp) && !"payterms".equals(key)) {
                    // For item-class fields, the row's type column is matched against the type
                    // combo's display names. The matching combo value is both set as the type and
                    // used as the entity number for looking up the item by number.
                    if (property instanceof ItemClassProp) {
                        ItemClassProp itemClassProp = (ItemClassProp)property;
                        String typePropName = itemClassProp.getTypePropName();
                        String dataType = row.get(typePropName);
                        String dataTypeNumber = "";
                        ItemClassTypeProp typeProp = (ItemClassTypeProp)model.getProperty(typePropName);
                        List<ValueMapItem> comboItems = typeProp.getComboItems();

                        for (ValueMapItem item : comboItems) {
                            if (StringUtils.equals(dataType, item.getName().getLocaleValue())) {
                                dataTypeNumber = (String)item.getValue();
                                model.setValue(typePropName, item.getValue(), rowIndex, parentIndex);
                                break;
                            }
                        }

                        String numberProperty = "number";
                        // Base-data entities can declare their own number field, so the lookup
                        // filters on that property rather than assuming "number".
                        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataTypeNumber);
                        if (dataEntityType instanceof BasedataEntityType) {
                            numberProperty = ((BasedataEntityType)dataEntityType).getNumberProperty();
                        }

                        DynamicObject classItemBaseDataDym = BusinessDataServiceHelper.loadSingleFromCache(dataTypeNumber, "id", (new QFilter(numberProperty, "=", value)).toArray());
                        if (classItemBaseDataDym != null) {
                            model.setValue(key, classItemBaseDataDym.get("id"), rowIndex, parentIndex);
                        } else {
                            // When no record matches, the raw text is handed to
                            // setItemValueByNumber.
                            model.setItemValueByNumber(key, value, rowIndex);
                        }
                    } else if (!(property instanceof BasedataProp) && !(property instanceof CurrencyProp)) {
                        // Exactly one fixed text value sets true; any other non-blank text sets
                        // false.
                        if (property instanceof BooleanProp) {
                            if ("\u662f".equals(value)) {
                                model.setValue(key, Boolean.TRUE, rowIndex, parentIndex);
                            } else {
                                model.setValue(key, Boolean.FALSE, rowIndex, parentIndex);
                            }
                        } else if (property instanceof ComboProp) {
                            // Combo options are read from the form control's property, and the
                            // cell must equal an option's display name in the current locale. With
                            // no match, nothing is set and no error is recorded.
                            ComboEdit type = (ComboEdit)view.getControl(key);
                            ComboProp itemProp = (ComboProp)type.getProperty();
                            List<ValueMapItem> comboItems = itemProp.getComboItems();

                            for (ValueMapItem item : comboItems) {
                                if (StringUtils.equals(value, item.getName().getLocaleValue())) {
                                    model.setValue(key, item.getValue(), rowIndex, parentIndex);
                                    return;
                                }
                            }
                        } else {
                            // Amount and decimal fields parse the text with BigDecimal.
                            // Non-numeric text throws NumberFormatException, which setEntryData
                            // records as that row's error and uses to remove the row.
                            if (property instanceof AmountProp || property instanceof DecimalProp) {
                                BigDecimal amount = new BigDecimal(value);
                                logger.info("---amount---index---" + amount + "," + rowIndex);
                                model.setValue(key, amount, rowIndex, parentIndex);
                                logger.info("---after set amount value---index---" + model.getValue(key, rowIndex, parentIndex) + "," + rowIndex);
                            } else {
                                model.setValue(key, value, rowIndex, parentIndex);
                            }
                        }
                    } else {
                        // Base-data and currency fields are looked up by number and set by id.
                        QFilter qFilter = QFilter.of("number=?", new Object[]{value});
                        BasedataProp baseProp = (BasedataProp)property;
                        Map queryDynamicObjectMap;
                        // Trip expense items are queried in the scope of the bill's company, and
                        // expense items in the scope of its costcompany. The first returned record
                        // wins.
                        if (baseProp.getBaseEntityId().equals("er_tripexpenseitem")) {
                            Object company = model.getValue("company");
                            Long pk = ErCommonUtils.getPk(company);
                            queryDynamicObjectMap = BaseDataServiceHelper.queryBaseDataFromCache("er_tripexpenseitem", pk, qFilter, "id,number");
                            if (queryDynamicObjectMap != null && !queryDynamicObjectMap.values().isEmpty()) {
                                model.setValue(key, ((DynamicObject)queryDynamicObjectMap.values().stream().findFirst().get()).get("id"), rowIndex, parentIndex);
                            } else {
                                model.setItemValueByNumber(key, value, rowIndex);
                            }
                        } else if (baseProp.getBaseEntityId().equals("er_expenseitemedit")) {
                            Object costcompany = model.getValue("costcompany");
                            Long pk = ErCommonUtils.getPk(costcompany);
                            queryDynamicObjectMap = BaseDataServiceHelper.queryBaseDataFromCache("er_expenseitemedit", pk, qFilter, "id,number");
                            if (queryDynamicObjectMap != null && !queryDynamicObjectMap.values().isEmpty()) {
                                model.setValue(key, ((DynamicObject)queryDynamicObjectMap.values().stream().findFirst().get()).get("id"), rowIndex, parentIndex);
                            } else {
                                model.setItemValueByNumber(key, value, rowIndex);
                            }
                        } else {
                            // All other base data is loaded from cache with a plain number filter.
                            DynamicObject basedataDOFromCache = BusinessDataServiceHelper.loadSingleFromCache(baseProp.getBaseEntityId(), "id", new QFilter[]{qFilter});
                            if (basedataDOFromCache != null) {
                                model.setValue(key, basedataDOFromCache.get("id"), rowIndex, parentIndex);
                            } else {
                                model.setItemValueByNumber(key, value, rowIndex);
                            }
                        }
                    }
                } else {
                    TextProp textArea = null;
                    if ("payterms".equals(key)) {
                        textArea = (TextProp)property;
                    } else {
                        textArea = (TextAreaProp)property;
                    }

                    // Text longer than the field allows is truncated and reported
                    if (textArea.getMaxLenth() > 0 && value.length() > textArea.getMaxLenth()) {
                        // With a maximum length of 10 and a 14-character value, a note naming the
                        // field is appended to errorInfo and the first 10 characters are saved.
                        // The row itself still succeeds.
                        String tip = ResManager.loadKDString("\u884c: \"%1$s\" \u5b57\u6bb5\u6570\u636e\u8d85\u51fa\u6700\u5927\u9650\u5236, \u5df2\u622a\u53d6\u6709\u6548\u90e8\u5206\u3002", "AbstractEntryModelDataHandler_11", "fi-er-formplugin", new Object[0]);
                        errorInfo.append(ResManager.loadKDString("\u7b2c", "AbstractEntryModelDataHandler_0", "fi-er-formplugin", new Object[0])).append(row.get("excelrow")).append(String.format(tip, property.getDisplayName().getLocaleValue())).append("\n");
                        value = value.substring(0, textArea.getMaxLenth());
                    }

                    model.setValue(key, value, rowIndex, parentIndex);
                }

                logger.info("---after set value---index---" + model.getValue(key, rowIndex, parentIndex) + "," + rowIndex);
            }
        }
    }
}

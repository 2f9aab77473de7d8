/*
 * Imports spreadsheet rows into the share rule entry "expenseentryentity_rule" of a form model,
 * first clearing that entry when the import method is "cover". setEntryData creates one entry row
 * per imported row and writes every column through setColumnData. It then applies the row's share
 * method: "avg" zeroes the share rate, and "amount" links the row to an expense entry by its
 * 1-based row number, copying that entry's seq, id and currency. Per-row problems are gathered
 * into one text stored under "task_error" in the page cache, and progress is stored under
 * "task_percent". Rule rows whose expense row number is out of range are deleted after all rows
 * are written.
 */
package kd.fi.er.formplugin.entryimport.datahandle;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
* @description ShareEntryImportDataHandler : (扩展字段)分摊明细
*/
public class ShareEntryImportDataHandler extends AbstractEntryModelDataHandler{

     private static final Log logger = LogFactory.getLog(ShareEntryImportDataHandler.class);

    /**
     * Passes the share rule entry key to the parent handler; setEntryData also uses that same key
     * for creating and deleting rows.
     */
    public ShareEntryImportDataHandler() {
        super("expenseentryentity_rule");
    }

    /**
     * Writes every row in returnData's "rowDatas" into new rule rows. Errors are reported through
     * the page cache rather than thrown, so one bad row does not stop the rest of the import.
     */
    @Override
    public void setEntryData(IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData) {
        // 获取默认值
        String sharemethod = "rate";
        /** 导入方式为 cover 时先清空原分摊分录 */
        Object imptMethod = returnData.get("imptmethod");
        // Only the exact string "cover" clears the existing rule rows; any other or missing import
        // method appends after them.
        if (imptMethod != null && ("cover").equals(imptMethod)) {
            List<IDataEntityProperty> entries = new ArrayList<IDataEntityProperty>();
            entries.add(model.getProperty("expenseentryentity_rule"));
            for (IDataEntityProperty entry : entries) {
                if (entry != null) {
                    model.deleteEntryData(entry.getName());
                }
            }
        }

        // Each map is one spreadsheet row keyed by column name, plus an "excelrow" entry holding
        // the sheet row number used in error messages.
        List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");
        // 批量添加分录行
        ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache,true);
        StringBuilder errorInfo = new StringBuilder();
        // All rows are created in one call inside beginInit/endInit, and the returned indices map
        // the n-th imported row to its model row.
        model.beginInit();
        int[] rowIndex = model.batchCreateNewEntryRow("expenseentryentity_rule", rowDatas.size());
        model.endInit();
        //存放在根据金额分摊 单据行号异常时,需要删除的行
        List<Integer> deleteRows = Lists.newArrayList();
        // Expense entries that have no id yet (pk 0) need one before a rule row can reference
        // them. Ids are pre-generated for the whole collection so each entry index has a spare id.
        long[]  expenseIds = null;
        String entityProp = "";
        // Share bills keep their expense lines in the "_wait" entry and its "_wait" currency
        // field; other bills use the plain expense entry.
        if(ErEntityTypeUtils.isShareBill( view.getEntityId())){
            entityProp = "expenseentryentity_wait";
        }else{
            entityProp = "expenseentryentity";
        }
        DynamicObjectCollection expenEntrys = model.getDataEntity(true).getDynamicObjectCollection(entityProp);
        if(expenEntrys != null && expenEntrys.size()>0){
            expenseIds = ORM.create().genLongIds(view.getEntityId(),expenEntrys.size());
        }
        // Rows are processed in order, each inside its own try block. An exception skips the
        // remaining columns of that row only.
        for (int rowNum = 0 ; rowNum < rowDatas.size(); rowNum++) {
            Map<String,String> row = rowDatas.get(rowNum);
            // The batch-import flag is cleared before the last row is written. It is also cleared
            // again after the loop in case the loop ends early.
            if(rowNum == rowDatas.size()-1){
                ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache,false);
            }
            //设置分录字段数据
            try {
                // The share-method steps run after every column rather than once per row. The
                // "avg" reset therefore overrides a rate written by any earlier column of the row.
                for (String key : row.keySet()) {
                    // 设置分录数据
                    setColumnData(row, rowIndex[rowNum], key, model, view, errorInfo);

                    // The share method is read from the row's "sharemethod" column, because
                    // setColumnData does not write that column to the model. A row without it
                    // keeps the method from the previous row, or "rate" at first.
                    Object sharemethodValue = row.get("sharemethod");
                    String sharemethodStr = sharemethodValue == null ? null : sharemethodValue.toString();
                    if (sharemethodStr != null) {
                        // Maps either the code or the localized label to a method: "avg" or "金额平均"
                        // becomes avg, "amount" or "金额分摊" becomes amount, and anything else falls
                        // back to rate.
                        if (!StringUtils.equals(sharemethodStr, "avg") && !StringUtils.equals(sharemethodStr,
                            ResManager.loadKDString("金额平均", "ShareEntryImportDataHandler_12",
                                "fi-er-formplugin"))){
                            if (!StringUtils.equals(sharemethodStr, "amount") && !StringUtils.equals(sharemethodStr,
                                ResManager.loadKDString("金额分摊",
                                    "ShareEntryImportDataHandler_19",
                                    "fi-er-formplugin"))){
                                sharemethodStr = "rate";
                            }else{
                                sharemethodStr = "amount";
                            }
                        }else{
                            sharemethodStr = "avg";
                        }
                        sharemethod = sharemethodStr;
                    }

                    // For an average split the imported rate is discarded by setting
                    // sharerate_comrule to zero, without triggering change events because of the
                    // init bracket.
                    if(StringUtils.equals(sharemethod, "avg")){
                        model.beginInit();
                        model.setValue("sharerate_comrule",BigDecimal.ZERO,rowIndex[rowNum]);
                        model.endInit();
                    }
                    // Amount linking is only done when there are expense entries to point at. It
                    // runs only on the sharewaitseq_comrule column, so it happens once per row.
                    if (StringUtils.equals(sharemethod, "amount")&& expenEntrys != null&& expenEntrys.size()>0) {
                        if(StringUtils.equals(key, "sharewaitseq_comrule")){
                            // The column holds a 1-based expense row number; for example "3"
                            // selects expenEntrys.get(2). A non-numeric or empty value throws here
                            // and is reported through the catch block.
                            int expenEntryIndex = Integer.parseInt(row.get(key)) - 1;
                            if(expenEntryIndex >=0 && expenEntryIndex<expenEntrys.size()){
                                DynamicObject expenEntry = expenEntrys.get(expenEntryIndex);
                                int seq = expenEntry.getInt("seq");
                                Long entryId = (Long)expenEntry.getPkValue();
                                // An unsaved entry (pk 0) receives the pre-generated id for its
                                // index and keeps it on the entry, so later rule rows pointing to
                                // the same entry reuse that id.
                                if(Objects.equals(entryId,0L) && expenseIds != null && expenEntryIndex < expenseIds.length){
                                    entryId = expenseIds[expenEntryIndex];
                                    expenEntry.set("id",entryId);
                                }
                                DynamicObject entryCurrency;
                                if(ErEntityTypeUtils.isShareBill(view.getEntityId())){
                                    entryCurrency = expenEntry.getDynamicObject("entrycurrency_wait");
                                }else{
                                    entryCurrency = expenEntry.getDynamicObject("entrycurrency");
                                }
                                model.beginInit();
                                model.setValue("sharewaitseq_comrule", seq, rowIndex[rowNum]);
                                model.setValue("sharewaitid_comrule", entryId, rowIndex[rowNum]);
                                model.setValue("sharecurrency_comrule", entryCurrency, rowIndex[rowNum]);
                                model.endInit();
                            }else{
                                // An out-of-range row number yields a message such as "第5行:
                                // 待摊行号异常，请重新导入。", and the rule row is queued for deletion after
                                // the loop.
                                errorInfo.append(ResManager.loadKDString("第",
                                    "ShareEntryImportDataHandler_0", "fi-er-formplugin")).
                                    append(row.get("excelrow"))
                                    .append(ResManager.loadKDString("行: ",
                                        "ShareEntryImportDataHandler_9", "fi-er-formplugin")).append(
                                    ResManager.loadKDString("待摊行号异常，请重新导入。"
                                        , "ShareEntryImportDataHandler_20", "fi-er-formplugin")).append("\n");
                                deleteRows.add(rowIndex[rowNum]);
                            }
                        }
                    }
                }
            }catch(Exception e){
                // Any failure while writing the row, such as a bad number or a failed lookup, is
                // appended with its sheet row number. If the exception has no message, its
                // toString is used instead.
                errorInfo.append(ResManager.loadKDString("第",
                    "ShareEntryImportDataHandler_0", "fi-er-formplugin")).
                    append(row.get("excelrow"))
                    .append(ResManager.loadKDString("行: ",
                        "ShareEntryImportDataHandler_9", "fi-er-formplugin")).append(
                    e.getMessage() == null ? e.toString() : e.getMessage()).append("\n");
                logger.info("EntryImport >> 数据导入存在异常 >> ", e);
            }
            // Progress is published every third row, starting at rowNum 1. For rowNum 4 of 10
            // rows, (4-1)/10*100 gives a value around 30; the regex cuts everything from the dot,
            // leaving "30".
            if (rowNum % 3 == 1) {
                view.getPageCache().put("task_percent", String.valueOf((rowNum - 1f) / rowDatas.size() * 100).replaceAll("\\.[0-9]*", ""));
            }
        }
        // Errors from both this method and setColumnData share one buffer and are published
        // together only if any were recorded.
        if(!"".equals(errorInfo.toString())){
            view.getPageCache().put("task_error", errorInfo.toString());
        }
        // Deletion waits until the loop ends so the row indices in rowIndex stay valid while other
        // rows are still being written.
        if(!deleteRows.isEmpty()){
            //删除待摊行号异常行
            model.deleteEntryRows("expenseentryentity_rule", deleteRows.stream().mapToInt(i ->i).toArray());
            logger.info("EntryImport >> 删除待摊行号异常行 >> ");
        }
        ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache,false);
    }

    /**
     * 设置基础字段数据
     *
     * @param row      数据
     * @param rowIndex 行号
     * @param key      字段名
     * @param model    模型
     * @param view     视图
     * @param errorInfo 错误信息
     */
    @Override
    public void setColumnData(Map<String, String> row, int rowIndex, String key, IDataModel model, IFormView view, StringBuilder errorInfo) {
        // Converts one imported cell into a model value according to the target property's type.
        // Unknown columns and empty cells are ignored.
        String value = row.get(key);
        // 空值和 name 列不处理
        if(StringUtils.isEmpty(value) || key.contains(".name")){

        }else if(key.endsWith(".id")){
            // A column such as "costcenter.id" writes the raw id string to the "costcenter"
            // property.
            model.setValue(key.replace(".id",""),value,rowIndex);
        }else{
        // A column such as "costcenter.number" targets "costcenter", and the value is then
        // resolved as a number below.
        key = key.replace(".number","");
        IDataEntityProperty property = model.getProperty(key);

        // Columns with no matching property in the model are silently dropped.
        if (property == null) {
            return;
        }
        // Both columns are handled in setEntryData, where the share method and the expense row
        // link are resolved.
        if (StringUtils.equals(key, "sharemethod")
                || StringUtils.equals(key, "sharewaitseq_comrule")) {
            // 分摊方式和待摊行号不在此处设置
        } else if (property instanceof TextAreaProp) {
            TextAreaProp text = (TextAreaProp) property;
            // Text longer than the field's limit is cut to the limit and a warning is recorded.
            // For example, with a limit of 50, a 60-character value keeps its first 50 characters.
            if (text.getMaxLenth() > 0 && value.length() > text.getMaxLenth()) {
                String tip = ResManager.loadKDString("行: \"%1$s\" 字段数据超出最大限制, 已截取有效部分。"
                        , "AbstractEntryModelDataHandler_11"
                        , "fi-er-formplugin");
                errorInfo.append(ResManager.loadKDString("第",
                        "AbstractEntryModelDataHandler_0", "fi-er-formplugin")).
                        append(row.get("excelrow")).append(String.format(tip, property.getDisplayName().getLocaleValue())).append("\n");
                value = value.substring(0, text.getMaxLenth());
            }
            model.setValue(key, value, rowIndex);
        } else if (property instanceof ItemClassProp) {
            // Item class fields take their base data type from another column. That column's
            // display text is matched against the type property's combo item names to find the
            // type's entity number.
            ItemClassProp itemClassProp = (ItemClassProp) property;
            String typePropName = itemClassProp.getTypePropName();
            String dataType = row.get(typePropName);
            String dataTypeNumber = "";
            ItemClassTypeProp typeProp = (ItemClassTypeProp) model.getProperty(typePropName);
            List<ValueMapItem> comboItems = typeProp.getComboItems();
            for (ValueMapItem item : comboItems) {
                if(StringUtils.equals(dataType,item.getName().getLocaleValue())){
                    dataTypeNumber = item.getValue();
                    model.setValue(typePropName,item.getValue(),rowIndex);
                    break;
                }
            }
            // Base data is searched on "number" unless the entity type declares its own number
            // property.
            String numberProperty = "number";
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataTypeNumber);
            if (dataEntityType instanceof BasedataEntityType) {
                BasedataEntityType type = (BasedataEntityType) dataEntityType;
                numberProperty= type.getNumberProperty();
            }
            // Looks up the item by number within the chosen type and stores its id. If it is not
            // found, the model's own setItemValueByNumber handles the value.
            DynamicObject classItemBaseDataDym = BusinessDataServiceHelper.loadSingleFromCache(dataTypeNumber,
                    "id", new QFilter(numberProperty , "=" , value).toArray());

            if (classItemBaseDataDym != null) {
                model.setValue(key, classItemBaseDataDym.get("id"), rowIndex);
            }else{
                model.setItemValueByNumber(key, value, rowIndex);
            }
        }else if (property instanceof BasedataProp || property instanceof CurrencyProp) {
            // Base data and currency cells are resolved by number in the property's base entity.
            // The model's number lookup is used as a fallback when the cached lookup finds
            // nothing.
            BasedataProp baseProp = (BasedataProp)property;
            DynamicObject basedataDOFromCache = BusinessDataServiceHelper.loadSingleFromCache(baseProp.getBaseEntityId(),
                "id", new QFilter[]{QFilter.of("number=?", value)});
            if(basedataDOFromCache != null){
                model.setValue(key, basedataDOFromCache.get("id"), rowIndex);
            }else{
                model.setItemValueByNumber(key, value, rowIndex);
            }
        } else if (property instanceof BooleanProp) {
            // Only the exact text "是" gives true; any other non-empty text gives false.
            if ("是".equals(value)) {
                model.setValue(key, Boolean.TRUE, rowIndex);
            } else {
                model.setValue(key, Boolean.FALSE, rowIndex);
            }
        } else if (property instanceof ComboProp) {
            // Combo values are matched by their localized display name. If no item matches, the
            // cell leaves the field unchanged.
            ComboEdit type = (ComboEdit) view.getControl(key);
            ComboProp itemProp = (ComboProp) type.getProperty();
            List<ValueMapItem> comboItems = itemProp.getComboItems();
            for (ValueMapItem item : comboItems) {
                if(StringUtils.equals(value,item.getName().getLocaleValue())){
                    model.setValue(key,item.getValue(),rowIndex);
                    break;
                }
            }
        } else if (property instanceof AmountProp || property instanceof DecimalProp) {
            // Non-numeric text throws NumberFormatException here, and setEntryData reports it as
            // an error on that row.
            BigDecimal amount = new BigDecimal(value);
            model.setValue(key, amount, rowIndex);
        } else if (property instanceof TextProp) {
            TextProp text = (TextProp) property;
            if (text.getMaxLenth() > 0 && value.length() > text.getMaxLenth()) {
                String tip = ResManager.loadKDString("行: \"%1$s\" 字段数据超出最大限制, 已截取有效部分。"
                        , "AbstractEntryModelDataHandler_11"
                        , "fi-er-formplugin");
                errorInfo.append(ResManager.loadKDString("第",
                        "AbstractEntryModelDataHandler_0", "fi-er-formplugin")).
                        append(row.get("excelrow")).append(String.format(tip, property.getDisplayName().getLocaleValue())).append("\n");
                value = value.substring(0, text.getMaxLenth());
            }
            model.setValue(key, value, rowIndex);
        }else{
            // All other property types receive the cell text unchanged and are left to the model
            // to convert.
            model.setValue(key, value, rowIndex);
        }
    }
    }
}

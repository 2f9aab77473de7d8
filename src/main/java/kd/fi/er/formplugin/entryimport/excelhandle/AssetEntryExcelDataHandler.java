/*
 * Validates the rows of an asset-card entry import without changing them. A first pass checks six
 * numeric cells per row for format and range, and gathers the category, cost department, currency,
 * storage place and unit numbers into sets. Blank values are dropped, each set is looked up
 * against its base data in one query, and every number found is removed, leaving only unknown,
 * disabled or frozen ones. A last pass reports a row error for each reference still in a set. All
 * findings go to the shared error buffer, one line per problem.
 */
package kd.fi.er.formplugin.entryimport.excelhandle;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 
 * <p>资产卡片分录Excel数据导入转换。</p>
 *
 */
public class AssetEntryExcelDataHandler extends AbstractEntryExcelDataHandler {
    
    private static final Log logger = LogFactory.getLog(AssetEntryExcelDataHandler.class);
    
    public AssetEntryExcelDataHandler() {
        super("assetentry");
    }
    
    /**
     * <p>检查数据是否合法。</p>
     * 
     * @param returnData
     * @param errorInfo
     */
    @Override
    public void doConvert(List<Map<String, String>> returnData, StringBuilder errorInfo){
        
        // The sets hold distinct numbers from all rows, so each base-data table is queried once
        // however often a value repeats.
        final int setSize = 32;
        Set<String> assetCatNums = new HashSet<>(setSize);
        Set<String> orgNums = new HashSet<>(setSize);
        Set<String> currencyNums = new HashSet<>(setSize);
        Set<String> assetStoreplaceNums = new HashSet<>(setSize);
        Set<String> assetUnitNums = new HashSet<>(setSize);

        // References are collected before the numeric checks, so a row's references are still
        // validated when its numbers are bad.
        for(Map<String, String> rowData : returnData){
            assetCatNums.add(rowData.get("asset_cat.number"));
            orgNums.add(rowData.get("asset_costdept.number"));
            currencyNums.add(rowData.get("assetcurrency.number"));
            assetStoreplaceNums.add(rowData.get("asset_storeplace.number"));
            assetUnitNums.add(rowData.get("asset_unit.number"));
            
            // 数值范围校验
            String assetPricewithouttaxStr = rowData.get("assetpricewithouttax");
            String assetQuantityStr = rowData.get("asset_quantity");
            String assetorientryamountStr = rowData.get("assetorientryamount");
            String assettaxrateStr = rowData.get("assettaxrate");
            String assetexchangerateStr = rowData.get("assetexchangerate");
            String assettaxamountStr = rowData.get("assettaxamount");

            // Defaults apply when a cell is missing, empty or unparsable, so a blank numeric cell
            // passes its range check without any message.
            BigDecimal assetPricewithouttax = BigDecimal.ZERO;
            BigDecimal assetQuantity = BigDecimal.ZERO;
            BigDecimal assetorientryamount = BigDecimal.ZERO;
            BigDecimal assettaxrate = BigDecimal.ZERO;
            // The rate defaults to one rather than zero because its check below rejects zero; a
            // blank rate therefore passes.
            BigDecimal assetexchangerate = BigDecimal.ONE;
            BigDecimal assettaxamount = BigDecimal.ZERO;

            // 单价
            if (assetPricewithouttaxStr != null && !assetPricewithouttaxStr.isEmpty()) {
                // A non-numeric cell adds a row error and keeps the default value.
                assetPricewithouttax = parseDecimal(assetPricewithouttaxStr, assetPricewithouttax, rowData.get("excelrow"), ResManager.loadKDString("单价", "AssetEntryExcelDataHandler_4", "fi-er-formplugin"), errorInfo);
            }
            // A failed parse has already reported the format and left the default of zero, so no
            // second line is added here for the same cell. A value such as -1 is reported by this
            // check.
            if (assetPricewithouttax.compareTo(BigDecimal.ZERO) < 0) {
                // 单价
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("单价", "AssetEntryExcelDataHandler_4", "fi-er-formplugin"), assetPricewithouttaxStr + "", ResManager.loadKDString("数值范围小于0。", "AssetEntryExcelDataHandler_8", "fi-er-formplugin"));
            }

            // 数量
            if (assetQuantityStr != null && !assetQuantityStr.isEmpty()) {
                assetQuantity = parseDecimal(assetQuantityStr, assetQuantity, rowData.get("excelrow"), ResManager.loadKDString("数量", "AssetEntryExcelDataHandler_5", "fi-er-formplugin"), errorInfo);
            }
            // Same rule as the price: zero passes and negatives are reported.
            if (assetQuantity.compareTo(BigDecimal.ZERO) < 0) {
                // 数量
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("数量", "AssetEntryExcelDataHandler_5", "fi-er-formplugin"), assetQuantityStr + "", ResManager.loadKDString("数值范围小于0。", "AssetEntryExcelDataHandler_8", "fi-er-formplugin"));
            }

            // 税率
            if (assettaxrateStr != null && !assettaxrateStr.isEmpty()) {
                assettaxrate = parseDecimal(assettaxrateStr, assettaxrate, rowData.get("excelrow"), ResManager.loadKDString("税率", "AssetEntryExcelDataHandler_6", "fi-er-formplugin"), errorInfo);
            }
            // Both bounds are inclusive: 0 and 100 pass, while -0.5 and 100.01 are reported.
            if ((assettaxrate.compareTo(BigDecimal.ZERO) < 0)
                    || (assettaxrate.compareTo(new BigDecimal(100)) > 0)) {
                // 税率
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("税率", "AssetEntryExcelDataHandler_6", "fi-er-formplugin"), assettaxrateStr + "", ResManager.loadKDString("数值范围应为0至100。", "AssetEntryExcelDataHandler_9", "fi-er-formplugin"));
            }

            // 金额
            if (assetorientryamountStr != null && !assetorientryamountStr.isEmpty()) {
                assetorientryamount = parseDecimal(assetorientryamountStr, assetorientryamount, rowData.get("excelrow"), ResManager.loadKDString("金额", "AssetEntryExcelDataHandler_7", "fi-er-formplugin"), errorInfo);
            }
            if (assetorientryamount.compareTo(BigDecimal.ZERO) < 0) {
                // 金额
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("金额", "AssetEntryExcelDataHandler_7", "fi-er-formplugin"), assetorientryamountStr + "", ResManager.loadKDString("数值范围小于0。", "AssetEntryExcelDataHandler_8", "fi-er-formplugin"));
            }

            // 汇率
            if (assetexchangerateStr != null && !assetexchangerateStr.isEmpty()) {
                assetexchangerate = parseDecimal(assetexchangerateStr, assetexchangerate, rowData.get("excelrow"), ResManager.loadKDString("汇率", "AssetEntryExcelDataHandler_10", "fi-er-formplugin"), errorInfo);
            }
            // Unlike the other fields, zero is rejected too: 0 and -2 both produce an error, while
            // 0.01 passes.
            if (assetexchangerate.compareTo(BigDecimal.ZERO) <= 0) {
                // 汇率
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("汇率", "AssetEntryExcelDataHandler_10", "fi-er-formplugin"), assetexchangerateStr + "", ResManager.loadKDString("数值范围不大于0。", "AssetEntryExcelDataHandler_11", "fi-er-formplugin"));
            }

            // 税额
            if (assettaxamountStr != null && !assettaxamountStr.isEmpty()) {
                assettaxamount = parseDecimal(assettaxamountStr, assettaxamount, rowData.get("excelrow"), ResManager.loadKDString("税额", "AssetEntryExcelDataHandler_12", "fi-er-formplugin"), errorInfo);
            }
            if (assettaxamount.compareTo(BigDecimal.ZERO) < 0) {
                // 税额
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("税额", "AssetEntryExcelDataHandler_12", "fi-er-formplugin"), assettaxamountStr + "", ResManager.loadKDString("数值范围小于0。", "AssetEntryExcelDataHandler_8", "fi-er-formplugin"));
            }

        }
        
        // Dropping null and empty entries keeps blank cells out of the queries. It also means rows
        // with blank reference cells are never reported in the last pass, since lookups of null or
        // empty then find nothing.
        orgNums.remove(null);
        orgNums.remove("");
        assetCatNums.remove(null);
        assetCatNums.remove("");
        currencyNums.remove(null);
        currencyNums.remove("");
        assetStoreplaceNums.remove(null);
        assetStoreplaceNums.remove("");
        assetUnitNums.remove(null);
        assetUnitNums.remove("");

        // Only organization-structure records with view equal to 1 and isfreeze false count,
        // matched by org.number. A department outside that view, or a frozen one, stays in
        // orgNums.
        QFilter orgFilter = new QFilter("view", "=", 1);
        orgFilter.and("isfreeze", "=", false);
        orgFilter.and("org.number", "in", orgNums);
        
        Map<Object, DynamicObject> orgDyms = BusinessDataServiceHelper.loadFromCache("bos_adminorg_structure", 
                "id,org.number", 
                new QFilter[] {orgFilter} );
        
        // The other four references must each match an enabled record by number. Only the record
        // values of the returned maps are read, not their keys.
        Map<Object, DynamicObject> assetCatDyms = BusinessDataServiceHelper.loadFromCache("fa_assetcategory", 
                "id, number", 
                new QFilter[] {new QFilter("number", "in", assetCatNums), new QFilter("enable", "=", true)});
        
        Map<Object, DynamicObject> cuDyms = BusinessDataServiceHelper.loadFromCache("bd_currency", 
                "id, number", 
                new QFilter[] {new QFilter("number", "in", currencyNums), new QFilter("enable", "=", true)});

        Map<Object, DynamicObject> storePlaceDyms = BusinessDataServiceHelper.loadFromCache("fa_storeplace", 
                "id, number", 
                new QFilter[] {new QFilter("number", "in", assetStoreplaceNums), new QFilter("enable", "=", true)});

        Map<Object, DynamicObject> assetUnitDyms = BusinessDataServiceHelper.loadFromCache("bd_measureunits", 
                "id, number", 
                new QFilter[] {new QFilter("number", "in", assetUnitNums), new QFilter("enable", "=", true)});

        // Removing the found numbers turns each set into its list of bad values. For example,
        // orgNums {D1, D2} with only D1 returned becomes {D2}.
        for (DynamicObject orgDym:orgDyms.values()) {
            orgNums.remove(orgDym.getString("org.number"));
        }
        for (DynamicObject assetCatDym:assetCatDyms.values()) {
            assetCatNums.remove(assetCatDym.getString("number"));
        }
        for (DynamicObject cuDym:cuDyms.values()) {
            currencyNums.remove(cuDym.getString("number"));
        }
        for (DynamicObject storePlaceDym:storePlaceDyms.values()) {
            assetStoreplaceNums.remove(storePlaceDym.getString("number"));
        }
        for (DynamicObject assetUnitDym:assetUnitDyms.values()) {
            assetUnitNums.remove(assetUnitDym.getString("number"));
        }
        
        // Each row can add up to five reference errors, each showing the raw cell value.
        returnData.forEach(rowData->{
            
            if (assetCatNums.contains(rowData.get("asset_cat.number"))) {
                // 资产类别
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("资产类别", "AssetEntryExcelDataHandler_0", "fi-er-formplugin"), rowData.get("asset_cat.number"), ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7", "fi-er-formplugin"));
            }
            if (orgNums.contains(rowData.get("asset_costdept.number"))) {
                // 使用部门
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("使用部门", "AssetEntryExcelDataHandler_1", "fi-er-formplugin"), rowData.get("asset_costdept.number"), ResManager.loadKDString("在系统中不存在或已封存。", "ExpenseEntryExcelDataHandler_5", "fi-er-formplugin"));
            }
            if (currencyNums.contains(rowData.get("assetcurrency.number"))) {
                // 币种
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("币种", "ExpenseEntryExcelDataHandler_8", "fi-er-formplugin"), rowData.get("assetcurrency.number"), ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7", "fi-er-formplugin"));
            }
            if (assetStoreplaceNums.contains(rowData.get("asset_storeplace.number"))) {
                // 存放地点
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("存放地点", "AssetEntryExcelDataHandler_2", "fi-er-formplugin"), rowData.get("asset_storeplace.number"), ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7", "fi-er-formplugin"));
            }
            if (assetUnitNums.contains(rowData.get("asset_unit.number"))) {
                // 计量单位
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("计量单位", "AssetEntryExcelDataHandler_3", "fi-er-formplugin"), rowData.get("asset_unit.number"), ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7", "fi-er-formplugin"));
            }

        });
        
        


    }

    /**
     * Parses with the BigDecimal string constructor, which accepts forms such as -1.5 or 1E3 but
     * rejects thousands separators and surrounding spaces. On failure it appends a format error
     * for that cell and returns the caller's default instead of letting the exception escape.
     * Callers pass only non-null, non-empty text.
     */
    private BigDecimal parseDecimal(String valueStr, BigDecimal defaultValue, String excelRow, String fieldName, StringBuilder errorInfo) {
        try {
            return new BigDecimal(valueStr);
        } catch (NumberFormatException e) {
            buildErrorInfo(errorInfo, excelRow, fieldName, valueStr, ResManager.loadKDString("数值格式不正确。", "AssetEntryExcelDataHandler_13", "fi-er-formplugin"));
            return defaultValue;
        }
    }
    
    
}

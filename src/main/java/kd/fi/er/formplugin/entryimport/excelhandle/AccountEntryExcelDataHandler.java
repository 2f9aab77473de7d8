/*
 * Checks and rewrites the rows of an account-detail entry import in two passes over the same list.
 * The first pass fills a blank pay mode with the default settlement type, turns the payee-type
 * display name into its combo value, and collects every pay mode, bank name and currency number
 * into sets. Each set is then cut down by removing the values found among enabled records, so only
 * unknown or disabled values remain. The second pass reports a row error for any value still in a
 * set, copies the bank number into valid rows and flags payee types that are not combo values.
 */
package kd.fi.er.formplugin.entryimport.excelhandle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * <p>账务明细分录Excel数据转换处理</p>
 *
 */
public class AccountEntryExcelDataHandler extends AbstractEntryExcelDataHandler {
    
    public AccountEntryExcelDataHandler() {
        super("accountentry");
    }

    /**
     * <p>检查数据是否合法。</p>
     * 
     * @param returnData
     * @param errorInfo
     */
    @Override
    public void doConvert(List<Map<String, String>> returnData, StringBuilder errorInfo) {

        // 预定义数据集
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // 支付方式为空时取系统默认的支付方式
        String defaultPaymodeNum = "";
        // Loads one enabled record flagged isdefault. When none matches, the default stays empty,
        // so blank pay modes remain blank and raise no error, because the later check skips empty
        // values.
        DynamicObject defaultPayMode = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "id, name, number",
                new QFilter[] { enableFilter, new QFilter("isdefault", "=", true) });
        if (defaultPayMode != null) {
            defaultPaymodeNum = defaultPayMode.getString("number");
        }
        
        Set<String> paymodeNumbers = new HashSet<>(4);
        Set<String> payerbankNames = new HashSet<>(4);
        Set<String> accountcurrencyNumbers = new HashSet<>(4);
        Map<String, String> comboItems = new HashMap<>(4);// 收款人类型
        // The payee-type items come only from the importentityid of the first row. If that value
        // is absent, comboItems stays empty and every non-empty payee type later fails its check.
        if (returnData.size() > 0) {
            String entityId = returnData.get(0).get("importentityid");
            if (entityId != null) {
                comboItems.putAll(getComboItems(entityId));
            }
        }
        for (Map<String, String> rowData : returnData) {
           
            String paymode = rowData.get("paymode.number");
            if (StringUtils.isEmpty(paymode)) {
                // 支付方式为空默认取系统默认的
                paymode = defaultPaymodeNum;
                rowData.put("paymode.number", paymode);
            }
            // These sets start with every value seen, including null or empty ones. The lookups
            // below remove what exists, so what remains marks invalid values.
            paymodeNumbers.add(paymode);
            payerbankNames.add(rowData.get("payerbank.name"));
            accountcurrencyNumbers.add(rowData.get("accountcurrency.number"));

            // 收款人类型处理
            String payertypeName = rowData.get("payertype");
            // The display name is replaced in place by its combo value, so the second pass
            // compares against map keys rather than titles.
            rowData.put("payertype", getPayertypeNumberByName(comboItems, payertypeName));
        }
        
        Map<String, String> bankNameMap = new HashMap<>(payerbankNames.size());
        // 支付方式
        Map<Object, DynamicObject> paymodeDyms = BusinessDataServiceHelper.loadFromCache("bd_settlementtype",
                "id, name, number", new QFilter[] { new QFilter("number", "in", paymodeNumbers), enableFilter });
        // Example: rows use pay modes A and B but only A is an enabled settlement type. A is
        // removed, the set becomes {B}, and every row with B gets an error.
        for (DynamicObject paymodeDym : paymodeDyms.values()) {
            paymodeNumbers.remove(paymodeDym.getString("number"));
        }
        // 银行
        Map<Object, DynamicObject> payerbankDyms = BusinessDataServiceHelper.loadFromCache("bd_bebank", "id, name, number",
                new QFilter[] { new QFilter("name", "in", payerbankNames), enableFilter });
        // Banks are matched by their localized name. bankNameMap records name to number so that
        // valid rows can receive the number below.
        for (DynamicObject payerbankDym : payerbankDyms.values()) {
            payerbankNames.remove(payerbankDym.getLocaleString("name").getLocaleValue());
            bankNameMap.put(payerbankDym.getLocaleString("name").getLocaleValue(), payerbankDym.getString("number"));
        }
        // 币种
        Map<Object, DynamicObject> accountcurrencyDyms = BusinessDataServiceHelper.loadFromCache("bd_currency",
                "id, name, number", new QFilter[] { new QFilter("number", "in", accountcurrencyNumbers), enableFilter });
        for (DynamicObject accCurrencyDym : accountcurrencyDyms.values()) {
            accountcurrencyNumbers.remove(accCurrencyDym.getString("number"));
        }

        // Runs after all lookups, so each check is a plain set lookup, and a row can add several
        // error lines. For a row whose bank name is empty or known, payerbank.number is set from
        // bankNameMap; this is null when the name is empty.
        returnData.forEach(rowData -> {
            // 支付方式校验
            if (!StringUtils.isEmpty(rowData.get("paymode.number"))
                    && paymodeNumbers.contains(rowData.get("paymode.number"))) {
                // 在系统中不存在或未被启用。
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("支付方式", "AccountEntryExcelDataHandler_0", "fi-er-formplugin"), rowData.get("paymode.number"), ResManager.loadKDString("导入的“支付方式”在系统中不存在或不可用。", "AccountEntryExcelDataHandler_1", "fi-er-formplugin"));
            }

            // 银行校验
            if (!StringUtils.isEmpty(rowData.get("payerbank.name"))
                    && payerbankNames.contains(rowData.get("payerbank.name"))) {
                // 在系统中不存在或未被启用。
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("收款银行", "AccountEntryExcelDataHandler_2", "fi-er-formplugin"), rowData.get("payerbank.name"), ResManager.loadKDString("导入的“银行账号”在系统中不存在或不可用。", "AccountEntryExcelDataHandler_3", "fi-er-formplugin"));
            } else {
                // 设置银行回去
                rowData.put("payerbank.number", bankNameMap.get(rowData.get("payerbank.name")));
            }

            // 币种校验
            if (!StringUtils.isEmpty(rowData.get("accountcurrency.number"))
                    && accountcurrencyNumbers.contains(rowData.get("accountcurrency.number"))) {
                // 在系统中不存在或未被启用。
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("收款币种", "AccountEntryExcelDataHandler_4", "fi-er-formplugin"), rowData.get("accountcurrency.number"), ResManager.loadKDString("导入的“币种”在系统中不存在或不可用。", "AccountEntryExcelDataHandler_5", "fi-er-formplugin"));
            }

            // 收款人类型校验
            if (!StringUtils.isEmpty(rowData.get("payertype"))) {
                // Names with no matching title were kept unchanged by getPayertypeNumberByName, so
                // they end up here as non-keys.
                if (!comboItems.containsKey(rowData.get("payertype"))) {
                    // 在系统中不存在
                    buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("收款人类型", "AccountEntryExcelDataHandler_6", "fi-er-formplugin"), rowData.get("payertype"), ResManager.loadKDString("导入的“收款人类型”在系统中不存在。", "AccountEntryExcelDataHandler_7", "fi-er-formplugin"));
                }
            }

        });
    }

    /**
     * <p>收款人类型处理</p>
     * 
     * @param map
     * @param payertypeName
     * @return payertypeNumber
     */
    private String getPayertypeNumberByName(Map<String, String> map, String payertypeName) {
        // 空处理：取值为空取默认值“其他”
        if (payertypeName == null) {
            // Only a missing cell maps to other, without consulting the items. An empty string
            // goes through the search and comes back unchanged.
            return "other";
        }
        // Linear search by exact title. With items {p: Person}, the name Person returns p. If two
        // items share a title, the first met in the map's iteration order wins.
        for (Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> entry = iterator.next();
            // 找到对应的值
            if (payertypeName.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        // 找不到返回原值，后续逻辑进行校验
        return payertypeName;

    }

    /**
     * <p>获取收款人类型枚举项</p>
     * 
     * @param entityId
     * @return
     */
    private Map<String, String> getComboItems(String entityId) {
        // Casts the entity's payertype property to ComboProp, so the entity must define it as a
        // combo field. The result maps each item value to its title in the current locale.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
        ComboProp comboProp = (ComboProp) type.findProperty("payertype");
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        Map<String, String> map = new HashMap<>();
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            String titleName = comboItem.getName().getLocaleValue();
            map.put(value, titleName);
        }
        return map;
    }
}

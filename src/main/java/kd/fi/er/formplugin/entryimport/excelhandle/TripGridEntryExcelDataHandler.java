/*
 * Checks trip grid rows read from an Excel sheet before import, and appends one message per bad
 * cell to the caller's error buffer through buildErrorInfo. doConvert makes two passes over the
 * rows. The first pass validates cells that need no shared lookup (trip area, dates, exchange
 * rate, amount) and gathers each reference column's values into a set. Bulk queries then drop
 * every value that resolves to a usable record, so each set keeps only unresolved values. The
 * second pass reports each row whose cell holds one of those leftovers; the form's company and
 * cost company choose the organization for the two expense item lookups.
 */
package kd.fi.er.formplugin.entryimport.excelhandle;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class TripGridEntryExcelDataHandler extends AbstractEntryExcelDataHandler {

    /**
     * Row keys: each row is a map from these column keys to the raw cell text, and the second pass
     * reads the same keys back to find each row's value.
     */
    private static final String tripCostCompany_id = "travelcostcompany.number";

    private static final String tripCostdept_id = "travelcostdept.number";

    /**
     * Values under this key are resolved against er_expenseitemedit, scoped to the form's cost
     * company.
     */
    private static final String expItem_id = "travelexpenseitem.number";

    /**
     * Values under this key are resolved against er_tripexpenseitem, scoped to the form's company.
     */
    private static final String travelExpItem_id = "expenseitem.number";

    /**
     * Both place columns are matched by name in bd_admindivision, not by number.
     */
    private static final String tripTo_id = "trip2to.name";

    private static final String tripFrom_id = "trip2from.name";

    private static final String currency_id = "entrycurrency.number";

    /**
     * The cell may hold several user numbers separated by commas.
     */
    private static final String travelers_id = "trip2travelers.number";

    private static final String mulTravelers_id = "trip2travelers.number";


    /**
     * Passes the entry key "entryentity" to the parent handler.
     */
    public TripGridEntryExcelDataHandler() {
        super("entryentity");
    }

    /**
     * Strips null and empty strings from every given set. Blank cells enter the sets as "" (or
     * null), and removing them keeps blanks out of the "in" filters and out of the leftovers, so
     * an empty cell is never reported as unknown.
     */
    @SafeVarargs
    private final void removeNullStrElement(Set<String>... sets) {
        Arrays.stream(sets).parallel().forEach(set -> set.removeIf(r -> r == null || StringUtils.equalsIgnoreCase(r, "")));
    }

    /**
     * Removes from the set the value that each returned record holds under the given property.
     * Whatever remains could not be matched to a record.
     */
    private void removeTmpSet(Set<String> set, String element, DynamicObjectCollection dyms) {
        dyms.forEach(e -> set.remove(e.getString(element)));
    }

    /**
     * Fills errorInfo with one entry per invalid cell and changes neither the rows nor the return
     * data. Rows are numbered from 1 in the messages. Every first-pass message is appended before
     * any second-pass message, so the buffer is grouped by pass rather than by row.
     */
    @Override
    public void doConvert(List<Map<String, String>> returnData, StringBuilder errorInfo) {
        //总行数
        int size = returnData.size();
        // 行号
        int startIndex = 0;
        // 余下未查询到的费用承担部门number
        Set<String> costDept = new HashSet<>(size);
        Set<String> costCompany = new HashSet<>(size);
        Set<String> expItem = new HashSet<>(size);
        Set<String> travelExpItem = new HashSet<>(size);
        // Sized at twice the row count because each row adds both a departure and a destination.
        Set<String> admindivision = new HashSet<>(size * 2);
        Set<String> currency = new HashSet<>(size * 2);
        Set<String> date = new HashSet<>(size * 2);
        Set<String> travelers = new HashSet<>(size * 2);
        IFormView view = getView();
        // These stay 0 when there is no view or the model has no such property. With 0, the
        // matching expense item lookup below is not run.
        Long company = 0L;
        Long costcompany = 0L;
        if (null != view) {
            IDataModel model = view.getModel();
            if (null != model.getProperty("company")) {
                company = ErCommonUtils.getPk(model.getValue("company"));
            }
            if (null != model.getProperty("costcompany")) {
                costcompany = ErCommonUtils.getPk(model.getValue("costcompany"));
            }
        }

        for (Map<String, String> row : returnData) {
            // Incremented first so the first row is 1. After the loop it equals size, and the
            // second pass derives its row numbers from that.
            startIndex++;

            // getOrDefault gives "" for an absent column, while a key mapped to null adds null;
            // removeNullStrElement clears both before any query.
            costDept.add(row.getOrDefault(tripCostdept_id, ""));
            costCompany.add(row.getOrDefault(tripCostCompany_id, ""));
            expItem.add(row.getOrDefault(expItem_id, ""));
            admindivision.add(row.getOrDefault(tripTo_id, ""));
            admindivision.add(row.getOrDefault(tripFrom_id, ""));
            currency.add(row.getOrDefault(currency_id, ""));
            travelExpItem.add(row.getOrDefault(travelExpItem_id, ""));


            String travelersId = row.get(travelers_id);
            if (travelersId != null) {
                // Tokens are not trimmed, so "u1, u2" yields " u2", which must match a user number
                // exactly. The second pass splits the same way, so the tokens agree.
                String[] split = travelersId.split(",");
                travelers.addAll(Arrays.asList(split));
            }
            // 出差地域
            String triparea = row.getOrDefault("triparea.number", "");
            // This is queried once per row with a non-empty value, unlike the other columns, which
            // are collected and queried in bulk after the loop. A missing or disabled record is
            // reported here.
            if (triparea != null && !triparea.isEmpty()) {
                // Only the enable flag is fetched. A missing record and a record with enable false
                // get the same message.
                DynamicObject tripArea = QueryServiceHelper.queryOne("er_triparea", "enable",
                        new QFilter[]{new QFilter("number", "=", triparea)});
                if (tripArea == null || !tripArea.getBoolean("enable")) {
                    buildErrorInfo(errorInfo,
                            // 行号
                            String.valueOf(startIndex),
                            // 栏目名称
                            ResManager.loadKDString("出差地域 ", "TripGridEntryExcelDataHandler_10", "fi-er-formplugin"),
                            // 导入的值
                            triparea,
                            // 错误原因
                            ResManager.loadKDString("在系统中不存在或已封存。", "TripGridEntryExcelDataHandler_12", "fi-er-formplugin"));
                }
            }
            // 开始时间
            String tripStartDate = row.getOrDefault("trip2startdate", "");
            Object startdate = TripCommonUtil.convertToDate(tripStartDate);
            // A blank cell is reported, and so is any text for which convertToDate returns null.
            if (tripStartDate == null || tripStartDate.isEmpty() || startdate == null) {
                buildErrorInfo(errorInfo,
                        // 行号
                        String.valueOf(startIndex),
                        // 栏目名称
                        ResManager.loadKDString("开始时间 ", "TripGridEntryExcelDataHandler_13", "fi-er-formplugin"),
                        // 导入的值
                        tripStartDate,
                        // 错误原因
                        ResManager.loadKDString("格式有误，请修改后重新导入。", "TripGridEntryExcelDataHandler_14", "fi-er-formplugin"));
            }
            String tripEndDate = row.getOrDefault("trip2enddate", "");
            Object enddate = TripCommonUtil.convertToDate(tripEndDate);
            if (tripEndDate == null || tripEndDate.isEmpty() || enddate == null) {
                buildErrorInfo(errorInfo,
                        // 行号
                        String.valueOf(startIndex),
                        // 栏目名称
                        ResManager.loadKDString("结束时间 ", "TripGridEntryExcelDataHandler_15", "fi-er-formplugin"),
                        // 导入的值
                        tripEndDate,
                        // 错误原因
                        ResManager.loadKDString("格式有误，请修改后重新导入。", "TripGridEntryExcelDataHandler_14", "fi-er-formplugin"));
            }
            // The order check runs only when both dates are parsed Date objects. Equal dates pass,
            // since only a positive compareTo is reported.
            if (startdate instanceof Date && enddate instanceof Date && ((Date) startdate).compareTo((Date) enddate) > 0) {
                SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
                buildErrorInfo(errorInfo,
                        // 行号
                        String.valueOf(startIndex),
                        // 栏目名称
                        ResManager.loadKDString("开始时间晚于结束时间：", "TripGridEntryExcelDataHandler_3", "fi-er-formplugin"),
                        // 导入的值
                        String.format(ResManager.loadKDString("%1$s 晚于 %2$s", "TripGridEntryExcelDataHandler_22", "fi-er-formplugin"),
                                simple.format(startdate), simple.format(enddate)),
                        // 错误原因
                        ResManager.loadKDString(" 请修改后重新导入。", "TripGridEntryExcelDataHandler_16", "fi-er-formplugin"));
            }
            // The check runs only when the key is present with a non-null value. A present but
            // empty string makes the BigDecimal constructor throw, which is reported as a format
            // error.
            if (null != row.get("exchangerate")) {
                String exchangerate = row.getOrDefault("exchangerate", "");
                try {
                    BigDecimal exchangerateB = new BigDecimal(exchangerate);
                    // For example, "0" and "-1.5" fail this range test, while "abc" throws and
                    // lands in the catch below.
                    if (exchangerateB.compareTo(BigDecimal.ZERO) <= 0) {
                        buildErrorInfo(errorInfo,
                                // 行号
                                String.valueOf(startIndex),
                                // 栏目名称
                                ResManager.loadKDString("汇率 ", "TripGridEntryExcelDataHandler_23", "fi-er-formplugin"),
                                // 导入的值
                                exchangerate,
                                // 错误原因
                                ResManager.loadKDString("数值范围必须大于0。", "ShareEntryExcelDataHandler_9", "fi-er-formplugin"));
                    }
                } catch (Exception e) {
                    buildErrorInfo(errorInfo,
                            // 行号
                            String.valueOf(startIndex),
                            // 栏目名称
                            ResManager.loadKDString("汇率 ", "TripGridEntryExcelDataHandler_23", "fi-er-formplugin"),
                            // 导入的值
                            exchangerate,
                            // 错误原因
                            ResManager.loadKDString("格式有误，请修改后重新导入。", "TripGridEntryExcelDataHandler_14", "fi-er-formplugin"));
                }
            }
            String orientryamountStr = row.getOrDefault("orientryamount", "");
            // A blank amount counts as zero and is accepted, so only unparsable text is reported.
            if (orientryamountStr == null || orientryamountStr.isEmpty()) {
                orientryamountStr = "0";
            }
            BigDecimal orientryamount = BigDecimal.ZERO;
            try {
                orientryamount = new BigDecimal(orientryamountStr);
            } catch (Exception e) {
                buildErrorInfo(errorInfo,
                        // 行号
                        String.valueOf(startIndex),
                        // 栏目名称
                        ResManager.loadKDString("报销金额 ", "TripGridEntryExcelDataHandler_17", "fi-er-formplugin"),
                        // 导入的值
                        orientryamountStr,
                        // 错误原因
                        ResManager.loadKDString("格式有误，请修改后重新导入。", "TripGridEntryExcelDataHandler_14", "fi-er-formplugin"));
            }
        }
        // From here each set holds distinct non-blank values, which are the "in" lists for the
        // lookups.
        removeNullStrElement(costDept, costCompany, expItem, travelExpItem, admindivision, currency, date, travelers);

        // Departments count only if their structure row is not frozen and sits in view 1; any
        // number without such a row remains in costDept.
        QFilter orgFilter = new QFilter("isfreeze", "=", false).and("view", "=", 1);
        // 费用承担部门
        DynamicObjectCollection deptDyms = QueryServiceHelper.query("bos_adminorg_structure", "id,org.number",
                new QFilter[]{orgFilter,
                        new QFilter("org.number", "in", costDept)});
        removeTmpSet(costDept, "org.number", deptDyms);
        //费用承担公司
        QFilter costcompanyFilter = new QFilter("structure.view", "=", 10);
        costcompanyFilter.and("structure.isfreeze", "=", Boolean.FALSE);
        if (ErCommonUtils.costcompanyonlyleaf()) {
            costcompanyFilter.and("structure.isleaf", "=", Boolean.TRUE);
        }
        costcompanyFilter.and("enable", "=", Boolean.TRUE);
        costcompanyFilter.and("number", "in", costCompany);
        DynamicObjectCollection companyDyms = QueryServiceHelper.query("bos_org", "id,number",
                new QFilter[]{costcompanyFilter});
        removeTmpSet(costCompany, "number", companyDyms);
        //费用项目
        QFilter enableFilter = new QFilter("enable", "=", true);
        // The set is narrowed only in this branch, so with no cost company on the form every
        // non-blank expense item value stays in expItem for the second pass. Only enabled leaf
        // items count.
        if (null != costcompany && !(0 == costcompany.longValue())) {
            QFilter qFilter = new QFilter("number", "in", expItem);
            qFilter.and(enableFilter).and(new QFilter("isleaf", "=", true));
            Map<Object, DynamicObject> queryDynamicObjectMap
                    = BaseDataServiceHelper.queryBaseDataFromCache("er_expenseitemedit", costcompany,
                    qFilter, "id, number, isleaf");
            if (null != queryDynamicObjectMap) {
                Iterator<Map.Entry<Object, DynamicObject>> iterator = queryDynamicObjectMap.entrySet().iterator();
                // The cached map's values are copied into a collection so removeTmpSet can treat
                // them like a query result; a null map leaves expItem as it was.
                DynamicObjectCollection expItemDyms = new DynamicObjectCollection();
                while (iterator.hasNext()) {
                    Map.Entry<Object, DynamicObject> entry = iterator.next();
                    expItemDyms.add(entry.getValue());
                }
                removeTmpSet(expItem, "number", expItemDyms);
            }
        }

        //币种
        DynamicObjectCollection currencyDyms = QueryServiceHelper.query("bd_currency", "id, number",
                new QFilter[]{new QFilter("number", "in", currency), enableFilter});
        removeTmpSet(currency, "number", currencyDyms);
        //多出差人
        DynamicObjectCollection travlesDyms = QueryServiceHelper.query("bos_user", "id, number",
                new QFilter[]{new QFilter("number", "in", travelers), enableFilter});
        removeTmpSet(travelers, "number", travlesDyms);
        //差旅项目
        if (null != company && !(0 == company.longValue())) {
            QFilter qFilter = new QFilter("number", "in", travelExpItem);
            qFilter.and(enableFilter);
            Map<Object, DynamicObject> queryDynamicObjectMap
                    = BaseDataServiceHelper.queryBaseDataFromCache("er_tripexpenseitem", company,
                    qFilter, "id,number");
            if (null != queryDynamicObjectMap) {
                Iterator<Map.Entry<Object, DynamicObject>> iterator = queryDynamicObjectMap.entrySet().iterator();
                DynamicObjectCollection travelExpItemDyms = new DynamicObjectCollection();
                while (iterator.hasNext()) {
                    Map.Entry<Object, DynamicObject> entry = iterator.next();
                    travelExpItemDyms.add(entry.getValue());
                }
                removeTmpSet(travelExpItem, "number", travelExpItemDyms);
            }
        }
        //行程地点
        DynamicObjectCollection admindivisionDyms = QueryServiceHelper.query("bd_admindivision", "id,name",
                new QFilter[]{new QFilter("name", "in", admindivision), enableFilter});
        removeTmpSet(admindivision, "name", admindivisionDyms);
        //循环returnData
        for (Map<String, String> rowData : returnData) {
            // 行号：startIndex 从总行数开始逐行递减
            int currentRowIndex = size - startIndex + 1;

            // rowData.get returns null for an absent column, and no set holds null, so rows
            // without the column are skipped.
            if (costDept.contains(rowData.get(tripCostdept_id))) {
                buildErrorInfo(errorInfo,
                        // 行号
                        String.valueOf(currentRowIndex),
                        // 栏目名称
                        ResManager.loadKDString("费用承担部门", "TripGridEntryExcelDataHandler_18", "fi-er-formplugin"),
                        // 导入的值
                        rowData.get(tripCostdept_id),
                        // 错误原因
                        ResManager.loadKDString("在系统中不存在或已封存。", "TripGridEntryExcelDataHandler_12", "fi-er-formplugin"));
            }

            // costCompany keeps the numbers that failed any of the view, freeze, enable or leaf
            // conditions, and all of them get the same message.
            if (costCompany.contains(rowData.get(tripCostCompany_id))) {
                buildErrorInfo(errorInfo,
                        // 行号
                        String.valueOf(currentRowIndex),
                        // 栏目名称
                        ResManager.loadKDString("费用承担公司", "TripGridEntryExcelDataHandler_9", "fi-er-formplugin"),
                        // 导入的值
                        rowData.get(tripCostCompany_id),
                        // 错误原因
                        ResManager.loadKDString("在系统中不存在或已封存。", "TripGridEntryExcelDataHandler_12", "fi-er-formplugin"));
            }
            // A value that repeats across rows is looked up once but reported for every row that
            // holds it.
            if (expItem.contains(rowData.get(expItem_id))) {
                buildErrorInfo(errorInfo,
                        // 行号
                        String.valueOf(currentRowIndex),
                        // 栏目名称
                        ResManager.loadKDString("费用项目", "TripGridEntryExcelDataHandler_19", "fi-er-formplugin"),
                        // 导入的值
                        rowData.get(expItem_id),
                        // 错误原因
                        ResManager.loadKDString("在系统中不存在或不可用。", "TripGridEntryExcelDataHandler_20", "fi-er-formplugin"));
            }

            if (currency.contains(rowData.get(currency_id))) {
                buildErrorInfo(errorInfo,
                        // 行号
                        String.valueOf(currentRowIndex),
                        // 栏目名称
                        ResManager.loadKDString("币种", "TripGridEntryExcelDataHandler_21", "fi-er-formplugin"),
                        // 导入的值
                        rowData.get(currency_id),
                        // 错误原因
                        ResManager.loadKDString("在系统中不存在或不可用。", "TripGridEntryExcelDataHandler_20", "fi-er-formplugin"));
            }
            // 多出差人以逗号分隔，逐个检查
            String rowTravelers = rowData.get(travelers_id);
            // A cell is flagged once, listing the whole cell, if any one of its user numbers was
            // not matched.
            if (rowTravelers != null && Arrays.stream(rowTravelers.split(",")).anyMatch(travelers::contains)) {
                buildErrorInfo(errorInfo,
                        // 行号
                        String.valueOf(currentRowIndex),
                        // 栏目名称
                        ResManager.loadKDString("多出差人", "TripGridEntryExcelDataHandler_6", "fi-er-formplugin"),
                        // 导入的值
                        rowData.get(travelers_id),
                        // 错误原因
                        ResManager.loadKDString("在系统中不存在或不可用。", "TripGridEntryExcelDataHandler_20", "fi-er-formplugin"));
            }
            if (travelExpItem.contains(rowData.get(travelExpItem_id))) {
                buildErrorInfo(errorInfo,
                        // 行号
                        String.valueOf(currentRowIndex),
                        // 栏目名称
                        ResManager.loadKDString("差旅项目", "TripGridEntryExcelDataHandler_7", "fi-er-formplugin"),
                        // 导入的值
                        rowData.get(travelExpItem_id),
                        // 错误原因
                        ResManager.loadKDString("在系统中不存在或不可用。", "TripGridEntryExcelDataHandler_20", "fi-er-formplugin"));
            }
            // One message covers both places and shows them as from/to, even when only one of the
            // two is unknown.
            if (admindivision.contains(rowData.get(tripFrom_id)) || admindivision.contains(rowData.get(tripTo_id))) {
                buildErrorInfo(errorInfo,
                        // 行号
                        String.valueOf(currentRowIndex),
                        // 栏目名称
                        ResManager.loadKDString("出发地/目的地", "TripGridEntryExcelDataHandler_8", "fi-er-formplugin"),
                        // 导入的值
                        rowData.get(tripFrom_id) + "/" + rowData.get(tripTo_id),
                        // 错误原因
                        ResManager.loadKDString("在系统中不存在或不可用。", "TripGridEntryExcelDataHandler_20", "fi-er-formplugin"));
            }
            // Must run on every iteration to keep the row numbers in step with the rows.
            startIndex--;
        }

    }


}

/*
 * Imports spreadsheet rows into the expense detail entry of an expense-type bill. It creates one
 * entry row per sheet row and removes that row again when it fails, collecting the failure text in
 * the page cache under "task_error" rather than stopping. setEntryData drives everything: it may
 * clear existing entries, prefetches cost departments and their admin orgs, and for withholding
 * and cost estimate bills also prefetches counterparty units and materials. It then walks the
 * rows, applying each column through checks and lookups before passing it to the parent's
 * setColumnData. buildCostDeptMap, buildCostDepAdminOrgReltionMap and
 * buildPatchDepExpItemRelationMapForSpeed must run in that order, since each consumes the previous
 * map. The budget query flag and the batch-import flag in the page cache are switched at the start
 * and restored at the end.
 */
package kd.fi.er.formplugin.entryimport.datahandle;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills the "expenseentryentity" entry from parsed sheet rows; the entry key reaches the parent
 * through the constructor, and the parent's setColumnData handles every column that reaches the
 * end of the per-column checks.
 */
public class ExpenseEntryImportDataHandler extends AbstractEntryModelDataHandler {

    private static final Log logger = LogFactory.getLog(ExpenseEntryImportDataHandler.class);

    /**
     * Passed as the algo key to DB.queryDataSet in buildExpItemRelationMap; it is the class name
     * of ExpenseItemServiceHelper.
     */
    private static final String ALGO = ExpenseItemServiceHelper.class.getName();

    /**
     * Binds this handler to the expense detail entry; every row created, counted or deleted below
     * uses that same entry key.
     */
    public ExpenseEntryImportDataHandler() {
        super("expenseentryentity");
    }

    /**
     * Reads two keys from returnData: "imptmethod" decides whether existing entries are cleared,
     * and "rowDatas" holds one map per sheet row. Each map goes from column key to cell text, with
     * a ".number" suffix on basedata columns, plus an "excelrow" number used in messages. rowDatas
     * must hold at least one row, because index 0 is read without a check. Values go straight into
     * the model and errors go to the page cache.
     */
    @Override
    public void setEntryData(IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData) {
        // 用记时间
        Long start = System.currentTimeMillis();

        // Form id taken from the model; used for the contract-bill checks and the cost department
        // display rule in the column loop.
        String billFormId = model.getDataEntityType().getName();
        if (ErEntityTypeUtils.isDailyLoanBill(billFormId)) {
        }

        // In "cover" mode the expense entry and the three invoice entries are emptied before any
        // row is added; any other value, or none, appends to the rows already there. Properties
        // the bill lacks come back null and are skipped.
        Object imptMethod = returnData.get("imptmethod");
        if (imptMethod != null && "cover".equals(imptMethod)) {
            List<IDataEntityProperty> entries = new ArrayList<>();
            entries.add(model.getProperty("expenseentryentity"));
            entries.add(model.getProperty("invoiceentry"));
            entries.add(model.getProperty("invoicemerge"));
            entries.add(model.getProperty("invoiceitementry"));
            for (IDataEntityProperty entry : entries) {
                if (entry == null) {
                    continue;
                }
                model.deleteEntryData(entry.getName());
            }
        }

        // When the bill has no show-type property the mode stays "1", which later makes the column
        // loop skip the cost department on most bill types.
        IDataEntityProperty showType = model.getProperty("expensesassumeshowtypes");
        String compayShowType = "1";
        if (showType != null) {
            compayShowType = CommonServiceHelper.getBillCostOrgShowType(view);
        }

        // A null multi-currency flag counts as off. The loop can only turn it on, never off.
        Boolean isCurrency = (Boolean) model.getValue("iscurrency");
        if (isCurrency == null) {
            isCurrency = Boolean.FALSE;
        }
        // The header currency number is the baseline each row's entrycurrency is compared with;
        // "-1" stands in when the header has no currency.
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        String currencyNum = "-1";
        if (currency != null) {
            currencyNum = currency.getString("number");
        }
        List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");

        // 关闭预算联查的执行情况表查询
        Boolean isQueryBudgetFlag = BudgetCommonUtil.getIsQueryBudgetFlag(pageCache);
        // The original budget query flag is saved and forced off for the whole import; it is
        // restored after the loop, and the budget amount field is rebuilt once if the flag was on.
        BudgetCommonUtil.setIsQueryBudgetFlag(pageCache, false);
        //支持表格导入 标记整个表格开始导入
        ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, true);

        // errorInfo accumulates every row's message; tipBuild is reused for the material message
        // and emptied by concatErrorMsg after each use.
        StringBuilder errorInfo = new StringBuilder();
        //错误信息拼接器
        StringBuilder tipBuild = new StringBuilder();

        // Groups rows by daily reimburser number, but only the key set is used, by the
        // multi-reimburser check. For public reimbursement bills it is regrouped by
        // pubreimburser.number inside the loop.
        Map<Object, List<Map<String, String>>> collect = rowDatas.stream()
                .filter(item -> item.get("reimburser.number") != null).collect(Collectors.groupingBy(item -> item.
                        get("reimburser.number")));
        // On contract bills, if pay-by-rata is off and the first row has a prorataamount, that
        // value goes to the header and pay-by-rata turns on. Otherwise any row with a paypercent
        // turns it on. Once it is on, the loop drops every row's expenseamount on
        // "er_contractbill".
        if (ErEntityTypeUtils.isContractBill(billFormId)) {
            BigDecimal prorataamount = null;
            if (!(Boolean) model.getValue("paybyrata") && rowDatas.get(0).get("prorataamount") != null) {
                prorataamount = new BigDecimal(rowDatas.get(0).get("prorataamount"));
                model.setValue("prorataamount", prorataamount);
                model.setValue("paybyrata", Boolean.TRUE);
            }
            if (!(Boolean) model.getValue("paybyrata") && rowDatas.stream().anyMatch(item -> item.get("paypercent") != null)) {
                model.setValue("paybyrata", Boolean.TRUE);
            }
        }
        // Prefetch order matters: department numbers become ids, and the ids get their admin orgs.
        // The department-to-expense-item map starts empty and is filled by the first batch call at
        // row 0.
        Map<String, Long> costDeptMap = buildCostDeptMap(rowDatas);
        Map<Long, Set<Long>> costDepAdminOrgRelationMap = buildCostDepAdminOrgReltionMap(costDeptMap);
        Map<Long, Set<Long>> depExpItemRelationMap = new HashMap<>();
        Map<String, String> firstRow = rowDatas.get(0);

        // 构建物料类型名称与单据字段值映射关系
        Map<String, Long> existsWLUnit = null;
        List<String> existsProductType = null;
        Map<String, String> nameTblMap = new HashMap<>();
        Map<String, Long> companyIdMap = null;
        // Applies to withholding and cost estimate bills only. The counterparty units and
        // materials named in all rows are checked in bulk here, so the loop needs only map and
        // list lookups. On other bill types existsWLUnit and existsProductType stay null, which
        // turns those checks off.
        if (ErEntityTypeUtils.isWithholdingBill(view.getEntityId()) || ErEntityTypeUtils.isCostEstimateBill(view.getEntityId())) {
            existsWLUnit = new HashMap<>();
            existsProductType = new ArrayList<>();

            MainEntityType type = MetadataServiceHelper.getDataEntityType(view.getEntityId());
            ComboProp comboProp = (ComboProp) type.findProperty("entrywltype");
            List<ValueMapItem> comboItems = comboProp.getComboItems();

            // nameTblMap maps the entrywltype combo's localized label, as typed in the sheet, to
            // its stored value, and that value is the entity name queried below; tblNameMap is the
            // reverse. Two items sharing a label would make toMap throw.
            nameTblMap = comboItems.stream().collect(Collectors.toMap(vi -> vi.getName().getLocaleValue(), ValueMapItem::getValue));
            Map<String, String> tblNameMap = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, vi -> vi.getName().getLocaleValue()));
            DynamicObject headCompany = (DynamicObject) model.getValue("costcompany");

            Map<String, String> finalNameTblMap = nameTblMap;
            // Builds a row's grouping key: for "wl" it is "<combo value>=<company number>", and
            // for anything else just the company number. A blank row company falls back to the
            // header cost company, so value V on a row with no company and header company C01
            // gives "V=C01".
            BiFunction<Map<String, String>, String, String> keyGetter = (item, which) -> {
                String lineCompany = item.get("entrycostcompany.number");
                if (StringUtils.isBlank(lineCompany)) {
                    lineCompany = headCompany.getString("number");
                }
                if (which.equals("wl")) {
                    String tblName = finalNameTblMap.get(item.get("entrywltype"));
                    return String.format("%1$s=%2$s", tblName, lineCompany);
                } else if (which.equals("productType")) {
                    return lineCompany;
                }
                return lineCompany;
            };
            // Only rows with a non-blank, known type label and a unit number are grouped; each
            // group is the set of unit numbers to check under one type and company.
            Map<String, Set<String>> wlGroup = rowDatas.stream().filter(item -> StringUtils.isNotBlank(item.
                    get("entrywltype")) && finalNameTblMap.containsKey(item.get("entrywltype")) &&
                    StringUtils.isNotBlank(item.get("entrywlunit.number"))).collect(Collectors.groupingBy(item -> keyGetter.apply(item, "wl"), Collectors.mapping(item -> item.get("entrywlunit.number"), Collectors.toSet())));
            Map<String, Set<String>> productTypeGroup = rowDatas.stream().filter(item -> StringUtils.
                    isNotBlank(item.get("entryproducttype.number"))).collect(Collectors.groupingBy(item -> keyGetter.apply(item, "productType"), Collectors.mapping(item -> item.get("entryproducttype.number"), Collectors.toSet())));

            // The header company is added as well, because keyGetter falls back to it for rows
            // without a company.
            Set<String> companyNums = rowDatas.stream().filter(item -> StringUtils.isNotBlank(item.get("entrycostcompany.number")))
                    .map(item -> item.get("entrycostcompany.number")).collect(Collectors.toSet());

            companyNums.add(headCompany.getString("number"));

            // All companies are loaded in one query; their ids feed the range filters below.
            Map<Object, DynamicObject> companysDyn = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number", new QFilter[]{new QFilter("number", "in",
                    companyNums)});

            // Turns company numbers into ids for the base data range filters and for the cost
            // department range check in the column loop.
            companyIdMap = companysDyn.values().stream().collect(Collectors.toMap(item -> item.getString("number"), item -> ErCommonUtils.getPk(item)));

            // Each group key is split back into type value and company. The company is taken by
            // removing the "V=" prefix rather than from the split, so a company number containing
            // "=" still comes out whole.
            for (Map.Entry<String, Set<String>> entry : wlGroup.entrySet()) {
                String entrywltype = entry.getKey();
                String[] keys = entrywltype.split("=");
                String wlType = keys[0];
                String companyNum = entrywltype.replace(wlType + "=", "");
                QFilter rangFilter = BaseDataServiceHelper.getBaseDataFilter(wlType, companyIdMap.get(companyNum));
                // Only units with status "C" that are enabled and fall within the company's base
                // data range count as existing.
                Map<Object, DynamicObject> existsWL = BusinessDataServiceHelper.loadFromCache(wlType, "id, number", new QFilter[]{new QFilter("status",
                        "=", "C"), new QFilter("number", "in", entry.getValue()), new QFilter("enable", "=",
                        true), rangFilter});

                for (DynamicObject item : existsWL.values()) {
                    // The stored key is label plus number, so label L and unit 001 give "L001".
                    // This matches how the loop rebuilds the key from the raw row cells.
                    existsWLUnit.put(String.format("%1$s%2$s", tblNameMap.get(wlType), item.getString("number")), ErCommonUtils.getPk(item));
                }
            }

            // Materials are checked against each company's range, but the results go into one flat
            // list, so a material found for any company is accepted on every row.
            for (Map.Entry<String, Set<String>> entry : productTypeGroup.entrySet()) {
                String company = entry.getKey();
                QFilter rangFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", companyIdMap.get(company));
                Map<Object, DynamicObject> exists = BusinessDataServiceHelper.loadFromCache("bd_material", "id, number", new QFilter[]{new QFilter("number",
                        "in", entry.getValue()), new QFilter("enable", "=", true), rangFilter});

                for (DynamicObject item : exists.values()) {
                    existsProductType.add(item.getString("number"));
                }
            }
        }

        //分批构建费用项目关系映射的批次大小
        final int rowPatchHandleIndex = 50;
        // Processes one sheet row per pass. A reimburser failure breaks out of this loop and
        // leaves the later rows unimported; any other failure removes only the current entry row
        // and moves on.
        for (int rowNum = 0; rowNum < rowDatas.size(); rowNum++) {
            // Called on every pass but rebuilds only on rows 0, 50, 100 and so on; between those
            // it returns the map unchanged. With 120 rows the map is built for rows 0–49, then
            // 50–99, then 100–119.
            depExpItemRelationMap = buildPatchDepExpItemRelationMapForSpeed(rowDatas, costDeptMap, costDepAdminOrgRelationMap,
                    depExpItemRelationMap, rowPatchHandleIndex, rowNum);

            Map<String, String> row = rowDatas.get(rowNum);
            String entryCurrency = row.get("entrycurrency.number");
            // The header currency before this row's columns are set; the first-entry-row cost
            // department check compares against it.
            Long oldCurrency = ErCommonUtils.getPk(model.getValue("currency"));
            // The first row whose entry currency is non-blank and differs from the header currency
            // turns multi-currency on for the bill, for example a USD row under a CNY header. From
            // then on, rows keep their entrycurrency and exchangerate columns.
            if (!isCurrency && entryCurrency != null && !"".equals(entryCurrency.trim()) &&
                    !entryCurrency.equals(currencyNum)) {
                model.setValue("iscurrency", Boolean.TRUE);
                isCurrency = Boolean.TRUE;
            }

            // The batch flag is cleared before the last row's columns are set, so that row is
            // processed with the flag off. It is cleared again after the loop to cover the paths
            // that break early.
            if (rowNum == rowDatas.size() - 1) {
                //费用明细全部导入完成的标记
                ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
            }
            // Reimburser checks run only on daily reimbursement bills with a reimburser cell and
            // on public reimbursement bills with a pubreimburser cell.
            if ((ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId()) && StringUtils
                    .isNotEmpty(row.get("reimburser.number"))) || (ErEntityTypeUtils.isPublicReimburseBill
                    (view.getEntityId()) && StringUtils.isNotEmpty(row.get("pubreimburser.number")))) {

                DynamicObject company = model.getDataEntity().getDynamicObject("company");
                DynamicObject reimburser = null;
                if (ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId())) {
                    reimburser = ImportUtils.getUserByNumber(row.get("reimburser" +
                            ".number"));
                } else {
                    reimburser = ImportUtils.getUserByNumber(row.get("pubreimburser.number"));
                }
                // An unknown reimburser ends the whole import, not just this row.
                if (reimburser == null) {
                    errorInfo.append(ResManager.loadKDString("第", "ExpenseEntryImportDataHandler_0", "fi-er-formplugin", new Object[0])).append(row
                            .get("excelrow")).append(ResManager.loadKDString("行: ",
                            "ExpenseEntryImportDataHandler_9", "fi-er-formplugin", new Object[0])).append(ResManager.
                            loadKDString("报销人不存在", "ExpenseEntryImportDataHandler_21", "fi-er-formplugin",
                                    new Object[0])).append("\n");
                    break;
                }
                if (model.getDataEntity().get("applier") != null) {
                    DynamicObject applier = model.getDataEntity().getDynamicObject("applier");
                    if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
                        collect = rowDatas.stream().filter(item -> item.get("pubreimburser.number") != null)
                                .collect(Collectors.groupingBy(item -> item.get("pubreimburser.number")));
                    }
                    // The bill is flagged as multi-reimburser when the sheet names more than one
                    // reimburser or none of them has the applier's number. The flag is only ever
                    // set here, never cleared.
                    if (collect.size() > 1 || collect.get(applier.get("number")) == null) {
                        model.setValue("ismultireimburser", Boolean.valueOf(true));
                    }
                }
                if (company != null) {
                    // The company's "scopeofmultireimburser" parameter limits who may be imported.
                    // "0" requires one of the reimburser's departments to share the bill org's
                    // number, and "1" requires one of them to lie under the company. A failure
                    // ends the whole import, and any other value skips the check.
                    String value = (String)ErCommonUtils.getEMParameter((Long)company.getPkValue(),"scopeofmultireimburser");
                    Boolean hacontine = true;
                    DynamicObjectCollection entryentity = reimburser.getDynamicObjectCollection("entryentity");
                    if ("0".equals(value)) {
                                DynamicObject org = model.getDataEntity().getDynamicObject("org");
                                // With no org on the bill, hacontine stays true, so scope "0"
                                // rejects the row.
                                if (org != null) {
                                                for (DynamicObject item : entryentity) {
                           if (org.get("number").equals(item.getDynamicObject("dpt").get("number"))) {
                               hacontine = false;
                           }
                                                }
                                }
                               if (hacontine) {
                                errorInfo.append(ResManager.loadKDString("第", "ExpenseEntryImportDataHandler_0", "fi-er-formplugin", new Object[0])).append(row
                                                        .get("excelrow")).append(ResManager.loadKDString("行: ",
            "ExpenseEntryImportDataHandler_9", "fi-er-formplugin", new Object[0])).append(ResManager.loadKDString("当多报销单选择范围为“本部门”时，不应导入非本部门人员，导入的报销人不在选择范围内。", "ExpenseEntryImportDataHandler_22",
                                        "fi-er-formplugin", new Object[0])).append("\n");
                             break;
                   }
           }
           if ("1".equals(value)) {
                                // Department master ids are compared with every org under the
                                // bill's company, the company itself included.
                                List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1l, Collections.singletonList((Long) company.getPkValue()), true);
                               for (DynamicObject item : entryentity) {
                                   DynamicObject dept = item.getDynamicObject("dpt");
                                   if (allOrgList.contains(dept.getLong("masterid"))) {
                              hacontine = false;
                          }
                               }
                               if (hacontine) {
                                    errorInfo.append(ResManager.loadKDString("第", "ExpenseEntryImportDataHandler_0",
                                                           "fi-er-formplugin", new Object[0])).append(row.get("excelrow")).
                                                   append(ResManager.loadKDString("行: ", "ExpenseEntryImportDataHandler_9",
                                                           "fi-er-formplugin", new Object[0])).
                                                   append(ResManager.loadKDString("当多报销单选择范围为“本公司”时，不应该导入非本公司人员，导入的报销人不在选择范围内。", "ExpenseEntryImportDataHandler_23",
                                                           "fi-er-formplugin", new Object[0])).append("\n");
                                                break;
                            }
           }
                }
            }

            // The entry row is created before any column is applied and removed on failure. Each
            // removal first checks the row count, so a row that is already gone is not deleted.
            int rowIndex = model.createNewEntryRow("expenseentryentity");
            IDataEntityProperty itemFrom = model.getProperty("itemfrom");
            if (itemFrom != null) {
                model.setValue("itemfrom", "4", rowIndex);// 数据来源 excel导入
            }
            // Applies only on withholding and cost estimate bills: a material number missing from
            // the prefetched list rejects the row before any column is applied.
            if (null != existsProductType && row.containsKey("entryproducttype.number") && StringUtils.isNotBlank(row.get("entryproducttype.number")) &&
                    !existsProductType.contains(row.get("entryproducttype.number"))) {
                tipBuild.append(ResManager.loadKDString("物料", "ExpenseEntryExcelDataHandler_13", "fi-er-formplugin", new Object[0]))
                        .append(row.get("entryproducttype.number")).append(ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
                concatErrorMsg(errorInfo, row, tipBuild);

                if (model.getEntryRowCount("expenseentryentity") > rowIndex) {
                    model.deleteEntryRow("expenseentryentity", rowIndex);
                }
            } else {
                String exceptionkey = "";
                String exceptionValue = "";

                // Any exception from a column, including the range checks below, reaches the outer
                // catch once per row. That catch deletes the row and reports the failing column
                // and value.
                try {
                    // Rebuilds the column order. The six special columns are removed, and the
                    // leading ones are reinserted at index 0 one by one, giving entrycostdept,
                    // paypercent, entrycostcompany, entrywltype, entrywlunit, then the rest in map
                    // order, with deductibletax appended last. Putting the cost department first
                    // lets the first-row currency check skip the rest of the row, and
                    // deductibletax is set after all other columns.
                    List<String> keys = row.keySet().stream().filter(item -> !StringUtils.equalsAny
                            (item, "deductibletax", "entrycostdept.number", "paypercent", "entrycostcompany.number", "entrywlunit.number", "entrywltype")).collect(Collectors.toList());
                    if (row.containsKey("entrywlunit.number")) {
                        keys.add(0, "entrywlunit.number");
                    }
                    if (row.containsKey("entrywltype")) {
                        keys.add(0, "entrywltype");
                    }
                    if (row.containsKey("entrycostcompany.number")) {
                        keys.add(0, "entrycostcompany.number");
                    }
                    if (row.containsKey("paypercent")) {
                        keys.add(0, "paypercent");
                    }
                    if (row.containsKey("entrycostdept.number")) {
                        keys.add(0, "entrycostdept.number");
                    }
                    if (row.containsKey("deductibletax")) {
                        keys.add("deductibletax");
                    }
                    for (int i = 0; i < keys.size(); i++) {
                        String key = keys.get(i);
                        String value = row.get(key);
                        try {
                            // Blank cells leave the field untouched; values containing ".name" are
                            // skipped too.
                            if (!StringUtils.isBlank(value)) {
                                if (value.
                                        contains(".name")) {
                                    continue;
                                }
                                // 合同申请单勾选分期付款时，不导入【金额】字段
                                if ("expenseamount".equals(key) && "er_contractbill".equals(billFormId) && (boolean) model.getValue("paybyrata")) {
                                    continue;
                                }
                                // From here on key is the bare field name, so "expenseitem.number"
                                // becomes "expenseitem"; error messages therefore show the
                                // stripped name.
                                if (key.contains(".number")) {
                                    key = key.replace(".number", "");
                                }
                                // 控制费用承担部门是否可显示的字段
                                if ("entrycostdept".equals(key)) {
                                    // In show-type "1" the cost department column is ignored,
                                    // except on withholding, project application and cost estimate
                                    // bills.
                                    if ("1".equals(compayShowType) && !ErEntityTypeUtils.isWithholdingBill(billFormId) && !ErEntityTypeUtils.isApplyProjectBill(billFormId) && !ErEntityTypeUtils.isCostEstimateBill(billFormId)) {
                                        continue;
                                    }
                                }

                                // Without multi-currency, the row currency is never written, so
                                // every row keeps the header currency.
                                if ("entrycurrency".equals(key) && !isCurrency) {
                                    continue;
                                }

                                // The exchange rate is imported only when multi-currency is on and
                                // the row's currency differs from the header's.
                                if ("exchangerate".equals(key) && (!isCurrency || currencyNum.equals(row.get("entrycurrency.number")))) {
                                    continue;
                                }
                                // 【付款比例】范围应在0-100
                                if ("paypercent".equals(key)) {
                                    // Bounds are inclusive: "0" and "100" pass and "100.5" throws.
                                    // Non-numeric text throws NumberFormatException, which the row
                                    // catch reports the same way.
                                    BigDecimal paypercentValue = new BigDecimal(value);
                                    if (paypercentValue.compareTo(BigDecimal.ZERO) < 0 || paypercentValue.compareTo(new BigDecimal("100")) > 0) {
                                        throw new KDBizException(
                                                ResManager.loadKDString("付款比例范围0~100", "ContractBillImportDataOp_1", "fi-er-opplugin", new Object[0]));
                                    }
                                }
                                // 【税率】字段范围校验
                                if ("taxrate".equals(key)) {
                                    BigDecimal taxrateValue = new BigDecimal(value);
                                    if (taxrateValue.compareTo(BigDecimal.ZERO) < 0 || taxrateValue.compareTo(new BigDecimal("100")) > 0) {
                                        throw new KDBizException(
                                                ResManager.loadKDString("税率范围0~100", "ContractBillImportDataOp_2", "fi-er-opplugin", new Object[0]));
                                    }
                                }

                                // 【数量】字段≤0校验
                                if ("num".equals(key) && Integer.parseInt(value) <= 0) {
                                    throw new KDBizException(ResManager.loadKDString("数量要≥0", "ContractBillImportDataOp_4", "fi-er-opplugin", new Object[0]));
                                }

                                // Columns with no matching model property are ignored without a
                                // message.
                                IDataEntityProperty property = model.getProperty(key);
                                if (property != null) {
                                    // The row's cost company is looked up by number for every
                                    // column. It falls back to the header cost company when the
                                    // cell is blank or unknown, and its id scopes the expense item
                                    // lookup.
                                    QFilter qFCompany = new QFilter("number", "=", row.get("entrycostcompany" +
                                            ".number"));
                                    DynamicObject entrycostcompany = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{qFCompany});
                                    if (entrycostcompany == null) {
                                        entrycostcompany = (DynamicObject) model.getValue("costcompany");
                                    }
                                    // A project must match the number, be a leaf node and be
                                    // enabled. The id found is set between beginInit and endInit,
                                    // and the cell is then refreshed with updateView.
                                    if (StringUtils.equalsIgnoreCase(key, "std_project")) {
                                        BasedataProp baseProp = (BasedataProp) property;
                                        QFilter qf = QFilter.of("number=?", value);
                                        qf = qf.and(QFilter.of("isleaf=?", Boolean.TRUE));
                                        qf = qf.and("enable", "=", Boolean.TRUE);
                                        qf.and(BaseDataServiceHelper.getBaseDataFilter(baseProp.getBaseEntityId(),
                                                (Long) entrycostcompany.getPkValue()));
                                        DynamicObject basedataDOFromCache =
                                                BusinessDataServiceHelper.loadSingleFromCache(baseProp.getBaseEntityId(), "id", new QFilter[]{qf});
                                        if (basedataDOFromCache == null) {
                                            throw new KDBizException(ResManager.loadKDString("此项目不可用", "ContractBillImportDataOp_6",
                                                    "fi-er-opplugin", new Object[0]));
                                        }
                                        model.beginInit();
                                        model.setValue(key, basedataDOFromCache.get("id"), rowIndex);
                                        model.endInit();
                                        view.updateView(key, rowIndex);
                                    } else if (StringUtils.equalsIgnoreCase(key, "expenseitem")) {
                                        BasedataProp baseProp = (BasedataProp) property;
                                        QFilter qf = QFilter.of("number=?", value);
                                        qf = qf.and(QFilter.of("isleaf=?", Boolean.TRUE));
                                        qf = qf.and("enable", "=", Boolean.TRUE);
                                        // 设置费用项目的单据关联过滤条件
                                        String dataEntityType = model.getDataEntityType().getName();
                                        QFilter relBillFilter = ExpenseItemServiceHelper.getRelBillFilter(dataEntityType);
                                        qf = qf.and(relBillFilter);
                                        // 设置费用项目的部门过滤条件
                                        if (costDeptMap.containsKey(row.get("entrycostdept.number"))) {
                                            Long entryCostDeptPK = costDeptMap.get(row.get("entrycostdept.number"));
                                            // The batch maps are put in ThreadCache just before
                                            // getRelDeptFilter is built. depExpItemRelationMap
                                            // covers only the departments of the current 50-row
                                            // window, which includes this row.
                                            ThreadCache.put("costDepAdminOrgRelationMap", costDepAdminOrgRelationMap);
                                            ThreadCache.put("costDepExpItemRelationMap", depExpItemRelationMap);
                                            QFilter relDeptFilter = ExpenseItemServiceHelper.getRelDeptFilter(entryCostDeptPK);
                                            qf = qf.and(relDeptFilter);
                                        }
                                        qf = qf.and(BaseDataServiceHelper.getBaseDataFilter(baseProp.getBaseEntityId(),
                                                (Long) entrycostcompany.getPkValue()));
                                        // 「合同申请单」、「预估申请单」：如果项目类型不为空，限定为项目类型关联的“费用项目”
                                        if (ErEntityTypeUtils.isContractBill(billFormId) || ErEntityTypeUtils.isCostEstimateBill(billFormId)) {
                                            DynamicObject projecttype = (DynamicObject) model.getValue("projecttype");
                                            if (projecttype != null) {
                                                List<Long> numbers = projecttype.getDynamicObjectCollection("entryentity")
                                                        .stream().map(projectEntry -> projectEntry.getLong("expenseitem.id")).collect(Collectors.toList());
                                                if (!numbers.isEmpty()) {
                                                    QFilter qFilter = new QFilter("id", "in", numbers);
                                                    qf = qf.and(qFilter);
                                                }
                                            }
                                        }
                                        // 如果不符合要求的数据，则抛出异常
                                        DynamicObject basedataDOFromCache =
                                                BusinessDataServiceHelper.loadSingleFromCache(baseProp.getBaseEntityId(), "id,offset", new QFilter[]{qf});
                                        // Returns a single record or null; a null result fails the
                                        // row with an unavailable-item message through the row
                                        // catch.
                                        if (basedataDOFromCache == null) {
                                            throw new KDBizException(ResManager.loadKDString("此费用项目不可用。", "ContractBillImportDataOp_5",
                                                    "fi-er-opplugin", new Object[0]));
                                        }
                                        model.beginInit();
                                        model.setValue(key, basedataDOFromCache.get("id"), rowIndex);
                                        model.endInit();
                                        // 未导入offset时，取费用项目上的默认值
                                        if (model.getProperty("offset") != null && StringUtils.isBlank(row.get("offset"))) {
                                            model.setValue("offset", basedataDOFromCache.get("offset"), rowIndex);
                                        }
                                        view.updateView(key, rowIndex);
                                    } else {
                                        if (property instanceof BasedataProp) {
                                            // On withholding and cost estimate bills, the
                                            // counterparty unit is resolved from the prefetch map
                                            // by the row's raw type label plus number, without a
                                            // query.
                                            if (null != existsWLUnit && key.equals("entrywlunit")) {
                                                String typeName = row.get("entrywltype");
                                                String num = row.get("entrywlunit.number");
                                                String wlkey = String.format("%1$s%2$s", typeName, num);
                                                if (StringUtils.isNotBlank(typeName) && null != nameTblMap && !nameTblMap.containsKey(typeName)) {
                                                    concatErrorMsg(errorInfo, row, ResManager.loadKDString("往来类型不正确。", "PubReimburseBillInitImportHandle_03", "fi-er-opplugin", new Object[0]));
                                                    if (model.getEntryRowCount("expenseentryentity") > rowIndex) {
                                                        model.deleteEntryRow("expenseentryentity", rowIndex);
                                                    }
                                                    // break leaves only the column loop: the row is
                                                    // deleted, the error kept, and the next sheet row is
                                                    // processed.
                                                    break;
                                                }
                                                if (!existsWLUnit.containsKey(wlkey)) {
                                                    concatErrorMsg(errorInfo, row, String.format(ResManager.loadKDString("编码为%1$s的%2$s不存在或不可用。", "ContractBillImportDataOp_7", "fi-er-opplugin", new Object[0]), num, typeName));
                                                    if (model.getEntryRowCount("expenseentryentity") > rowIndex) {
                                                        model.deleteEntryRow("expenseentryentity", rowIndex);
                                                    }
                                                    break;
                                                }

                                                // continue bypasses the cost department check and
                                                // setColumnData for this column, so only the id is
                                                // set.
                                                model.setValue(key, existsWLUnit.get(wlkey), rowIndex);
                                                continue;
                                            }
                                            // Other basedata columns are looked up by number
                                            // alone, without an org range; when nothing matches,
                                            // the number goes to setItemValueByNumber.
                                            BasedataProp baseProp = (BasedataProp) property;
                                            DynamicObject basedataDOFromCache =
                                                    BusinessDataServiceHelper.loadSingleFromCache(baseProp.getBaseEntityId(), "id", new QFilter[]{
                                                            QFilter.of(
                                                                    "number=?", value)});
                                            if (basedataDOFromCache != null) {
                                                Long companyId = ErCommonUtils.getPk(model.getValue("company"));
                                                //导入费用表字段 费用承担部门时校验 费用申请人所在部门 在承担部门的范围内
                                                if (key.equals("entrycostdept")) {
                                                    // 借助线程变量，传递费用承担公司
                                                    if (null != companyIdMap && null != companyIdMap.get(row.get("entrycostcompany.number"))) {
                                                        // The row's cost company id is put in ThreadCache
                                                        // under "entrycostcompany.number" just before the
                                                        // range check, but only when the prefetch map knows
                                                        // that company.
                                                        ThreadCache.put("entrycostcompany.number", companyIdMap.get(row.get("entrycostcompany.number")));
                                                    }
                                                    // A non-empty message from the cost department range
                                                    // check, which uses the applier, the company and the
                                                    // department id, becomes the row's error through the
                                                    // catch.
                                                    String msg = ImportUtils.checkCostDeptSelectInRange(ErCommonUtils.getPk(model.getValue("applier")),
                                                            ErCommonUtils.getPk(model.getValue("company")),
                                                            (Long) basedataDOFromCache.get("id"));
                                                    if (!StringUtils.isEmpty(msg)) {
                                                        throw new KDBizException(msg);
                                                    }
                                                }
                                                // 费用承担公司在承担公司范围内
                                                if (key.equals("entrycostcompany") && StringUtils.isNotBlank(value)) {
                                                    // The cost department is looked up again by number
                                                    // from the row; when no such department exists, the
                                                    // company is accepted without a check.
                                                    QFilter qFDept = new QFilter("number", "=", row.get("entrycostdept" +
                                                            ".number"));
                                                    DynamicObject entrycostdept =
                                                            BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{qFDept});
                                                    if (null != entrycostdept) {
                                                        // The row's company number must be among the
                                                        // selectable companies for that department, unless
                                                        // "enablecostcompanyedit" is "2" or absent.
                                                        // Parameter values "0" and "1" become localized
                                                        // labels for the message, whose wording differs on
                                                        // cost estimate bills.
                                                        List<Object> costcompanyNumbers = ErOrgUtils.getCostCompanySelectable((Long) entrycostdept.get("id"), companyId);
                                                        Object costCompanyScope = ErCommonUtils.getEMParameter(companyId, "enablecostcompanyedit");
                                                        //0：承担公司不可编辑 1：承担公司委托范围内编辑 2：任意公司都可编辑
                                                        if (!costcompanyNumbers.contains(value) && null != costCompanyScope && !costCompanyScope.toString().equals("2")) {
                                                            // 不可修改 委托范围内修改
                                                            String enablecostcompanyedit = costCompanyScope.toString();
                                                            if ("0".equals(costCompanyScope)) {
                                                                enablecostcompanyedit = ResManager.loadKDString("不可修改", "ContractBillImportDataOp_12", "fi-er-formplugin", new Object[0]);
                                                            } else if ("1".equals(costCompanyScope)) {
                                                                enablecostcompanyedit = ResManager.loadKDString("委托范围内修改", "ContractBillImportDataOp_13", "fi-er-formplugin", new Object[0]);
                                                            }
                                                            String msg;
                                                            if (ErEntityTypeUtils.isCostEstimateBill(view.getEntityId())) {
                                                                msg = String.format(ResManager.loadKDString("导入的核算组织“%s”不在选择范围内。", "ContractBillImportDataOp_10",
                                                                        "fi-er-formplugin", new Object[0]), enablecostcompanyedit);
                                                            } else {
                                                                msg = String.format(ResManager.loadKDString("导入的费用承担公司“%s”不在选择范围内。", "ContractBillImportDataOp_11", "fi-er-formplugin", new Object[0]), enablecostcompanyedit);
                                                            }
                                                            concatErrorMsg(errorInfo, row, msg);
                                                            if (model.getEntryRowCount("expenseentryentity") > rowIndex) {
                                                                model.deleteEntryRow("expenseentryentity", rowIndex);
                                                            }
                                                            // 添加错误提醒 接着处理下一条数据
                                                            break;
                                                        }
                                                    }
                                                }
                                                // A found record is set by id, so
                                                // setItemValueByNumber is used only when no record
                                                // matched.
                                                model.setValue(key, basedataDOFromCache.get("id"), rowIndex);
                                            } else {
                                                // 按编码查询不到基础资料时，直接按编码赋值
                                                model.setItemValueByNumber(key, value, rowIndex);
                                            }
                                        }
                                        // 第一行承担部门导致币别变化时，不再处理该行其余字段
                                        if (key.equals("entrycostdept") && rowIndex == 0) {
                                            Long newCurrency = ErCommonUtils.getPk(model.getValue("currency"));
                                            // Both ids come from getPk and are compared as long
                                            // values. On a change, the rest of the row's columns
                                            // are skipped but the row stays. rowIndex is the entry
                                            // row index, so when rows are appended to existing
                                            // entries this check does not trigger.
                                            if (oldCurrency.longValue() != newCurrency.longValue()) {
                                                break;
                                            }
                                        }
                                        //offset为“否”时抵扣税额取0
                                        if (key.equals("deductibletax")) {
                                            // Unless offset is the "no" label, the raw cell is
                                            // parsed as BigDecimal, and text that does not parse
                                            // fails the row.
                                            model.setValue(key, StringUtils.equals("否", row.get("offset")) ? BigDecimal.ZERO : new BigDecimal(row.get(key)), rowIndex);
                                        } else {
                                            // Every other column, including basedata columns
                                            // already set above, is passed on to the parent's
                                            // setColumnData.
                                            super.setColumnData(row, rowIndex, key, model, view, errorInfo);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Records the failing column, already stripped of ".number", and its
                            // value for the message, then rethrows to the row catch.
                            exceptionkey = key;
                            exceptionValue = value;
                            throw e;
                        }
                    }

                } catch (Exception e) {
                    // On a row-level failure the entry row is removed. The message names the
                    // column and value, followed by the exception message, or the exception itself
                    // when it has no message.
                    if (model.getEntryRowCount("expenseentryentity") > rowIndex) {
                        model.deleteEntryRow("expenseentryentity", rowIndex);
                    }
                    errorInfo.append(ResManager.loadKDString("第", "ExpenseEntryImportDataHandler_0", "fi-er-formplugin",
                            new Object[0])).append(row.get("excelrow")).
                            append(ResManager.loadKDString("行: ", "ExpenseEntryImportDataHandler_9",
                                    "fi-er-formplugin", new Object[0])).
                            append(String.format(ResManager.loadKDString("EXCEL数据导入：字段“%1$s”的值“%2$s”格式转换异" +
                                    "常。", "ExpenseEntryImportDataHandler_50", "fi-er-formplugin", new Object[0]), exceptionkey, exceptionValue)).
                            append(e.getMessage() == null ? e.toString() : e.getMessage())
                            .append("\n");
                    logger.info("EntryImport >> 数据导入存在异常 >> ", e);
                }

                // Progress is written on rows 1, 4, 7 and so on, as (rowNum − 1) / total × 100
                // with the decimal part cut off by the regex; row 4 of 10 gives "30".
                if (rowNum % 3 == 1) {
                    view.getPageCache().put("task_percent", String.valueOf(((float) rowNum - 1) / rowDatas.size() * 100).replaceAll("\\.[0-9]*", ""));
                }
            }
        }

        // "task_error" is written only when some row failed.
        if (!"".equals(errorInfo.toString())) {
            view.getPageCache().put("task_error", String.valueOf(errorInfo));
        }

        // Cleared again here because the breaks on reimburser errors bypass the last-row clearing.
        ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
        //重置预算联查的执行情况表页面标识
        BudgetCommonUtil.setIsQueryBudgetFlag(pageCache, isQueryBudgetFlag);

        // Uses the saved value, so the budget amount field is rebuilt only if budget querying was
        // on before the import.
        if (isQueryBudgetFlag) {
            BudgetCommonUtil.buildBudgetAmountField(view);
        }

        logger.info("费用明细分录导入结束>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" +
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:ms").format(new Date()));
    }

    /**
     * 拼接行错误信息
     *
     * @param errorInfo 返回大信息，每个错误信息结尾\r\n换行，
     * @param row       原始行数据
     * @param tip
     */
    private void concatErrorMsg(StringBuilder errorInfo, Map<String, String> row, Object tip) {
        // Accepts a String or a StringBuilder. It puts the localized row prefix and the row's
        // "excelrow" value before the tip text and ends the message with "\r\n".
        String msg = tip.toString();
        // 拼接错误信息
        errorInfo.append(ResManager.loadKDString("第",
                "ExpenseEntryImportDataHandler_0",
                "fi-er-formplugin",
                new Object[0])).append(row.get("excelrow")).append(ResManager.loadKDString(
                "行: ", "ExpenseEntryImportDataHandler_9",
                "fi-er-formplugin",
                new Object[0])).append(msg).append("\r\n");
        //有些用一个StringBuilder进行的多次拼接，拼装完返回后要在次拼装开始前清掉
        if (tip instanceof StringBuilder) {
            ((StringBuilder) tip).setLength(0);
        }
    }


    /**
     * 分批构建 费用承担部门、管理组织、费用项目 的映射关系
     *
     * @param rowDatas
     * @param costDeptMap                   费用承担部门编码、ID map
     * @param costDepAdminOrgRelationMap    费用承担部门 的管理组织
     * @param depExpItemRelationMap         费用承担部门 对应费用项目id 的映射关系
     * @param rowPatchHandleIndex           多少行进行一次分批构建
     * @param rowNum                        当前遍历的行号
     */
    private Map<Long, Set<Long>> buildPatchDepExpItemRelationMapForSpeed(List<Map<String, String>> rowDatas, Map<String, Long> costDeptMap,
                                                                         Map<Long, Set<Long>> costDepAdminOrgRelationMap,
                                                                         Map<Long, Set<Long>> depExpItemRelationMap,
                                                                         final int rowPatchHandleIndex, int rowNum) {
        //分批处理性能
        if (rowNum % rowPatchHandleIndex == 0) {

            //************分批*********begin
            int patchStartIndex = rowNum;
            // The window is [rowNum, rowNum + 50), clipped to the last row; with rowNum 100 and
            // 120 rows it covers rows 100–119.
            int patchEndIndex = patchStartIndex + rowPatchHandleIndex;

            //在满足分批 rowNum%rowPatchHandleIndex == 0 时，生成分批 承担部门、管理中心 映射关系
            Map<Long, Set<Long>> patchCostDepAdminOrgRelationMap = new HashMap<>();
            for (int patchRowNum = patchStartIndex; patchRowNum < patchEndIndex; patchRowNum++) {
                if (patchRowNum >= rowDatas.size()) {
                    break;
                }
                Map<String, String> row = rowDatas.get(patchRowNum);
                String entrycostdeptNum = row.get("entrycostdept.number");
                // Rows whose department number did not resolve, or whose department has no admin
                // org entry, add nothing to the window.
                if (costDeptMap.containsKey(entrycostdeptNum)) {
                    Long costDepID = costDeptMap.get(entrycostdeptNum);
                    if (costDepAdminOrgRelationMap.containsKey(costDepID)) {
                        Set<Long> depRelAdminOrgs = costDepAdminOrgRelationMap.get(costDepID);
                        //费用承担部门  对应管理组织
                        patchCostDepAdminOrgRelationMap.putIfAbsent(costDepID, depRelAdminOrgs);
                    }

                }
            }
            // The returned map replaces the previous one entirely, so only this window's
            // departments are present until the next rebuild.
            depExpItemRelationMap = buildExpItemRelationMap(patchCostDepAdminOrgRelationMap);
            //*******分批**********end
        }
        // Rows off a batch boundary get the incoming map back unchanged.
        return depExpItemRelationMap;
    }

    /**
     * 批量构建 费用承担部门 对应的 费用项目信息
     *
     * @param costDepAdminOrgRelationMap
     * @return
     */
    private Map<Long, Set<Long>> buildExpItemRelationMap(Map<Long, Set<Long>> costDepAdminOrgRelationMap) {
        //费用承担部门  对应费用项目id
        Map<Long, Set<Long>> depExpItemRelationMap = new HashMap<>();

        //承担部门+管理中心
        List<Long> allOrgs = new ArrayList<>();
        // The query covers the departments and all their admin orgs together; an empty window
        // skips the query and yields an empty map.
        Set<Long> costDepIds = costDepAdminOrgRelationMap.keySet();
        Collection<Set<Long>> relAmindOrgs = costDepAdminOrgRelationMap.values();

        allOrgs.addAll(costDepIds);
        relAmindOrgs.stream().forEach(relOrgs -> allOrgs.addAll(relOrgs));
        if (!allOrgs.isEmpty()) {
            //费用项目  组织包含承担部门以及其他管理中心
            SqlBuilder sb = new SqlBuilder();
            sb.append("select distinct fexpitemid,frelorgid from t_bd_expitemreldept where ");
            sb.appendIn("frelorgid", allOrgs.toArray());
            // The DataSet is closed by try-with-resources, and each result row is matched against
            // every department in the window.
            try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.basedata, sb)) {
                for (Row row : ds) {
                    Long expitemid = row.getLong("fexpitemid");
                    Long relorgid = row.getLong("frelorgid");
                    costDepAdminOrgRelationMap.entrySet().stream()
                            .forEach(entry -> {
                                Long costDep = entry.getKey();
                                Set<Long> relOrgIds = entry.getValue();
                                // An item belongs to a department when its related org is the
                                // department itself or one of its admin orgs. For example,
                                // department 10 with admin orgs {20} and a result (item 5, org 20)
                                // puts item 5 under 10.
                                if (costDep.compareTo(relorgid) == 0 || relOrgIds.contains(relorgid)) {
                                    // getOrDefault creates a fresh set the first time a department
                                    // is seen and putIfAbsent stores it. After that putIfAbsent
                                    // does nothing, because the stored set is the one being added
                                    // to.
                                    Set<Long> depRelItem = depExpItemRelationMap.getOrDefault(costDep, new HashSet<>());
                                    depRelItem.add(expitemid);
                                    depExpItemRelationMap.putIfAbsent(costDep, depRelItem);
                                }
                            });
                }
            }

        }

        return depExpItemRelationMap;
    }



    /**
     * 批量构建费用承担部门的管理组织，方便后续费用项目的查询
     *
     * @param costDeptMap
     * @return  key:费用承担部门ID    value:费用承担部门的管理组织
     */
    private Map<Long, Set<Long>> buildCostDepAdminOrgReltionMap(Map<String, Long> costDeptMap) {
        // The department ids form the input list for the admin org lookup.
        List costDeptList = costDeptMap.values().stream().collect(Collectors.toList());
        // After this call, every department in costDeptMap has an entry. A department the service
        // did not return is mapped to a set holding only its own id.
        Map<Long, Set<Long>> costDepAdminOrgRelationMap = OrgUnitServiceHelper.getAdminOrgRelationMap(costDeptList, true);
        costDeptMap.entrySet().stream().forEach(entry -> {
            Long relOrgId = entry.getValue();
            Set<Long> ids = new HashSet<>();
            ids.add(relOrgId);
            costDepAdminOrgRelationMap.putIfAbsent(relOrgId, ids);
        });
        return costDepAdminOrgRelationMap;
    }


    /**
     * 构建费用承担部门编码与ID的映射
     *
     * @param rowDatas
     * @return  key：费用承担部门编码
     */
    private Map<String, Long> buildCostDeptMap(List<Map<String, String>> rowDatas) {
        // Each distinct non-empty department number is collected once and all are loaded in one
        // bos_org query. Numbers with no org are absent from the result, so their rows skip the
        // department filter on expense items. If two orgs share a number, the later one overwrites
        // the earlier.
        Map<String, Long> costDeptMap = new HashMap<>();
        Set<String> costDeptNumSets = new HashSet<>();
        for (int rowNum = 0; rowNum < rowDatas.size(); rowNum++) {
            Map<String, String> row = rowDatas.get(rowNum);
            if (StringUtils.isNotEmpty(row.get("entrycostdept.number"))) {
                costDeptNumSets.add(row.get("entrycostdept.number"));
            }
        }
        QFilter qFDeptPreQuery = new QFilter("number", "in", costDeptNumSets);
        DynamicObject[] entrycostdepts = BusinessDataServiceHelper.load("bos_org", "id,number", new QFilter[]{qFDeptPreQuery});
        for (DynamicObject entrycostdeptObj : entrycostdepts) {
            if (entrycostdeptObj.getPkValue() != null) {
                costDeptMap.put(entrycostdeptObj.getString("number"), (Long) entrycostdeptObj.getPkValue());
            }
        }
        return costDeptMap;
    }

    /**
     * Returns the numbers of the given orgs whose org pattern has patterntype "1" or "2"; null or
     * empty input yields an empty list without a query.
     */
    private List<String> getExcludeOrgNumber(List<Long> org) {
        if (org == null || org.isEmpty()) {
            return new ArrayList<String>();
        }
        List<String> excludePattren = Arrays.asList("1", "2");
        Map<Object, DynamicObject> dptOrgMap = BusinessDataServiceHelper.loadFromCache(org.toArray(), MetadataServiceHelper.
                getDataEntityType("bos_org"));
        return dptOrgMap.values().stream().filter(dpt -> excludePattren.contains(dpt.getDynamicObject("orgpattern").
                getString("patterntype"))).map(dpt -> dpt.getString("number")).collect(Collectors.toList());
    }

}

/*
 * Validates the rows of an imported Excel sheet for expense-share entries and appends a message to
 * a shared error buffer for every problem found. Each row is a map from column key to cell text.
 * One pass checks the share fields for the row's share method and collects department, company and
 * project numbers into sets. Batched cache lookups then remove every number that matches a usable
 * record. A second pass reports each row whose number is left over, so lookups run once per
 * distinct number rather than once per row.
 */
package kd.fi.er.formplugin.entryimport.excelhandle;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 费用分摊分录的 Excel 导入数据校验
 */
public class ShareEntryExcelDataHandler extends AbstractEntryExcelDataHandler {

    /**
     * Passes the base handler the fixed key this handler is built for; all checking happens in
     * doConvert.
     */
    public ShareEntryExcelDataHandler() {
        super("expenseentryentity_rule");
    }

    @Override
    public void doConvert(List<Map<String, String>> returnData, StringBuilder errorInfo) {
        // Sets dedupe the numbers, so a number repeated on many rows is looked up only once.
        Set<String> orgNums = new HashSet<>(32), comNums = new HashSet<>(32), projectNums = new HashSet<>(32);
        // 未填写分摊方式的行沿用上一行的分摊方式
        String sharemethod = "rate";
        // The first pass runs in sheet order, which the carried-forward share method depends on.
        for (Map<String, String> rowData : returnData) {
            orgNums.add(rowData.get("entrycostdept_orgrule.number"));
            comNums.add(rowData.get("entrycostcompany_orgrule.number"));
            projectNums.add(rowData.get("std_project_comrule.number"));
            String sharerateStr = rowData.get("sharerate_comrule");
            String shareAmountStr = rowData.get("shareamount_comrule");
            String sharemethodStr = rowData.get("sharemethod");
            String shareWaitRowStr = rowData.get("sharewaitseq_comrule");
            // Only a null cell keeps the previous method. An empty or unknown value is not null
            // and falls to "rate". Example: rows "amount", blank, "xyz" resolve to amount, amount,
            // rate.
            if (sharemethodStr != null) {
                // Accepts either the internal code or the localized display label, so both
                // spellings map to the same code.
                if (StringUtils.equals(sharemethodStr, "avg") || StringUtils.equals(sharemethodStr, ResManager.loadKDString("金额平均", "ShareEntryImportDataHandler_12", "fi-er-formplugin", new Object[0]))) {
                    sharemethodStr = "avg";
                } else if (StringUtils.equals(sharemethodStr, "amount") || StringUtils.equals(sharemethodStr, ResManager.loadKDString("金额分摊", "ShareEntryImportDataHandler_19", "fi-er-formplugin", new Object[0]))) {
                    sharemethodStr = "amount";
                } else {
                    sharemethodStr = "rate";
                }
                sharemethod = sharemethodStr;
            }
            // Rate checks run only when the cell is present; a missing rate on a rate row is not
            // reported.
            if (StringUtils.equals(sharemethod, "rate") && sharerateStr != null) {
                if (sharerateStr == null || sharerateStr.isEmpty()) {
                    // An empty cell is treated as zero, which is in range, so it passes.
                    sharerateStr = "0";
                }
                BigDecimal sharerateAmount = BigDecimal.ZERO;
                try {
                    sharerateAmount = new BigDecimal(sharerateStr);
                } catch (Exception e) {
                    buildErrorInfo(errorInfo, rowData.get("excelrow"),
                            ResManager.loadKDString("分摊比例", "ShareEntryExcelDataHandler_6", "fi-er-formplugin", new Object[0]),
                            sharerateStr,
                            ResManager.loadKDString("格式有误，请修改后重新导入。", "ShareEntryExcelDataHandler_0", "fi-er-formplugin", new Object[0])
                    );
                }
                // The range 0 to 100 is inclusive at both ends: "100" passes, "100.01" and "-1"
                // fail.
                if (sharerateAmount.compareTo(new BigDecimal(100)) > 0 || sharerateAmount.compareTo(BigDecimal.ZERO) < 0) {
                    buildErrorInfo(errorInfo, rowData.get("excelrow"),
                            ResManager.loadKDString("分摊比例 ", "ShareEntryExcelDataHandler_8", "fi-er-formplugin", new Object[0]),
                            sharerateStr + "",
                            ResManager.loadKDString("数值范围为0~100。", "ShareEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0])
                    );
                }
            }
            // Average-share rows get no field checks in this pass.
            if (StringUtils.equals(sharemethod, "amount")) {
                if (shareAmountStr != null) {
                    BigDecimal sharerateAmount = BigDecimal.ZERO;
                    try {
                        sharerateAmount = new BigDecimal(shareAmountStr);
                    } catch (Exception e) {
                        buildErrorInfo(errorInfo, rowData.get("excelrow"),
                                ResManager.loadKDString("分摊金额", "ShareEntryExcelDataHandler_10", "fi-er-formplugin", new Object[0]),
                                shareAmountStr,
                                ResManager.loadKDString("格式有误，请修改后重新导入。", "ShareEntryExcelDataHandler_0", "fi-er-formplugin", new Object[0])
                        );
                    }
                    // Zero is rejected as well as negatives: the amount must be strictly positive.
                    if (sharerateAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        buildErrorInfo(errorInfo, rowData.get("excelrow"),
                                ResManager.loadKDString("分摊金额", "ShareEntryExcelDataHandler_10", "fi-er-formplugin", new Object[0]),
                                shareAmountStr + "",
                                ResManager.loadKDString("数值范围必须大于0。", "ShareEntryExcelDataHandler_9", "fi-er-formplugin", new Object[0])
                        );
                    }
                } else {
                    // A missing amount on an amount row is reported with the range message, with
                    // the literal "null" as the shown value.
                    buildErrorInfo(errorInfo, rowData.get("excelrow"),
                            ResManager.loadKDString("分摊金额", "ShareEntryExcelDataHandler_10", "fi-er-formplugin", new Object[0]),
                            shareAmountStr + "",
                            ResManager.loadKDString("数值范围必须大于0。", "ShareEntryExcelDataHandler_9", "fi-er-formplugin", new Object[0])
                    );
                }
                // Amount rows must also name a pending-share row number.
                if (shareWaitRowStr != null) {
                    // Defaults to 1, so a parse failure reports only the format error and the
                    // positive check passes.
                    Integer shareWaitRow = 1;
                    try {
                        // Integer parsing rejects decimals: "1.5" or "2.0" produce a format error.
                        shareWaitRow = Integer.parseInt(shareWaitRowStr);
                    } catch (Exception e) {
                        buildErrorInfo(errorInfo, rowData.get("excelrow"),
                                ResManager.loadKDString("待摊行号", "ShareEntryExcelDataHandler_11", "fi-er-formplugin", new Object[0]),
                                shareWaitRowStr,
                                ResManager.loadKDString("格式有误，请修改后重新导入。", "ShareEntryExcelDataHandler_0", "fi-er-formplugin", new Object[0])
                        );
                    }
                    if (shareWaitRow <= 0) {
                        buildErrorInfo(errorInfo, rowData.get("excelrow"),
                                ResManager.loadKDString("待摊行号", "ShareEntryExcelDataHandler_11", "fi-er-formplugin", new Object[0]),
                                shareWaitRowStr + "",
                                ResManager.loadKDString("数值范围必须大于0。", "ShareEntryExcelDataHandler_9", "fi-er-formplugin", new Object[0])
                        );
                    }
                } else {
                    // As with the amount, a missing row number is reported with the range message.
                    buildErrorInfo(errorInfo, rowData.get("excelrow"),
                            ResManager.loadKDString("待摊行号", "ShareEntryExcelDataHandler_11", "fi-er-formplugin", new Object[0]),
                            shareWaitRowStr + "",
                            ResManager.loadKDString("数值范围必须大于0。", "ShareEntryExcelDataHandler_9", "fi-er-formplugin", new Object[0])
                    );
                }
            }
        }
        // Strips blanks before querying, so rows with no number are never flagged as unknown.
        orgNums.remove(null);
        orgNums.remove("");

        comNums.remove(null);
        comNums.remove("");

        projectNums.remove(null);
        projectNums.remove("");

        // Department numbers must match an unfrozen record in org-structure view 1.
        QFilter orgFilter = new QFilter("view", "=", 1);
        orgFilter.and("isfreeze", "=", false);
        orgFilter.and("org.number", "in", orgNums);

        // Company numbers must match an unfrozen view-10 record whose org is flagged for
        // accounting.
        QFilter comFilter = new QFilter("view", "=", 10);
        comFilter.and("isfreeze", "=", false);
        comFilter.and("org.fisaccounting", "=", true);
        comFilter.and("org.number", "in", comNums);
        // loadFromCache returns records keyed by id; only the values are used below.
        Map<Object, DynamicObject> orgDyms = BusinessDataServiceHelper.loadFromCache("bos_adminorg_structure", "id,org.number", new QFilter[]{orgFilter});
        Map<Object, DynamicObject> comDyms = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "id,org.number", new QFilter[]{comFilter});
        Map<Object, DynamicObject> projectDyms = BusinessDataServiceHelper.loadFromCache("bd_project", "id, number",
                new QFilter[]{
                        new QFilter("number", "in", projectNums),
                        new QFilter("enable", "=", true)
                });
        // 剩下的编码即为系统中不存在或不可用的
        for (DynamicObject orgDym : orgDyms.values()) {
            // Removing each found number leaves only the numbers that matched no usable record.
            orgNums.remove(orgDym.getString("org.number"));
        }
        for (DynamicObject comDym : comDyms.values()) {
            comNums.remove(comDym.getString("org.number"));
        }
        for (DynamicObject projectDym : projectDyms.values()) {
            projectNums.remove(projectDym.getString("number"));
        }
        // Unlike the lookups, every row carrying a leftover number gets its own message, so a bad
        // number on three rows is reported three times.
        returnData.forEach(data -> {
            // A null or empty cell never matches, because those entries were removed from the sets
            // above.
            if (orgNums.contains(data.get("entrycostdept_orgrule.number"))) {
                buildErrorInfo(errorInfo, data.get("excelrow"),
                        ResManager.loadKDString("费用承担部门", "ShareEntryExcelDataHandler_1", "fi-er-formplugin", new Object[0]),
                        data.get("entrycostdept_orgrule.number"),
                        ResManager.loadKDString("导入的“费用承担部门”在系统中不存在或不可用。", "ShareEntryExcelDataHandler_2", "fi-er-formplugin", new Object[0])
                );
            }
            // Company check, using the same leftover-set test as the department check.
            if (comNums.contains(data.get("entrycostcompany_orgrule.number"))) {
                buildErrorInfo(errorInfo, data.get("excelrow"),
                        ResManager.loadKDString("费用承担公司", "ShareEntryExcelDataHandler_3", "fi-er-formplugin", new Object[0]),
                        data.get("entrycostcompany_orgrule.number"),
                        ResManager.loadKDString("导入的“费用承担公司”在系统中不存在或不可用。", "ShareEntryExcelDataHandler_12", "fi-er-formplugin", new Object[0])
                );
            }
            // Project check, using the same leftover-set test; projects must also be enabled.
            if (projectNums.contains(data.get("std_project_comrule.number"))) {
                buildErrorInfo(errorInfo, data.get("excelrow"),
                        ResManager.loadKDString("项目", "ShareEntryExcelDataHandler_5", "fi-er-formplugin", new Object[0]),
                        data.get("std_project_comrule.number"),
                        ResManager.loadKDString("导入的“项目”在系统中不存在或不可用。", "ShareEntryExcelDataHandler_4", "fi-er-formplugin", new Object[0])
                );
            }
        });
    }

}

/*
 * Validates the rows parsed from an Excel import of expense entries and appends a message to the
 * shared errorInfo builder for each bad value instead of stopping. doConvert first gathers each
 * row's referenced numbers into one set per field and checks that the two tax columns parse as
 * decimals. It then runs one cached query per field and removes every number a query returned.
 * Finally it flags each row whose value is still left in a set. The org used for the expense-item
 * lookup comes from the attached view's model, with costcompany falling back to company.
 */
package kd.fi.er.formplugin.entryimport.excelhandle;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class ExpenseEntryExcelDataHandler extends AbstractEntryExcelDataHandler {

    /**
     * Binds this handler to the entry identified by "expenseentryentity" in the base handler.
     */
    public ExpenseEntryExcelDataHandler() {
        super("expenseentryentity");
    }
    /**
     * returnData is only read, never altered; each row maps column keys to cell text, and
     * "excelrow" supplies the sheet row for messages. Every problem becomes one buildErrorInfo
     * call carrying that row, a field label, the offending text and a reason, so one row can
     * collect several messages.
     */
    @Override
    public void doConvert(List<Map<String, String>>returnData, StringBuilder errorInfo){
        // Sets deduplicate, so each distinct number is queried once however many rows share it; 32
        // is only the initial capacity.
        Set<String> costdeptNums = new HashSet<>(32);
        Set<String> costCompanyNums = new HashSet<>(32);
        Set<String> expItemNums = new HashSet<>(32);
        Set<String> currencyNums = new HashSet<>(32);
        Set<String> reimburserNums = new HashSet<>(32);
        Set<String> projectNums = new HashSet<>(32);
        Set<String> applyProjectNums = new HashSet<>(32);
        IFormView view = this.getView();
        // Zero means no org is known; both stay zero when getView returns null or the model lacks
        // the property.
        Long company = 0L;
        Long costcompany = 0L;
        if(null != view) {
            IDataModel model = view.getModel();
            if(null != model.getProperty("company")){
                company = ErCommonUtils.getPk(model.getValue("company"));
            }
            if(null != model.getProperty("costcompany")){
                costcompany = ErCommonUtils.getPk(model.getValue("costcompany"));
            }
        }

        // Numbers are collected before the tax check, so a row skipped by the continue below still
        // has its references validated.
        for (Map<String, String> rowData : returnData){
            costdeptNums.add(rowData.get("entrycostdept.number"));
            costCompanyNums.add(rowData.get("entrycostcompany.number"));
            expItemNums.add(rowData.get("expenseitem.number"));
            currencyNums.add(rowData.get("entrycurrency.number"));
            reimburserNums.add(rowData.get("reimburser.number"));
            projectNums.add(rowData.get("project.number"));
            applyProjectNums.add(rowData.get("std_project.number"));

            // 仅校验税额格式
            String deductibleTaxStr = rowData.get("deductibletax");
            String taxAmountStr = rowData.get("taxamount");
            // Rows with neither tax column present skip the format check entirely; a column that
            // is present but blank becomes "0", which always parses.
            if (deductibleTaxStr == null && taxAmountStr == null) {
                continue;
            }
            else {
                if (deductibleTaxStr == null || deductibleTaxStr.isEmpty()) {
                    deductibleTaxStr = "0";
                }
                if (taxAmountStr == null || taxAmountStr.isEmpty()) {
                    taxAmountStr = "0";
                }
                BigDecimal deductibleTaxAmount = BigDecimal.ZERO;
                BigDecimal taxAmount = BigDecimal.ZERO;
                // Each column is parsed in its own try, so a row with two bad values gets two
                // messages, and a failure only records an error before the loop moves on. Example:
                // deductibletax "1,2" with taxamount "" gives one error, for the deductible tax
                // only, since "" became "0" and the comma makes the BigDecimal constructor throw.
                try {
                    deductibleTaxAmount = new BigDecimal(deductibleTaxStr);
                }
                catch (Exception e) {
                    buildErrorInfo(
                            errorInfo,
                            rowData.get("excelrow"),
                            ResManager.loadKDString("可抵扣税额 ","ExpenseEntryExcelDataHandler_0", "fi-er-formplugin", new Object[0]),
                            deductibleTaxStr,
                            ResManager.loadKDString("请修改格式后重新导入。","ExpenseEntryExcelDataHandler_1", "fi-er-formplugin", new Object[0]));
                }
                try {
                    taxAmount = new BigDecimal(taxAmountStr);
                }
                catch (Exception e) {
                    buildErrorInfo(
                            errorInfo,
                            rowData.get("excelrow"),
                            ResManager.loadKDString("税额 ","ExpenseEntryExcelDataHandler_2", "fi-er-formplugin", new Object[0]),
                            taxAmountStr,
                            ResManager.loadKDString("请修改格式后重新导入。","ExpenseEntryExcelDataHandler_1", "fi-er-formplugin", new Object[0]));
                }
            }
        }

        // Blank cells must be neither queried nor reported: once null and "" are dropped, the
        // later contains checks on those values are false, so an empty reference column never
        // produces an error.
        costdeptNums.remove(null);
        costdeptNums.remove("");
        costCompanyNums.remove(null);
        costCompanyNums.remove("");
        expItemNums.remove(null);
        expItemNums.remove("");
        currencyNums.remove(null);
        currencyNums.remove("");
        reimburserNums.remove(null);
        reimburserNums.remove("");
        projectNums.remove(null);
        projectNums.remove("");
        applyProjectNums.remove(null);
        applyProjectNums.remove("");


        // Cost departments are matched through org-structure records whose view is 1 and that are
        // not frozen. org.number is selected so that the matched numbers can be removed below.
        QFilter orgFilter = new QFilter("view", "=", 1);
        orgFilter.and("isfreeze", "=", false);
        orgFilter.and("org.number", "in", costdeptNums);
        Map<Object, DynamicObject> costdeptDyms = BusinessDataServiceHelper.loadFromCache("bos_adminorg_structure",
                "id,org.number", new QFilter[]{orgFilter});

        // Cost companies must be enabled orgs whose structure record has view 10 and is not
        // frozen. The leaf-only condition is added only when costcompanyonlyleaf returns true.
        QFilter companyFilter = new QFilter("structure.view", "=", 10);
        companyFilter.and("structure.isfreeze", "=", false);
        if(ErCommonUtils.costcompanyonlyleaf()){
            companyFilter.and("structure.isleaf", "=", true);
        }
        companyFilter.and("enable", "=", true);
        companyFilter.and("number", "in", costCompanyNums);
        Map<Object, DynamicObject> costcompanyDyms = BusinessDataServiceHelper.loadFromCache("bos_org",
                "id,number", new QFilter[] { companyFilter });

        // 费用项目
        if((null == costcompany || 0 == costcompany) && null != company && 0 != company) {
            // When no cost company is set but a company is, the company scopes the expense-item
            // lookup. For example, costcompany 0 with company 100 passes 100 as the org argument.
            costcompany = company;
        }
        // With an org id, items come from queryBaseDataFromCache for that org, limited to enabled
        // leaf items. Found numbers are removed at once here, while the other fields are removed
        // further down.
        if(null != costcompany && 0 != costcompany) {
            QFilter qFilter = new QFilter("number", "in", expItemNums);
            qFilter.and(new QFilter("enable", "=", true)).and(new QFilter("isleaf", "=", true));
            Map<Object, DynamicObject> expDyms = BaseDataServiceHelper.queryBaseDataFromCache(
                    "er_expenseitemedit", costcompany, qFilter, "id, number, isleaf");
            // If the call returns null, no item number is removed, so every non-blank expense item
            // in the file is reported.
            if (expDyms != null) {
                for(DynamicObject expDym : expDyms.values()) {
                    expItemNums.remove(expDym.getString("number"));
                }
            }
        } else {
            // Without any org id, the lookup is global over enabled leaf items.
            Map<Object, DynamicObject> expDyms = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit",
                    "id, number, isleaf", new QFilter[] { new QFilter("number", "in", expItemNums),
                            new QFilter("enable", "=", true), new QFilter("isleaf", "=", true) });
            for (DynamicObject expDym : expDyms.values()) {
                expItemNums.remove(expDym.getString("number"));
            }
        }
        // Currencies must be enabled. Reimbursers and the plain project column match on number
        // alone, while std_project also requires the project to be enabled, although both project
        // columns query bd_project.
        Map<Object, DynamicObject> cuDyms = BusinessDataServiceHelper.loadFromCache("bd_currency", "id, number",
                new QFilter[] { new QFilter("number", "in", currencyNums), new QFilter("enable", "=", true) });

        Map<Object, DynamicObject> reimDyms = BusinessDataServiceHelper.loadFromCache("bos_user", "id, number",
                new QFilter[] { new QFilter("number", "in", reimburserNums) });
        // 项目
        Map<Object, DynamicObject> projectDyms = BusinessDataServiceHelper.loadFromCache("bd_project", "id, number",
                new QFilter[] { new QFilter("number", "in", projectNums) });

        // 项目
        Map<Object, DynamicObject> applyProjectDyms = BusinessDataServiceHelper.loadFromCache("bd_project", "id, number",
                new QFilter[] { new QFilter("number", "in", applyProjectNums), new QFilter("enable", "=", true)});

        // After these loops each set holds only the numbers that no query returned under the
        // filters above.
        for (DynamicObject deptDym : costdeptDyms.values()) {
            costdeptNums.remove(deptDym.getString("org.number"));
        }
        for (DynamicObject companyDym : costcompanyDyms.values()) {
            costCompanyNums.remove(companyDym.getString("number"));
        }


        for (DynamicObject cuDym : cuDyms.values()) {
            currencyNums.remove(cuDym.getString("number"));
        }
        for (DynamicObject reimDym : reimDyms.values()) {
            reimburserNums.remove(reimDym.getString("number"));
        }
        for (DynamicObject projectDym : projectDyms.values()) {
            projectNums.remove(projectDym.getString("number"));
        }
        for (DynamicObject applyProjectDym : applyProjectDyms.values()) {
            applyProjectNums.remove(applyProjectDym.getString("number"));
        }

        // Every row is checked against every leftover set. A bad number shared by several rows is
        // therefore reported once per row, and one row can receive up to seven reference errors on
        // top of its tax errors.
        returnData.forEach((rowData) -> {
            if (costdeptNums.contains(rowData.get("entrycostdept.number"))) {
                buildErrorInfo(
                        errorInfo,
                        rowData.get("excelrow"),
                        ResManager.loadKDString("费用承担部门","ExpenseEntryExcelDataHandler_4", "fi-er-formplugin", new Object[0]),
                        rowData.get("entrycostdept.number"),
                        ResManager.loadKDString("在系统中不存在或已封存。","ExpenseEntryExcelDataHandler_5", "fi-er-formplugin", new Object[0]));
            }
            if (costCompanyNums.contains(rowData.get("entrycostcompany.number"))) {
                buildErrorInfo(
                        errorInfo,
                        rowData.get("excelrow"),
                        ResManager.loadKDString("费用承担公司","ExpenseEntryExcelDataHandler_16", "fi-er-formplugin", new Object[0]),
                        rowData.get("entrycostcompany.number"),
                        ResManager.loadKDString("在系统中不存在或不可用。","ExpenseEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
            }
            if (expItemNums.contains(rowData.get("expenseitem.number"))) {
                buildErrorInfo(
                        errorInfo,
                        rowData.get("excelrow"),
                        ResManager.loadKDString("费用项目","ExpenseEntryExcelDataHandler_6", "fi-er-formplugin", new Object[0]),
                        rowData.get("expenseitem.number"),
                        ResManager.loadKDString("在系统中不存在或不可用。","ExpenseEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
            }
            if (currencyNums.contains(rowData.get("entrycurrency.number"))) {
                buildErrorInfo(
                        errorInfo,
                        rowData.get("excelrow"),
                        ResManager.loadKDString("币种","ExpenseEntryExcelDataHandler_8", "fi-er-formplugin", new Object[0]),
                        rowData.get("entrycurrency.number"),
                        ResManager.loadKDString("在系统中不存在或不可用。","ExpenseEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
            }
            if (reimburserNums.contains(rowData.get("reimburser.number"))) {
                buildErrorInfo(
                        errorInfo,
                        rowData.get("excelrow"),
                        ResManager.loadKDString("报销人","ExpenseEntryExcelDataHandler_9", "fi-er-formplugin", new Object[0]),
                        rowData.get("reimburser.number"),
                        ResManager.loadKDString("在系统中不存在或不可用。","ExpenseEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
            }
            if (projectNums.contains(rowData.get("project.number"))) {
                buildErrorInfo(
                        errorInfo,
                        rowData.get("excelrow"),
                        ResManager.loadKDString("项目","ExpenseEntryExcelDataHandler_10", "fi-er-formplugin", new Object[0]),
                        rowData.get("project.number"),
                        ResManager.loadKDString("在系统中不存在或不可用。","ExpenseEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
            }
            // This check reuses the project label and reason, so messages for the two project
            // columns differ only in the number shown.
            if (applyProjectNums.contains(rowData.get("std_project.number"))) {
                buildErrorInfo(
                        errorInfo,
                        rowData.get("excelrow"),
                        ResManager.loadKDString("项目","ExpenseEntryExcelDataHandler_10", "fi-er-formplugin", new Object[0]),
                        rowData.get("std_project.number"),
                        ResManager.loadKDString("在系统中不存在或不可用。","ExpenseEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
            }
        });
    }

}

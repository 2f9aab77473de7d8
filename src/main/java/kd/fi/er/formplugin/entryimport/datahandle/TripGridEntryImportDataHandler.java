/*
 * Imports spreadsheet rows into the trip entry grid of an expense form. setEntryData walks the
 * parsed rows, creates one entry row per spreadsheet row and routes each non-blank cell through
 * setColumnData. That method either handles a special field itself through specialFieldHanlder or
 * passes the cell to the base class's generic assignment. Seat grades are matched afterwards for
 * each row, against a name-and-attribute map built once before the loop. While rows are written,
 * the page cache holds a batch-import flag and has the auto budget-query flag switched off, and
 * both are restored after the loop; row errors go into one buffer that is published under
 * task_error, next to a task_percent progress value.
 */
package kd.fi.er.formplugin.entryimport.datahandle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *行程分录导入dataHandler
 */
public class TripGridEntryImportDataHandler extends AbstractEntryModelDataHandler{

    /**
     * Passes the entry key "entryentity" to the base class; getEntryId is used below to create and
     * delete rows in that entry.
     */
    public TripGridEntryImportDataHandler() {
        super("entryentity");
    }

    /**
     * Runs the whole import: handles existing rows according to imptmethod, switches off budget
     * querying and marks the batch import, fills one new row per parsed row, then restores both
     * flags. A failing row is removed again and reported with its excelrow value, so one bad row
     * does not stop the rows after it.
     */
    @Override
    public void setEntryData(IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData){
        String imptMethod = (String) returnData.get("imptmethod");
        //按导入方式处理原有分录
        imptMethod(model, imptMethod);
        //获取解析excel后的分录数据
        List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");
        //记录原有的“自动查询预算”标记，导入结束后恢复
        Boolean isQueryBudgetFlag = BudgetCommonUtil.getIsQueryBudgetFlag(pageCache);
        //在数据导入时，自动查询预算设置为false
        BudgetCommonUtil.setIsQueryBudgetFlag(pageCache, false);
        //标记因为导入，开始做的批量填写
        ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, true);
        // Collects every row's error text; it is copied to the page cache after each row and once
        // more after the loop.
        StringBuilder errorInfo = new StringBuilder();
        //获取所有的座位等级
        DynamicObject[] load = BusinessDataServiceHelper.load("er_seatgradestd", "id,number,name,attribute", new QFilter[0]);
        Map<String,DynamicObject> seatMap = new HashMap<>();
        //记录名称和属性都相同的重复座位等级，导入时据此提示重复
        Set<String> rKeySet = new HashSet<>();
        // Keys are "name,attribute". The first seat grade with a key stays in seatMap, and any
        // later one with the same key puts that key into rKeySet. For example, two grades both
        // named X with attribute 2 make "X,2" a duplicate, which mulseatgradeSet reports instead
        // of picking one.
        for (int i = 0; i < load.length; i++) {
            String nKey = load[i].get("name") +","+load[i].get("attribute");
            if(seatMap.containsKey(nKey)){
                rKeySet.add(nKey);
            }else{
                seatMap.put(nKey,load[i]);
            }
        }

        for (int rowNum = 0; rowNum < rowDatas.size(); rowNum++) {
            Map<String, String> row = rowDatas.get(rowNum);
            //如果是最后一行数据，标记批量填写完毕
            if (rowNum == rowDatas.size() - 1) {
                // The batch flag is cleared before the last row is filled, so that row's values
                // are set with the flag already off.
                ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
            }
            //新增一行分录
            int rowIndex = model.createNewEntryRow(getEntryId());
            try {
                //遍历这行数据里面的每一个key
                row.forEach((key, value) -> {
                    //每行遍历到key的时候，判断这个value为不为空
                    if (StringUtils.isBlank(value)) {
                        // Returning here skips only this cell; a blank cell leaves the new row's
                        // field at its default.
                        return;
                    }
                    // 根据字段，分别设置对应的赋值方法
                    setColumnData(row, rowIndex, key, model, view, errorInfo);
                    // The call above is the no-op overload; this one, with parent index 0, does
                    // the actual assignment.
                    setColumnData(row, rowIndex, 0, key, model, view, errorInfo);

                });
                // Runs after every cell is assigned, since it reads the row's expenseitem value to
                // choose the seat grade attribute.
                mulseatgradeSet(row, rowIndex, 0, model, view, errorInfo,rKeySet,seatMap);

            }catch (Exception e) {
                //导入失败时删除新增的行
                if (!getEntryId().isEmpty() && rowIndex < model.getEntryRowCount(getEntryId())) {
                    // The bounds check keeps deleteEntryRow from being called with an index
                    // outside the entry.
                    model.deleteEntryRow(getEntryId(), rowIndex);
                }
                // The message is the row prefix, the excelrow value and either ThrowableHelper's
                // text or, when getMessage is null, the exception's toString.
                errorInfo.append(ResManager.loadKDString("第", "AbstractEntryModelDataHandler_0", "fi-er-formplugin",
                        new Object[0])).append(row.get("excelrow")).append(ResManager.loadKDString("行: ",
                        "AbstractEntryModelDataHandler_1", "fi-er-formplugin", new Object[0])).append(e.getMessage() == null ? e.toString() : ThrowableHelper.toString(e)).append("\n");
            } finally {
                //存储解析excel报错信息
                if(!"".equals(errorInfo.toString())){
                    // Updates task_error after every row, including rows whose cells only added
                    // messages without throwing.
                    view.getPageCache().put("task_error", errorInfo.toString());
                }
            }
            // 每隔三行更新一次导入进度
            if (rowNum % 3 == 1) {
                // Runs for rowNum 1, 4, 7 and so on, and reports the rows before the previous one.
                // With 10 rows and rowNum 4 the fraction is 3/10, about 30; the regex strips the
                // decimal part, so "30" is stored.
                view.getPageCache().put("task_percent", String.valueOf((rowNum - 1) / (float) rowDatas.size() * 100).replaceAll("\\.[0-9]*", ""));
            }
        }
        //存储解析excel报错信息
        if(!"".equals(errorInfo.toString())){
            view.getPageCache().put("task_error", errorInfo.toString());
        }
        // 标记批量填写完毕，并恢复自动查询预算标记
        ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
        // Clearing the batch flag on the line above also covers an empty row list, where the loop
        // never runs; here the budget flag gets back its saved value.
        BudgetCommonUtil.setIsQueryBudgetFlag(pageCache, isQueryBudgetFlag);
        if (isQueryBudgetFlag) {
            // Budget amounts are rebuilt only when auto budget querying was on before the import,
            // because it stayed off while the rows were filled.
            BudgetCommonUtil.buildBudgetAmountField(view);
        }
    }

    /** 该重载不做处理，字段赋值由带父行索引的重载完成 **/
    @Override
    public void setColumnData(Map<String, String> row, int rowIndex, String key, IDataModel model, IFormView view, StringBuilder errorInfo) {}

    /**
     * Sends a cell to specialFieldHanlder first and falls back to the base class's generic
     * assignment only when that returns true; the generic call gets no parent index.
     */
    @Override
    public void setColumnData(Map<String, String> row, int rowIndex, int parentIndex, String key, IDataModel model, IFormView view, StringBuilder errorInfo) {
        if (specialFieldHanlder(row, rowIndex, parentIndex, key, model, view, errorInfo)) {
            super.setColumnData(row, rowIndex, key, model, view, errorInfo);
        }
    }

    /**
     * 特殊字段处理，返回true表示仍需按普通字段赋值
     */
    protected boolean specialFieldHanlder(Map<String, String> row, int rowIndex, int parentIndex, String key, IDataModel model,
                                          IFormView view, StringBuilder errorInfo) {
        // Keys are compared ignoring case. Each branch that handles a key returns false, so the
        // caller skips generic assignment; unknown keys, and a division name with no match, return
        // true.
        String value = row.get(key);
        if (StringUtils.equalsIgnoreCase(key, "trip2to.name") || StringUtils.equalsIgnoreCase(key, "trip2from.name")) {
            // Loads the administrative division whose name equals the cell value. The field is the
            // key without ".name", so trip2to.name sets trip2to to the division's primary key.
            DynamicObject admindivisionDym = BusinessDataServiceHelper
                    .loadSingleFromCache("bd_admindivision", "id,name", new QFilter[] {new QFilter("name", "in", value)});
            if (admindivisionDym != null) {
                String field_id = key.replace(".name", "");
                model.setValue(field_id, admindivisionDym.getPkValue(), rowIndex, parentIndex);
                return false;
            }
        } else if (StringUtils.equalsIgnoreCase(key, "travelcostcompany.number")
                || StringUtils.equalsIgnoreCase(key, "travelcostdept.number")) {
            // The caller skips blank cells, so value is normally present; a null still ends
            // handling without generic assignment.
            if (value == null) {
                return false;
            }
            String setField_id = key.replace(".number", "");
            // costOrgColumnSet decides from the company's parameter whether the organisation may
            // be set, and it reports an organisation that was not found.
            DynamicObject travelOrg = ImportUtils.getOrgByNumber(value);
            costOrgColumnSet(model, setField_id, travelOrg, rowIndex, parentIndex, errorInfo);
            return false;
        } else if (StringUtils.equalsIgnoreCase(key, "entrycurrency.number")) {
            if (value == null) {
                return false;
            }
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            // When the entry currency's primary key differs from the header currency's, the header
            // iscurrency flag is set to true; this branch never sets it back to false.
            DynamicObject travelCurrency = ImportUtils.getCurrencyIdByNumber(value);
            // 分录币别与单头币别不同时，标记为外币
            if (ErCommonUtils.getPk(currency).compareTo(ErCommonUtils.getPk(travelCurrency)) != 0) {
                model.setValue("iscurrency", true);
            }
            String fieldName = key.replace(".number", "");
            model.setValue(fieldName, travelCurrency, rowIndex, parentIndex);
            return false;
        } else if (StringUtils.equalsIgnoreCase(key, "trip2startdate") || StringUtils.equalsIgnoreCase(key, "trip2enddate")) {

            // The date is set from the raw text. The row's caldaycount, when present, is set again
            // after each date, so the file's day count is what the row holds once the date is
            // written.
            model.setValue(key, value, rowIndex, parentIndex);
            Object caldaycount = row.get("caldaycount");
            if (caldaycount != null) {
                model.setValue("caldaycount", caldaycount, rowIndex, parentIndex);
            }
            return false;

        } else if (StringUtils.equalsIgnoreCase(key, "trip2travelers.number") && !value.isEmpty()) {
            // Sets the header istravelers flag, splits comma-separated user numbers such as
            // "U1,U2" and stores the primary keys of the bos_user records found for them. Numbers
            // with no matching user are dropped without a message.
            model.setValue("istravelers", true);

            String[] numbers = value.split(",");
            model.setValue("trip2travelers", BusinessDataServiceHelper
                    .loadFromCache("bos_user", new QFilter[] {new QFilter("number", "in", numbers)})
                    .keySet().stream().map(ErCommonUtils::getPk).toArray(), rowIndex, parentIndex);
            return false;
        }
        return true;
    }

    /**
     * Fills the row's multi-select seat grade from the comma-separated mulseatgrade.name cell. The
     * expense item's attribute decides the outcome: 2, 4 and 7 look each name up as
     * "name,attribute" in seatMap, 1 and 5 report that seat grades do not apply, and other
     * attributes are ignored. A missing or disabled expense item is reported, and with no item
     * nothing else happens.
     */
    private void mulseatgradeSet(Map<String, String> row, int rowIndex, int parentIndex, IDataModel model,
                                 IFormView view, StringBuilder errorInfo,Set<String> rKeySet,Map<String,DynamicObject> seatMap) {
        // 导入数据
        String value = row.get("mulseatgrade.name");
        if (value != null && !value.isEmpty()) {
            DynamicObject expenseitem = (DynamicObject) model.getValue("expenseitem", rowIndex, parentIndex);
            if  (expenseitem == null || !expenseitem.getBoolean("enable")) {
                errorInfo.append(ResManager.loadKDString("差旅项目存在被禁用。", "TripReimburseBillImportHandle_9", "fi-er-opplugin", new Object[0]));
            }
            if  (expenseitem != null) {
                String expenseItemAttribute = expenseitem.get("attribute").toString();
                if (Arrays.asList("2","4","7").contains(expenseItemAttribute)){
                    String[] nameArr = value.split(",");
                    DynamicObjectCollection seatGradeArr = new DynamicObjectCollection();
                    //不存在错误信息
                    StringBuilder emsg = new StringBuilder();
                    //重复错误信息
                    StringBuilder rmsg = new StringBuilder();
                    // For names "A,B" with attribute 4, the keys "A,4" and "B,4" are checked. A
                    // key in rKeySet goes to the duplicate list, a key absent from seatMap goes to
                    // the not-found list, and the rest are collected.
                    for (String item : nameArr){
                        String nKey = item +","+expenseItemAttribute;
                        if(seatMap.containsKey(nKey)){
                            //名称和属性重复的座位等级记为重复，否则加入集合
                            if(rKeySet.contains(nKey)){
                                rmsg.append(',').append(item);
                            }else{
                                DynamicObject object = seatMap.get(nKey);
                                if (object != null){
                                    seatGradeArr.add(object);
                                }else{
                                    emsg.append(',').append(item);
                                }
                            }
                        }else {
                            emsg.append(',').append(item);
                        }
                    }
                    // Labels the messages by attribute: 2 is plane, 4 is train, and anything else
                    // reaching here, that is 7, is ship.
                    String expenseItemType ="2".equals(expenseItemAttribute)
                            ? ResManager.loadKDString("飞机", "TripReimburseBillImportHandle_16", "fi-er-opplugin", new Object[0])
                            :"4".equals(expenseItemAttribute)
                            ? ResManager.loadKDString("火车", "TripReimburseBillImportHandle_17", "fi-er-opplugin", new Object[0])
                            : ResManager.loadKDString("轮船", "TripReimburseBillImportHandle_18", "fi-er-opplugin", new Object[0]);
                    if(emsg.length()>0) {
                        // substring(1) drops the leading comma that each append adds, so ",B,C" is
                        // reported as "B,C".
                        String esmsg = emsg.toString().substring(1,emsg.length());
                        errorInfo.append(String.format(ResManager.loadKDString("%1$s类型的差旅项目不存在座位等级“%2$s“",
                                "TripReimburseBillImportHandle_22", "fi-er-opplugin", new Object[0]), expenseItemType, esmsg)).append('\n');
                    }
                    if(rmsg.length()>0){
                        String rsmsg = rmsg.toString().substring(1,rmsg.length());
                        errorInfo.append(String.format(ResManager.loadKDString("%1$s类型的差旅项目存在重复座位等级“%2$s“",
                                "TripReimburseBillImportHandle_23", "fi-er-opplugin", new Object[0]), expenseItemType,rsmsg)).append('\n');
                    }
                    // Writes only when at least one grade matched. The path goes through tripentry
                    // at parentIndex and then its entryentity at rowIndex.
                    if (seatGradeArr.size() > 0) {
                        if(null != model.getDataEntity().getDynamicObjectCollection("tripentry").get(parentIndex) && null != model.getDataEntity().getDynamicObjectCollection("tripentry").get(parentIndex).getDynamicObjectCollection("entryentity").get(rowIndex)) {
                            DynamicObjectCollection mulseatgrades = model.getDataEntity().getDynamicObjectCollection("tripentry").get(parentIndex).getDynamicObjectCollection("entryentity").get(rowIndex).getDynamicObjectCollection("mulseatgrade");
                            if(null != mulseatgrades) {
                                // Existing grades are cleared first, so the file replaces them
                                // rather than adding to them; each new item gets both the base
                                // data object and its primary key.
                                mulseatgrades.clear();
                                for (DynamicObject dynamicObject : seatGradeArr) {
                                    DynamicObject mulseatgrade = mulseatgrades.addNew();
                                    mulseatgrade.set("fbasedataid", dynamicObject);
                                    mulseatgrade.set("fbasedataid_id", dynamicObject.getPkValue());
                                }
                            }
                        }
                    }
                } else if(Arrays.asList("5","1").contains(expenseItemAttribute)) {
                    // For attribute 1 the label is subsidy and for 5 it is lodging; the whole cell
                    // value is reported, since these items take no seat grade.
                    String expenseItemType = "1".equals(expenseItemAttribute)
                            ? ResManager.loadKDString("补助", "TripReimburseBillImportHandle_19", "fi-er-opplugin", new Object[0])
                            : ResManager.loadKDString("住宿", "TripReimburseBillImportHandle_20", "fi-er-opplugin", new Object[0]);
                    errorInfo.append(String.format(ResManager.loadKDString("%1$s类型的差旅项目不存在座位等级“%2$s“",
                            "TripReimburseBillImportHandle_22", "fi-er-opplugin", new Object[0]), expenseItemType, value)).append('\n');

                }
            }
        }

    }

    /**
     * 费用承担类型字段赋值
     */
    private void costOrgColumnSet(IDataModel model, String setField_id, DynamicObject travelCostOrg, int rowIndex,
                                  int parentIndex, StringBuilder errorInfo) {
        DynamicObject company = (DynamicObject) model.getValue("company");
        // The company's expensesassumeshowtypes parameter, read as text, chooses the check: 1
        // requires both company and department to match the header, 3 requires only the company to
        // match, and other values set the field directly.
        String expensesAssumeShowTypes = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "expensesassumeshowtypes").toString();

        if (travelCostOrg != null) {
            // Under types 2 and 3 a department must pass the range check for the applier and
            // company. A non-empty message is thrown and caught in setEntryData, so the whole row
            // is deleted and reported with its spreadsheet row.
            if (StringUtils.equalsAny(expensesAssumeShowTypes, "2", "3") && setField_id.equals("travelcostdept")) {
                String msg = ImportUtils.checkCostDeptSelectInRange(ErCommonUtils.getPk(model.getValue("applier")), ErCommonUtils.getPk(model.getValue("company")), (Long) travelCostOrg.get("id"));
                if (!StringUtils.isEmpty(msg))
                    throw new KDBizException(msg);
            }
            if (StringUtils.equalsIgnoreCase(expensesAssumeShowTypes, "1")) {
                // Compares the organisation with the header's costcompany or costdept, depending
                // on which field this is.
                if ((StringUtils.equalsIgnoreCase(setField_id, "travelcostcompany") && compareImportDataWithModelData(travelCostOrg, model, "costcompany", -1, -1))
                        || (StringUtils.equalsIgnoreCase(setField_id, "travelcostdept") && compareImportDataWithModelData(travelCostOrg, model, "costdept", -1, -1))) {
                    model.setValue(setField_id, travelCostOrg, rowIndex, parentIndex);
                } else if (StringUtils.equalsIgnoreCase(setField_id, "travelcostcompany")) {
                    //第%1$s行数据不符合条件：导入的费用承担公司与单头费用承担公司不一致。
                    String tip = ResManager.loadKDString("第%1$s行数据不符合条件：导入的费用承担公司与单头费用承担公司不一致。", "TripGridEntryImportDataHandler_1", "fi-er-formplugin", new Object[0]);
                    // These messages number the row as rowIndex+1 and end without a line break,
                    // unlike the messages in mulseatgradeSet.
                    errorInfo.append(String.format(tip, rowIndex+1));
                } else {
                    //第%1$s行数据不符合条件：导入的费用承担部门与单头费用承担部门不一致。
                    String tip = ResManager.loadKDString("第%1$s行数据不符合条件：导入的费用承担部门与单头费用承担部门不一致。", "TripGridEntryImportDataHandler_0", "fi-er-formplugin", new Object[0]);
                    errorInfo.append(String.format(tip, rowIndex+1));
                }
            } else if (StringUtils.equalsIgnoreCase(expensesAssumeShowTypes, "3")) {
                if ((StringUtils.equalsIgnoreCase(setField_id, "travelcostcompany") && compareImportDataWithModelData(travelCostOrg, model, "costcompany", -1, -1))
                        || StringUtils.equalsIgnoreCase(setField_id, "travelcostdept")) {
                    // Under type 3 a department is set without comparing it to the header.
                    model.setValue(setField_id, travelCostOrg, rowIndex, parentIndex);
                } else {
                    //第%1$s行数据不符合条件：导入的费用承担公司与单头费用承担公司不一致。
                    String tip = ResManager.loadKDString("第%1$s行数据不符合条件：导入的费用承担公司与单头费用承担公司不一致。", "TripGridEntryImportDataHandler_1", "fi-er-formplugin", new Object[0]);
                    errorInfo.append(String.format(tip, rowIndex+1));
                }
            } else {
                // Any other parameter value, including 2 once the range check has passed, sets the
                // organisation without comparison.
                model.setValue(setField_id, travelCostOrg, rowIndex, parentIndex);
            }
        } else {
            //第%1$s行没有找到相应的数据，请检查数据是否正确。
            String tip = ResManager.loadKDString("第%1$s行没有找到相应的数据，请检查数据是否正确。", "TripGridEntryImportDataHandler_2", "fi-er-formplugin", new Object[0]);
            // A number that matched no organisation is reported rather than thrown, so the row is
            // kept.
            errorInfo.append(String.format(tip, rowIndex+1));
        }
    }

    /**
     * 两个组织进行比较
     *
     * @param object 导入数据
     */
    private boolean compareImportDataWithModelData(DynamicObject object, IDataModel model, String entity_id, int index, int parentIndex) {
        // Reads the model field at the level the indexes select: index -1 reads the header,
        // parentIndex -1 reads a top-level entry row, and anything else reads a nested row. Every
        // call in this class passes -1 for both. The result is true only when the model value's
        // primary key is present and equal to the imported one; a null import object gives false.
        if (object == null) {
            return false;
        }
        Long importPk = ErCommonUtils.getPk(object);
        DynamicObject modelValue = null;
        if (index == -1) {
            modelValue = (DynamicObject) model.getValue(entity_id);
        } else if (parentIndex == -1) {
            modelValue = (DynamicObject) model.getValue(entity_id, index);
        } else {
            modelValue = (DynamicObject) model.getValue(entity_id, index, parentIndex);
        }
        Long modelPk = ErCommonUtils.getPk(modelValue);
        return modelPk != null && importPk.compareTo(modelPk) == 0;
    }
}

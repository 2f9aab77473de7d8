/*
 * Keeps the expense-entry rows of a reimbursement-amount application bill filled in and
 * consistent. Rows present on a new bill and rows added later get the header company and applier,
 * an effective date on the first of next month and a due date on the last day of that year. Copied
 * rows skip these defaults through a page-cache flag that beforeDoOperation sets and afterAddRow
 * reads and removes. A header company change rewrites each row's company and clears its employee.
 * The employee picker is scoped to the row's company, and choosing a cost company clears an
 * expense item that the company cannot use.
 */
package kd.fi.er.formplugin.daily.reimctl;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.ReimctlApplyExpenseItemSelectListener;

public class ErApplyReimburseAmountNewPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(ErApplyReimburseAmountNewPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This class is the F7 listener for both the employee and cost-company fields, and
        // beforeF7Select tells them apart by property name. Each control is null-checked, so a
        // layout without that field does not fail here.
        UserEdit userEdit = this.getControl("entryemployee");
        if (userEdit != null) {
            userEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit expenseitemF7 = this.getControl("expenseitem");
        if (expenseitemF7 != null) {
            // Expense-item lookup goes to a separate listener, which gets the field name and "1".
            expenseitemF7.addBeforeF7SelectListener(new ReimctlApplyExpenseItemSelectListener("expenseitem", "1"));
        }


        BasedataEdit entrycostcompanyF7 = this.getControl("entrycostcompany");
        if (entrycostcompanyF7 != null) {
            entrycostcompanyF7.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if ("entryemployee".equals(event.getProperty().getName())) {
            // 从需要的申请人公司中获取数据
            int rowindex = event.getRow();
            DynamicObject company = (DynamicObject) this.getModel().getValue("entrycompany", rowindex);
            if (company != null) {
                ListShowParameter cardF7Param = (ListShowParameter) event.getFormShowParameter();
                // Gets the organization ids under the row company's masterid. Users then pass only
                // if a department in their entry rows has a masterid in that list.
                List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1), Collections.singletonList(Long.valueOf(company.get("masterid").toString())), true);
                QFilter qFilter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                cardF7Param.getListFilterParameter().getQFilters().add(qFilter);
                cardF7Param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        }
        if ("entrycostcompany".equals(event.getProperty().getName())) {
            // 只显示已启用的费用承担公司
            QFilter qFilter = new QFilter("enable", "=", true);
            event.getCustomQFilters().add(qFilter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // Rows that already exist when the bill is created get the same defaults as rows added
        // later.
        int entryRowCount = model.getEntryRowCount("expenseentryentity");
        for (int i = 0; i < entryRowCount; i++) {
            addLine(i);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change-set entry is read, and its row index is used for the entry-level
        // checks.
        Object newValue = valueSet[0].getNewValue();
        valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            case "company":
                DynamicObjectCollection expenseentryentity = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
                for (int i = 0; i < expenseentryentity.size(); i++) {
                    // The employee is cleared on every row because the employee picker is filtered
                    // by that row's company, so the old employee may not belong to the new one.
                    model.setValue("entrycompany", newValue, i);
                    model.setValue("entryemployee", null, i);
                }
                break;
            case "entrycostcompany":
                if (newValue != null) {
                    // The primary key of the chosen cost company drives the expense-item check for
                    // the same row.
                    checkExpenseItemValid((Long) ((DynamicObject) newValue).getPkValue(), rowIndex, model);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears a row's expense item when it is not among the er_expenseitemedit base data visible to
     * the given cost company. It returns early for a null key or an empty item. The query combines
     * the company's base-data filter with the item's id, so a null result means the item is not
     * available to that company.
     */
    public static void checkExpenseItemValid(Long newCostCompanyPk, int rowIndex, IDataModel model) {
        if (newCostCompanyPk == null) {
            return;
        }

        DynamicObject expenseitem = (DynamicObject) model.getValue("expenseitem", rowIndex);

        if (expenseitem == null) {
            return;
        }

        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", newCostCompanyPk);
        DynamicObject single = QueryServiceHelper.queryOne("er_expenseitemedit", "id", new QFilter[]{baseDataFilter, QFilter.of("id = ?", expenseitem.getPkValue())});
        if (single == null) {
            model.setValue("expenseitem", null, rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object operate = args.getSource();
        if (operate instanceof CopyEntryRow) {
            // Marks the next afterAddRow as a copy, so the values the copy brings are not
            // overwritten with defaults.
            this.getPageCache().put("othercopy", "true");
        }
    }


    /**
     * Returns true when d1 is on or before d2, and also when either date is null. Equal dates give
     * true because only begin.after(end) is rejected.
     */
    public boolean belongCalendar(Date d1, Date d2) {
        if (d1 == null || d2 == null) {
            return true;
        }
        Calendar begin = Calendar.getInstance();
        begin.setTime(d1);
        Calendar end = Calendar.getInstance();
        end.setTime(d2);
        return !begin.after(end);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // A missing cache entry makes Boolean.valueOf give false, so normal adds go on to fill
        // defaults. The flag is removed at once, so it affects only the first add event after a
        // copy.
        Boolean isCopy = Boolean.valueOf(this.getPageCache().get("othercopy"));
        this.getPageCache().remove("othercopy");
        if (isCopy) {
            // 如果是复制分录行，则需要单独处理
            return;
        }
        String entryName = e.getEntryProp().getName();
        if (StringUtils.equals("expenseentryentity", entryName)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities.length > 0) {
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    addLine(rowIndex);
                }
            }
        }
    }

    /**
     * Example: in March, start becomes the 1st of March and then the 1st of April. End is cleared
     * to January 1 of that year, and rolling the day of year back by one wraps to the last day of
     * the same year, since roll never changes the year. In December, start moves into the next
     * year, and so does the due date.
     */
    private void addLine(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject employee = (DynamicObject) model.getValue("applier");
        model.setValue("entrycompany", company, rowIndex);
        model.setValue("entryemployee", employee, rowIndex);
        Calendar start = Calendar.getInstance();
        // set(year, month, day) leaves the current time of day in place; only the date part moves.
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1);
        start.add(Calendar.MONTH, 1);
        model.setValue("entryeffectivedate", start.getTime(), rowIndex);
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(Calendar.YEAR, start.get(Calendar.YEAR));
        end.roll(Calendar.DAY_OF_YEAR, -1);
        model.setValue("entryduedate", end.getTime(), rowIndex);
    }

}

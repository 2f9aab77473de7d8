/*
 * Drives a mobile entry form for the expense rows of a reimbursement quota application, shown from
 * a parent view whose company and applier fill in each row. Every row, whether present at creation
 * or added later, gets that company and employee, an effective date on the first day of next month
 * and a due date at the end of that year. F7 pickers are narrowed: employees to users in
 * departments under the row's company, cost companies to enabled ones, and expense items through
 * ReimctlApplyExpenseItemSelectListener. Clicking btn_save is blocked with a tip naming the first
 * row that leaves a required field empty or zero, and changing a row's cost company triggers an
 * expense item check.
 */
package kd.fi.er.formplugin.daily.reimctl.mobile;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.UserProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.ReimctlApplyExpenseItemSelectListener;
import kd.fi.er.formplugin.daily.reimctl.ErApplyReimburseAmountNewPlugin;

public class ErReimctlDetailMobPlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener {

    /**
     * Required fields checked row by row in beforeClick; a field the model does not have is
     * skipped, and a BigDecimal equal to zero counts as empty.
     */
    private static final String[] mustInputProp = new String[]{"entrycompany", "entryemployee", "entrycostcompany", "expenseitem",
            "entrycurrency", "expenseamount", "entryeffectivedate", "entryduedate"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        entryemployeeControl();
        // This plugin handles both the employee and the cost company F7 events and tells them
        // apart by property name in beforeF7Select.
        UserEdit userEdit = (UserEdit) this.getControl("entryemployee");
        if (userEdit != null) {
            userEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit expenseitemF7 = (BasedataEdit) this.getControl("expenseitem");
        if (expenseitemF7 != null) {
            expenseitemF7.addBeforeF7SelectListener(new ReimctlApplyExpenseItemSelectListener("expenseitem", "1"));
        }

        BasedataEdit entrycostcompanyF7 = (BasedataEdit) this.getControl("entrycostcompany");
        if (entrycostcompanyF7 != null) {

            entrycostcompanyF7.addBeforeF7SelectListener(this);
        }

        // btn_save is the only control this plugin registers for click events.
        this.addClickListeners(new String[]{"btn_save"});
    }

    private void entryemployeeControl() {
        IDataEntityProperty entryemployeeProp = getModel().getProperty("entryemployee");
        // The F7 style is changed only when the property is a user property; other property types
        // are left as they are.
        if (entryemployeeProp instanceof UserProp) {
            ((UserProp) entryemployeeProp).setF7Style(2);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if ("entryemployee".equals(e.getProperty().getName())) {
            int rowindex = e.getRow();
            DynamicObject company = (DynamicObject) this.getModel().getValue("entrycompany", rowindex);
            // If the row has no company, the employee picker stays unfiltered.
            if (company != null) {
                ListShowParameter cardF7Param = ((ListShowParameter) e.getFormShowParameter());
                // Gathers the orgs under the company's masterid; a user qualifies when an entry
                // department's masterid is in that list.
                List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(Long.valueOf(company.get("masterid").toString())), true);
                QFilter qFilter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                List<String> list = Lists.newArrayList();
                // The same filter loads the matching users from cache so their ids can reach the
                // picker as custom param rang; if nothing matches, rang is an empty list.
                Map<Object, DynamicObject> reimburserRang = BusinessDataServiceHelper.loadFromCache(
                        "bos_user", new QFilter[]{qFilter});
                if (reimburserRang != null && reimburserRang.size() > 0) {
                    reimburserRang.forEach((key, value) -> {
                        list.add(String.valueOf(key));
                    });
                }

                cardF7Param.getListFilterParameter().getQFilters().add(qFilter);
                e.getFormShowParameter().setCustomParam("rang", (Object) list);
            }
        }

        if ("entrycostcompany".equals(e.getProperty().getName())) {
            QFilter qFilter = new QFilter("enable", "=", true);
            // Clearing first drops any earlier custom filters, so the picker shows only enabled
            // cost companies.
            e.getCustomQFilters().clear();
            e.getCustomQFilters().add(qFilter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        // Rows that already exist when new data is created do not pass through afterAddRow, so
        // they get their defaults here.
        int entryRowCount = model.getEntryRowCount("expenseentryentity");
        for (int i = 0; i < entryRowCount; i++) {
            addLine(i);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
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
     * A parent view is required; company and applier are copied from its model into the row and
     * overwrite whatever the row held.
     */
    private void addLine(int rowIndex) {
        IDataModel parentModel = getView().getParentView().getModel();
        IDataModel model = getModel();
        model.setValue("entrycompany", parentModel.getValue("company"), rowIndex);
        model.setValue("entryemployee", parentModel.getValue("applier"), rowIndex);
        // 生效日期为下月第一天
        Calendar start = Calendar.getInstance();
        // Setting the day to 1 keeps the current time of day. Adding one month then rolls over the
        // year when needed; for example, a day in December gives the first of January of the next
        // year.
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1);
        start.add(Calendar.MONTH, 1);
        model.setValue("entryeffectivedate", start.getTime(), rowIndex);
        // 到期日期为生效当年的最后一天
        Calendar end = Calendar.getInstance();
        // clear and then setting YEAR gives midnight on the first of January of the start date's
        // year. Rolling DAY_OF_YEAR back by one wraps within that year to its last day, whereas
        // add would move into the previous year.
        end.clear();
        end.set(Calendar.YEAR, start.get(Calendar.YEAR));
        end.roll(Calendar.DAY_OF_YEAR, -1);
        model.setValue("entryduedate", end.getTime(), rowIndex);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The check stops at the first row with gaps. For example, if row index 1 has an expense
        // amount of 0.00 and no currency, the click is cancelled and the tip names row 2 with both
        // display names joined by a full-width comma.
        for (int i = 0; i < getModel().getEntryRowCount("expenseentryentity"); ++i) {
            int index = i;
            String noValueProps = Stream.of(mustInputProp).filter(prop -> {
                Object value = getModel().getValue(prop, index);
                // A null value counts as missing, and so does a BigDecimal equal to zero at any
                // scale, because compareTo ignores scale.
                return (getModel().getProperty(prop) != null) && (value == null || (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0));
            }).map(prop -> getModel().getProperty(prop).getDisplayName().toString()).distinct().collect(Collectors.joining("，"));
            if (!StringUtils.isBlank(noValueProps)) {
                evt.setCancel(true);
                getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行请填写%2$s。", "ErReimctlDetailMobPlugin_1", "fi-er-formplugin", new Object[0]), String.valueOf(i + 1), noValueProps));
                return;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        switch (key) {
            case "btn_save":

                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection expentryentityCol = dataEntity.getDynamicObjectCollection("expenseentryentity");
                DynamicObject currecncy = (DynamicObject) this.getModel().getValue("entrycurrency", 0);

                String s = "entrycurrency";
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        //属性标识
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so a change that spans several rows is
        // handled for its first row only.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();

        switch (propName) {
            case "entrycostcompany":
                // Clearing the cost company skips the check. Otherwise its pk, cast to Long, is
                // passed with the row and the model to
                // ErApplyReimburseAmountNewPlugin.checkExpenseItemValid.
                if (newValue != null) {
                    ErApplyReimburseAmountNewPlugin.checkExpenseItemValid((Long) ((DynamicObject) newValue).getPkValue(), rowIndex, model);
                }

                break;
        }
    }
}

/*
 * Fills three per-row fields on the expense entry rows of a reimbursement bill: the control
 * department (reimctldept), the reimburser and the public reimburser. The department always comes
 * from QuotaCtrlUtil.getQuotaCtrlDeptId, using the row's expense item, the row's cost department
 * and the model. The reimburser fields both take the primary key of the header applier. After
 * binding, only empty cells are filled, and the model's changed flag is restored afterwards. New
 * rows are filled inside beginInit/endInit, and field edits recompute the department for the
 * affected rows.
 */
package kd.fi.er.formplugin.daily.web;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class DailyReimburseBillSetReimCtlDeptPlugin extends  AbstractBillPlugIn {


    /**
     * Runs once the bill's data is on the form and fills only cells that are still null, so values
     * already saved on a bill are never overwritten.
     */
    @Override
    public void afterBindData(EventObject e) {
        IDataModel m = this.getModel();
        DynamicObject dataEntity = m.getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("expenseentryentity");
        // A null or empty entry collection skips all the defaulting and leaves the changed flag
        // untouched.
        if (dynamicObjectCollection != null && dynamicObjectCollection.size() >= 1) {
            DynamicObject applierDO = (DynamicObject)this.getModel().getValue("applier");
            // The changed flag is captured before any setValue and restored once the loop ends, so
            // defaults filled while displaying a bill do not mark it as edited.
            boolean oldIsDataChanged = m.getDataChanged();
            for(int i = 0; i < dynamicObjectCollection.size(); ++i) {
                if (m.getValue("reimctldept", i) == null) {
                    // The department is computed only for rows whose reimctldept is null.
                    Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject)this.getModel().getValue("expenseitem", i), (DynamicObject)this.getModel().getValue("entrycostdept", i), this.getModel());
                    m.setValue("reimctldept", quotaDeptId, i);
                }

                // Bills whose entity type is a public reimbursement bill never get a reimburser
                // default; other bills get the applier's key in empty rows.
                if (!ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName()) && this.getModel().getValue("reimburser", i) == null) {
                    this.getModel().setValue("reimburser", ErCommonUtils.getPk(applierDO), i);
                }

                // The pubreimburser field is optional on the form; getProperty returning null
                // means this bill type has no such field, so it is skipped.
                if (m.getProperty("pubreimburser") != null && m.getValue("pubreimburser", i) == null) {
                    m.setValue("pubreimburser", ErCommonUtils.getPk(applierDO), i);
                }

            }

            this.getModel().setDataChanged(oldIsDataChanged);
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only rows added to expenseentryentity are handled; rows added to any other entry are
        // ignored.
        String entryName = e.getEntryProp().getName();
        if (StringUtils.equals(entryName, "expenseentryentity")) {
            DynamicObject applierDO = (DynamicObject)this.getModel().getValue("applier");
            // The defaults for new rows are set between beginInit and endInit. Reimburser and
            // pubreimburser are then pushed to the view with updateView, but reimctldept is not.
            this.getModel().beginInit();
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            int rowCount = rowDataEntities.length;

            for(int index = 0; index < rowCount; ++index) {
                RowDataEntity rowDataEntity = rowDataEntities[index];
                // The row index comes from each added row, not from the loop counter, because rows
                // can be inserted in the middle of the entry.
                int rowIndex = rowDataEntity.getRowIndex();
                Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject)this.getModel().getValue("expenseitem", rowIndex), (DynamicObject)this.getModel().getValue("entrycostdept", rowIndex), this.getModel());
                this.getModel().setValue("reimctldept", quotaDeptId, rowIndex);
                // Unlike afterBindData, new rows get the reimburser and public reimburser
                // unconditionally, not only when empty.
                if (!ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                    this.getModel().setValue("reimburser", ErCommonUtils.getPk(applierDO), rowIndex);
                    this.getView().updateView("reimburser", rowIndex);
                }

                if (this.getModel().getProperty("pubreimburser") != null) {
                    this.getModel().setValue("pubreimburser", ErCommonUtils.getPk(applierDO), rowIndex);
                    this.getView().updateView("pubreimburser", rowIndex);
                }
            }

            this.getModel().endInit();
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // The first change set entry supplies the values and row index used by the cleared
        // control department check below.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        IDataModel m = this.getModel();
        // Changing the org recomputes the department for every row and overwrites any value
        // already there.
        if (StringUtils.equals(propName, "org")) {
            DynamicObject dataEntity = m.getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("expenseentryentity");

            for(int i = 0; i < dynamicObjectCollection.size(); ++i) {
                Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject)this.getModel().getValue("expenseitem", i), (DynamicObject)this.getModel().getValue("entrycostdept", i), this.getModel());
                m.setValue("reimctldept", quotaDeptId, i);
            }
        }

        // Every entry in the change set is handled, so a batch edit of the expense item or cost
        // department across several rows recomputes each of those rows.
        if (StringUtils.equals(propName, "expenseitem") || StringUtils.equals(propName, "entrycostdept")) {
            DynamicObject dataEntity = m.getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("expenseentryentity");
            for (ChangeData rowChange : e.getChangeSet()) {
                int changedRow = rowChange.getRowIndex();
                // Change entries whose row index lies past the last entry row are skipped.
                if (dynamicObjectCollection.size() > 0 && changedRow <= dynamicObjectCollection.size() - 1) {
                    Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject)this.getModel().getValue("expenseitem", changedRow), (DynamicObject)this.getModel().getValue("entrycostdept", changedRow), this.getModel());
                    m.setValue("reimctldept", quotaDeptId, changedRow);
                }
            }
        }

        // Clearing a control department puts the previous value back. For example, if value A is
        // cleared, A is set again; the nested event sees new value A and old value null, so this
        // branch does not fire a second time.
        if (StringUtils.equals(propName, "reimctldept") && newValue == null && oldValue != null) {
            m.setValue("reimctldept", oldValue, rowIndex);
        }
    }
}

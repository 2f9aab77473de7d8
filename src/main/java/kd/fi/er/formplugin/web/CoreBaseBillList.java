/*
 * Before a bill opens from the list, looks up the selected row's bill type, then that type's
 * layout solution in the form metadata, and swaps the form id for the layout's number. Any missing
 * link in that chain leaves the default form.
 */
package kd.fi.er.formplugin.web;

import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the lists of the trip bills. A bill opened from the list opens in the form of its bill
 * type's layout, when the bill type has one.
 */
public class CoreBaseBillList extends AbstractListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        // New bills have no primary key and keep the default form.
        if (billShowParameter.getPkId() == null || !(this.getView() instanceof IListView)) {
            return;
        }
        ListSelectedRow row = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        // Primary keys are compared as text, so keys of differing types still match the bill being
        // opened.
        if (row == null || !Objects.equals(String.valueOf(row.getPrimaryKeyValue()), String.valueOf(billShowParameter.getPkId()))) {
            return;
        }
        Long billTypeId = row.getBillTypeID();
        // A bill type id of 0 counts as no bill type.
        if (billTypeId == null || billTypeId == 0L) {
            return;
        }
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(billTypeId, "bos_billtype", "id,layoutsolution");
        if (billType == null || StringUtils.isBlank(billType.getString("layoutsolution"))) {
            return;
        }
        DynamicObject layout = BusinessDataServiceHelper.loadSingleFromCache(billType.getString("layoutsolution"), "bos_formmeta", "id,number");
        if (layout != null && StringUtils.isNotBlank(layout.getString("number"))) {
            billShowParameter.setFormId(layout.getString("number"));
        }
    }
}

/*
 * Base for the non-automatic import plugins: the invoice list, tax registration number, expense
 * date and selected items are left empty or switched off. The company is read from the current
 * form's "company" field, falling back to the extension view's model; it is null when neither
 * model has that field.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public abstract class AbstractImportInvoiceNonautoPlugin extends AbstractImportInvoicePlugin{
    @Override
    public void showInvoiceList(List<String> serialNos) {

    }

    @Override
    public String getTaxRegNum() {
        return null;
    }

    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        IDataModel model = getView().getModel();
        DynamicObject company = null;
        if (model.getProperty("company") != null) {
            company = (DynamicObject) model.getValue("company");
        } else {
            IDataModel extModel = getExtView().getModel();
            // The extension model is checked for null before its property is read; if it lacks
            // "company", null is returned.
            if (extModel != null && extModel.getProperty("company") != null) {
                company = (DynamicObject) extModel.getValue("company");
            }
        }
        return company;
    }

    protected List<DynamicObject> getSelectedItems() {
        return null;
    }
}

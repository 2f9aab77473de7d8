/*
 * Implements the F7 selection listener interface and keeps the data model and mapping-item bill
 * type given to its constructor, exposing both through getters.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;

/**
 * 费用项目映射配置
 */
@Deprecated
public class ExpenseItemSelectListener implements BeforeF7SelectListener {

    public static void register(IFormView view, IDataModel model, MappingItemWithOrgInvoiceServiceImp.BillType itemType) {
    }

    private IDataModel model;

    public IDataModel getModel() {
        return this.model;
    }

    private MappingItemWithOrgInvoiceServiceImp.BillType itemType;

    public MappingItemWithOrgInvoiceServiceImp.BillType getItemType() {
        return this.itemType;
    }

    /**
     * Stores both arguments as given, with no null checks, for the getters to return.
     */
    public ExpenseItemSelectListener(final IDataModel dataModel, final MappingItemWithOrgInvoiceServiceImp.BillType itemType) {
        this.model = dataModel;
        this.itemType = itemType;
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
    }
}

/*
 * Backs a mobile child page that imports invoices as trip items for a bill held by its parent
 * view. Mapping reads the parent's bill entity, and both the cost company and the bill company
 * come from the parent model. Duplicates are removed before trip rows are created in this page's
 * model, and an after-create service receives the view. After each view update the trip entry grid
 * is redrawn.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.AfterCreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;

/**
 * 导入一笔发票生成一笔报销单，仅移动端
 */
public class ImportInvoiceForTripReimMobOne4One extends AbstractImportInvoiceForReimMobOne4One{
    
    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // No pre-import check for this page.
        return new DoNothingImpl(invoiceContext);
    }

    @Override
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // Mapping runs against the parent view's bill, so this page needs a parent view.
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext,
                getBillType(),
                this.getView().getParentView().getModel().getDataEntity(true));
    }

    @Override
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        // Duplicate removal and row creation both work on this page's model, not the parent's.
        return new TripRemoveSameItemServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateTripItemEntryServiceImpl(invoiceContext,
                this.getModel(),
                this.isOrgOffset());
    }

    @Override
    public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new AfterCreateTripItemEntryServiceImpl(this.getView(), invoiceContext);
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }
    
    @Override
    protected void loadAfterProcessUpdateView(){
        super.loadAfterProcessUpdateView();
        // Forces the trip entry grid to redraw after the parent's view updates.
        this.getView().updateView("entryentity");
    }
    
    /**
     * 取父页面的费用承担公司
     */
    @Override
    public DynamicObject getCostCompanyDO(){
        // Reads the parent model directly, with no null check on the parent view.
        IDataModel model = this.getView().getParentView().getModel();
        return (DynamicObject)model.getValue("costcompany");
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        // Ignores the passed entity and takes the company from the parent page.
        return billCompany();
    }

    /**
     * 获取报销单公司
     * @return
     */
    protected DynamicObject billCompany() {
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        // With no parent view the method returns null.
        if (pView != null) {
            IDataModel model = pView.getModel();
            // Parent models lacking a company field also give null rather than failing.
            if (model.getDataEntityType().getProperty("company") != null) {
                return (DynamicObject) model.getValue("company");
            }
        }
        return null;
    }

}

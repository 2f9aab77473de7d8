/*
 * Base plugin for reimbursement forms that imports selected invoices without merging them.
 * getCloseCallBackKey chooses the button and callback key from the form entity and, on daily
 * reimbursement bills, from the specialbill value. itemClick reacts only to that key. In dev mode
 * it loads sample invoice JSON and runs it straight through executeProcess; otherwise it opens the
 * invoice selection page. processInvoiceVO builds the import pipeline from fixed services and
 * overridable factory methods, and hands them to addProcessServices in one fixed order.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.NoMergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImportInvoiceForReimWithoutMerge extends AbstractImportInvoicePlugin {




    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimWithoutMerge.class);


    /**
     * The key depends on entity and bill mode: er_dailyreimbursebill with specialbill "B" gives
     * "selectinvoicenomerge1", any other specialbill value gives "selectinvoicenomerge", and every
     * other entity also gives "selectinvoicenomerge".
     */
    @Override
    protected String getCloseCallBackKey() {
        IFormView view = this.getView();
        String entryName = this.getView().getEntityId();
        if(StringUtils.equals("er_dailyreimbursebill",entryName)){
            boolean isShow = StringUtils.equals("B",
                    (String) view.getModel().getValue("specialbill"));
            return isShow ? "selectinvoicenomerge1" : "selectinvoicenomerge";
        }
        return "selectinvoicenomerge";
    }

    @Override
    public void showInvoiceList(List<String> listInvoiceDate) {}

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The match ignores case, so a click counts only when the item key equals the key for the
        // current bill mode.
        if (StringUtils.equalsIgnoreCase(itemKey, getCloseCallBackKey())) {
            // With the dev config on and the PC simulator switch off, invoice JSON comes from
            // QueryBySerialNoAction and is parsed and processed right away, without the selection
            // page. A parse or processing failure is logged and shown as an error notification
            // instead of being thrown.
            if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
                QueryBySerialNoAction action = new QueryBySerialNoAction("test");
                String apiReturnJson = action.execute();
                try {
                    List<InvoiceVO> invoiceVOs =  InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                    executeProcess(invoiceVOs);
                } catch (Exception e) {
                    log.error(e);
                    this.getView().showErrorNotification(e.getMessage());
                }
            } else {
                // The clicked key is passed along with the extended view when the selection page
                // opens.
                showSelectedInvoicePage(getExtView(), itemKey);
            }
        }
    }


    /**
     * 处理发票数据
     *
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        IDataModel model = getModel();
        IInvoiceService beforeImportServiceImpl =  getBeforeImportInvoiceServiceImpl(invoiceContext);
        IInvoiceService removeDuplicateInvoiceService =  getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        IInvoiceService addInvoiceItemService =  getPreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext,
                    getView().getEntityId());
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        // Expense items are mapped with the ExpenseItem bill type against the current data entity,
        // fetched with getDataEntity(true).
        IInvoiceService mappingExpenseOrTripItemInvoiceService = new MappingItemWithOrgInvoiceServiceImp(invoiceContext,
                MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem, model.getDataEntity(true));
        IInvoiceService mergeInvoiceServiceImpl =  new NoMergeInvoiceServiceImpl(invoiceContext,getView().getEntityId(),getModel());

        // This fixed public-reimbursement before-import step sits in the chain as well as the
        // overridable one from getBeforeImportInvoiceServiceImpl. It comes after the no-merge
        // step.
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext,getView());
        CreateInvoiceServiceI createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);
        // The services are passed in this order: before-import, duplicate removal, pre-handling,
        // copy to entry objects, amount offset, item mapping, no-merge, public before-import,
        // invoice entry creation, expense item creation.
        addProcessServices(beforeImportServiceImpl, removeDuplicateInvoiceService,
                addInvoiceItemService,
                copyInvoiceVOToInvoiceEntryBOService, offsetAmountInvoiceService,
                mappingExpenseOrTripItemInvoiceService,
                mergeInvoiceServiceImpl,
                beforeImportInvoiceService,
                createInvoiceEntryServiceImpl,
                createExpenseOrTripItemService);
    }

    /**
     * Each factory hook returns a new instance bound to the given context and, where it takes one,
     * the current model. A subclass can override a hook to replace one pipeline step. Here the
     * org-offset flag comes from isOrgOffset.
     */
    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
          return new CreateExpenseItemEntryServiceImpl(invoiceContext,getModel(),isOrgOffset());
    }

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext,getModel());
    }

    @Override
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext,getModel());
    }

    @Override
    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    @Override
    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpl(invoiceContext,getModel());
    }
}

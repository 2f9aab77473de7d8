/*
 * Desktop version of the import without automatic expense creation. It builds the same service
 * chain as the mobile version, but with no pre-check and with expense-item mapping turned off in
 * the copy step. The close-callback key comes from a thread-local value when one is set and
 * otherwise falls back to the default import key. It also checks whether the invoices chosen for
 * linking to trip or expense rows meet the same-invoice-type setting.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

public abstract class AbstractImportInvoiceNonautoPCPlugin extends AbstractImportInvoiceNonautoPlugin
        implements InvoicePcClientInterface {
    @Override
    protected String getCloseCallBackKey() {
        // A "clickKey" stored in the thread cache during the current request takes precedence, so
        // callbacks from other import buttons are routed by their own key.
        if (ThreadCache.exists("clickKey")) {
            return ThreadCache.get("clickKey").toString();
        } else {
            return "importnotcreateitem";
        }
    }

    @Override
    protected String getClickKey() {
        return "importnotcreateitem";
    }

    /**
     * Unlike the mobile path, no subclass check can cancel the chain; every import registers all
     * six services in the same order.
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService =
                new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, this.getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setMapExpenseItem(false);
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);

        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext,
                this.getView());

        CreateInvoiceServiceI createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        addProcessServices(removeDuplicateInvoiceService, addInvoiceItemService, copyInvoiceVOToInvoiceEntryBOService,
                offsetAmountInvoiceService, beforeImportInvoiceService, createInvoiceEntryServiceImpl);
    }

    /**
     * 校验是否允许关联行程单或费用单：配置要求同一类型时，所关联的发票需为同一类型，否则不允许关联行程单或费用单
     *
     * @param relatedInvoiceEntryIdList 需要关联行程单或费用的发票分录主键
     * @return boolean true:允许，false:不允许
     */
    protected boolean checkIsAllowMapTripOrExpenseEntry(List<Long> relatedInvoiceEntryIdList) {
        // 未要求发票类型一致时直接允许
        boolean isMustSameType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();
        // When the setting is off, any mix of invoice types may be linked.
        if (!isMustSameType) {
            return true;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        // With no invoice rows there is nothing to compare, so linking is allowed.
        if (invoiceEntryDOs.isEmpty()) {
            return true;
        }

        // 【已存在】的发票中，关联行程单或费用单的，关联的发票类型是否相同
        long invoiceTypeCount =
                invoiceEntryDOs.stream().filter(entry -> relatedInvoiceEntryIdList.contains(ErCommonUtils.getPk(entry)))
                        .map(entry -> entry.getString("invoicetype")).distinct().count();

        return invoiceTypeCount <= 1;
    }
}

package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 移除单据上已有的发票，以及本次重复选择的发票（按发票序列号）
 */
public class RemoveDuplicateInvoiceServiceImpl extends RemoveInvoiceService {

    private static final Log log = LogFactory.getLog(RemoveDuplicateInvoiceServiceImpl.class);

    private final IDataModel model;

    public RemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext);
        this.model = model;
    }

    @Override
    public void process() {
        // Serial numbers already on this page and on the bill's invoice rows count as taken. The
        // set also collects each kept number, so a second copy within the same batch is dropped.
        Set<String> existSerialNos = new HashSet<>(invoiceContext.getCurrentPageInvoiceSerialNos());
        if (hasEntry(model, "invoiceentry")) {
            for (DynamicObject invoiceEntry : model.getEntryEntity("invoiceentry")) {
                existSerialNos.add(invoiceEntry.getString("serialno"));
            }
        }
        Iterator<InvoiceVO> iterator = invoiceContext.getInvoiceVOs().iterator();
        while (iterator.hasNext()) {
            InvoiceVO invoiceVO = iterator.next();
            String serialNo = invoiceVO.getSerialNo();
            // Set.add returns false for a number already seen. Invoices without a serial number
            // are removed too, and a null is then recorded among the removed numbers.
            if (serialNo == null || !existSerialNos.add(serialNo)) {
                iterator.remove();
                invoiceContext.getRemovedSerialNos().add(serialNo);
            }
        }
        if (!invoiceContext.getRemovedSerialNos().isEmpty()) {
            log.info("移除重复的发票：" + invoiceContext.getRemovedSerialNos());
        }
    }
}

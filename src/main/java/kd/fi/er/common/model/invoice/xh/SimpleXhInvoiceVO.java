/*
 * Pairs the invoice data of an invoice-cloud selection reply with its attachment items. Both lists
 * start null and are stored and returned exactly as given.
 */
package kd.fi.er.common.model.invoice.xh;

import java.io.Serializable;
import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 平台发票云选票返回：发票数据与附件数据
 */
public class SimpleXhInvoiceVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<InvoiceVO> invoiceData;
    private List<AttachData> attachData;

    public List<InvoiceVO> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<InvoiceVO> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public List<AttachData> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<AttachData> attachData) {
        this.attachData = attachData;
    }
}

/*
 * Holds three separate lists: invoices, invoice attachments and attach data, each set on its own.
 * This class neither links an attachment to its invoice by position nor checks that the list sizes
 * match.
 */
package kd.fi.er.business.invoicecloud.transf.bo;

import java.io.Serializable;
import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;

/**
 * 一键报销选中的发票与附件，在页面之间以 json 传递
 */
public class SelectedInvoiceInfoBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Lists are stored and returned as given, so a caller that changes a returned list changes
     * this object too.
     */
    private List<InvoiceVO> invoiceVOs;
    private List<InvoiceAttachmentVo> attachmentVOs;
    private List<AttachData> attachData;

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }

    public List<InvoiceAttachmentVo> getAttachmentVOs() {
        return attachmentVOs;
    }

    public void setAttachmentVOs(List<InvoiceAttachmentVo> attachmentVOs) {
        this.attachmentVOs = attachmentVOs;
    }

    public List<AttachData> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<AttachData> attachData) {
        this.attachData = attachData;
    }
}

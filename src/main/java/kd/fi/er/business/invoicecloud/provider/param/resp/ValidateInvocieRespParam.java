/*
 * Result of an invoice check: a pass flag, a message, and the checked invoice data.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.io.Serializable;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 查验发票的结果
 */
public class ValidateInvocieRespParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, so a result whose flag was never set reads as not passed.
     */
    private boolean pass;
    private String message;
    /**
     * Null until setInvoiceVO is called.
     */
    private InvoiceVO invoiceVO;

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public InvoiceVO getInvoiceVO() {
        return invoiceVO;
    }

    public void setInvoiceVO(InvoiceVO invoiceVO) {
        this.invoiceVO = invoiceVO;
    }
}

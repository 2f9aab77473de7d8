/*
 * Carries the inputs for the PC edit-invoice page: the invoice serial number, the tax number that
 * picks the signing credentials, and an optional ticket value.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 打开发票云修改发票页面的请求
 */
public class EditInvoiceIframeReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serialNo;
    private String taxRegNum;
    /**
     * When blank, the PC service falls back to the configured ticket value for taxRegNum.
     */
    private String ticketParam;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }
}

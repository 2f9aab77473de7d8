/*
 * Holds the inputs for checking one invoice: the tax number and invoice company, the bill as both
 * a string id and a Long id, its entity name, and the invoice serial number.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 查验发票的请求
 */
public class ValidateInvocieReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Tax number of the company whose invoice is checked, kept as text.
     */
    private String taxRegNum;
    private Long invoiceCompanyId;
    private String billId;
    private String entityName;
    /**
     * Long counterpart of billId; the two are set by separate setters and are not kept in step by
     * this class.
     */
    private Long realBillId;
    /**
     * Serial number of the one invoice to check.
     */
    private String serialNo;

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public Long getInvoiceCompanyId() {
        return invoiceCompanyId;
    }

    public void setInvoiceCompanyId(Long invoiceCompanyId) {
        this.invoiceCompanyId = invoiceCompanyId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getRealBillId() {
        return realBillId;
    }

    public void setRealBillId(Long realBillId) {
        this.realBillId = realBillId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}

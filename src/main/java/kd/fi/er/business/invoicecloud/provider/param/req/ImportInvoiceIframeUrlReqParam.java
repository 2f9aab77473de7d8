/*
 * Carries the inputs for the select-invoice pages on PC and mobile and for the PC
 * delete-attachment page. Each page reads only some of these fields.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 打开发票云选票（或删除附件）页面的请求
 */
public class ImportInvoiceIframeUrlReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A blank or null value is sent as bxd_key "0", while the raw value, even null, keys the
     * message channel address.
     */
    private String billId;
    private String taxRegNum;
    /**
     * Sent as orgId only when not null; otherwise the key is left out entirely.
     */
    private Long invoiceCompanyId;
    private String entityName;
    /**
     * Read only by the PC select page, where blank becomes "0". optMode is treated the same way
     * there, while entityName becomes an empty string instead.
     */
    private String serialNo;
    private String optMode;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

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

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getOptMode() {
        return optMode;
    }

    public void setOptMode(String optMode) {
        this.optMode = optMode;
    }
}

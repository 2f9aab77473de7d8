/*
 * Carries the organization and tax number used to open the mobile invoice-package page.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 从发票夹导入发票的请求
 */
public class ImportInvoiceFromInvoicePackageParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sent as orgId when present; also used to look up the tax number when taxRegNum is blank.
     */
    private Long orgInvoiceId;
    private String taxRegNum;

    public Long getOrgInvoiceId() {
        return orgInvoiceId;
    }

    public void setOrgInvoiceId(Long orgInvoiceId) {
        this.orgInvoiceId = orgInvoiceId;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }
}

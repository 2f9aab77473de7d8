/*
 * Inputs for the PC unbind page. When taxRegNum is blank, the tax number is looked up from orgId,
 * or from the current login organization if orgId is null.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 打开发票云解绑发票页面的请求
 */
public class InvoiceUnbindUrlReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taxRegNum;
    private Long orgId;

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}

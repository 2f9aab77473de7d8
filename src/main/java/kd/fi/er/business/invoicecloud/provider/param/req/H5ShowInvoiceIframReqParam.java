/*
 * Adds an organization id to the view request; the mobile service sends it as orgId only when it
 * is not null.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * 移动端 H5 查看单据发票的请求：查看发票的请求，带发票组织
 */
public class H5ShowInvoiceIframReqParam extends ShowInvoiceUrlReqParam {

    private static final long serialVersionUID = 1L;

    private Long orgId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}

/*
 * Holds one organisation's invoice cloud settings as a serialisable bean. The tax registration
 * number is sent as tin in requests, and the client id and secret are passed to InvoiceCloudClient
 * by APIHelper and InvoiceService for each call.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import java.io.Serializable;

/**
 * 组织的发票云配置（er_invoicecloudcfg）
 */
public class InvoiceCloudCfgBO implements Serializable {

    /**
     * The fixed serial version id lets serialised copies be read back only while the field set
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Organisation the settings belong to; QuickReimUtil.queryInvoice sends it as the query's org
     * id.
     */
    private Long invoiceOrgId;
    /**
     * Enabled flag as stored; neither the getter nor the setter checks it.
     */
    private boolean enable;
    private String taxRegnum;
    private String firmname;
    private String clientId;
    private String clientSecret;
    private boolean nonOffsetImportTaxAmout;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getTaxRegnum() {
        return taxRegnum;
    }

    public void setTaxRegnum(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    public String getFirmname() {
        return firmname;
    }

    public void setFirmname(String firmname) {
        this.firmname = firmname;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public boolean isNonOffsetImportTaxAmout() {
        return nonOffsetImportTaxAmout;
    }

    public void setNonOffsetImportTaxAmout(boolean nonOffsetImportTaxAmout) {
        this.nonOffsetImportTaxAmout = nonOffsetImportTaxAmout;
    }
}

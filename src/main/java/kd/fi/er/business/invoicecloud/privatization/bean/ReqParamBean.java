/*
 * Holds what identifies one notification: the bill, its entity and the triggering operation, plus
 * the organization and its tax number.
 */
package kd.fi.er.business.invoicecloud.privatization.bean;

import java.io.Serializable;

/**
 * 通知影像系统拉取单据发票的请求参数
 */
public class ReqParamBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of an error log row; it is null for a fresh notification and set only when the bean is
     * rebuilt from the log, which makes updateErrorInfo update that row instead of adding one.
     */
    private Long logId;
    private Long billId;
    private String billno;
    private String entityName;
    private String operation;
    private Long orgId;
    /**
     * When built from a bill, this comes from the organization's enabled config and may be null;
     * imageNotify then uses the config's tax number instead.
     */
    private String taxRegNum;

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }
}

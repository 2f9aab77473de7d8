/*
 * Carries the arguments of a query for invoice details by serial number: the company, its tax
 * registration number, the serial numbers, and the bill's identity and entity name. Each field is
 * set through its setter, and none is checked here.
 */
package kd.fi.er.common.model.invoice.xh;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 按发票序列号查询发票详情的参数
 */
public class QueryInvoiceDetailParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票所属组织（费用承担公司） */
    private Long companyId;
    private String taxRegNum;
    /**
     * Starts as an empty, mutable list, so serial numbers can be added through the getter.
     * setSerialNos replaces the list with the one given, null included.
     */
    private List<String> serialNos = new ArrayList<>();
    /** 单据在发票云中的标识 */
    private String billId;
    private String entityName;

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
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
}

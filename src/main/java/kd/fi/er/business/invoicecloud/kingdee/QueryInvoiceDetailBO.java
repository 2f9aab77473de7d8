/*
 * Carries one detail query by invoice serial number: the organization, its tax number, the serial
 * numbers, the bill key and an optional form view. buildQueryInvoiceDetailBO fills it from a cost
 * company and a comma-separated string, while other callers set the fields directly.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 按发票序列号查询发票详情的请求
 */
public class QueryInvoiceDetailBO {

    /** 发票所属组织（费用承担公司） */
    private Long orgId;
    private String taxRegNum;
    /**
     * Starts as an empty mutable list, so this field is null only if setSerialNos is given null.
     */
    private List<String> serialNos = new ArrayList<>();
    /** 单据在发票云中的标识 */
    private String bxdKey;
    private IFormView view;

    /**
     * 按费用承担公司与逗号分隔的发票序列号构造请求
     */
    public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(DynamicObject costCompany, String serialNosStr) {
        QueryInvoiceDetailBO bo = new QueryInvoiceDetailBO();
        // Org id and tax number are set only when the company's primary key is a Long; otherwise
        // both stay null.
        if (costCompany != null && costCompany.getPkValue() instanceof Long) {
            bo.setOrgId((Long) costCompany.getPkValue());
            bo.setTaxRegNum(KingdeeInvoiceCloudConfig.getTaxRegNum(bo.getOrgId()));
        }
        if (StringUtils.isNotBlank(serialNosStr)) {
            // Splits on commas, trims, then drops blanks and repeats while keeping first-seen
            // order, e.g. "a, b,,a" gives [a, b].
            bo.setSerialNos(Arrays.stream(serialNosStr.split(",")).map(String::trim)
                    .filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList()));
        }
        return bo;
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

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getBxdKey() {
        return bxdKey;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}

package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.io.Serializable;
import java.util.List;

/**
 * 移动端小程序查看发票的请求
 */
public class WeChatMiniProgramShowInvoiceIframeReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billId;
    private String billNumber;
    private List<String> serialNos;
    private String taxRegNum;
    private Long orgId;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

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

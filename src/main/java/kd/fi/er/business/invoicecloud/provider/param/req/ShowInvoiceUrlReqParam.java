/*
 * Carries the bill id, bill number, invoice serial numbers and tax number for the view-invoice
 * pages; the mobile view requests extend it with an organization id.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;
import java.util.List;

/**
 * 打开发票云查看发票页面的请求
 */
public class ShowInvoiceUrlReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billId;
    private String billNumber;
    /**
     * Joined with commas before sending, e.g. ["A1","B2"] becomes "A1,B2"; a null or empty list
     * sends an empty string.
     */
    private List<String> serialNos;
    private String taxRegNum;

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
}

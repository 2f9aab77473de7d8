/*
 * Holds the voucher data a bill pushes to the invoice cloud: the bill entity, the expense bill ids
 * and invoice serial numbers, the invoice organization, and the voucher's dates, id and number in
 * a nested object.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 推送单据凭证信息到发票云的请求
 */
public class SaveVoucherRequestParam implements Serializable {

    /**
     * Fixed at 1, so serialized data written with this UID still reads back while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String entityName;
    /**
     * Bill ids as strings. Like serialNoArray, this list is stored by reference by its setter, so
     * later changes the caller makes to it show up here.
     */
    private List<String> expenseIdArray;
    private List<String> serialNoArray;
    private Long invoiceOrgId;
    /**
     * Nested voucher details; null until setVoucherInfo is called.
     */
    private VoucherInfo voucherInfo;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<String> getExpenseIdArray() {
        return expenseIdArray;
    }

    public void setExpenseIdArray(List<String> expenseIdArray) {
        this.expenseIdArray = expenseIdArray;
    }

    public List<String> getSerialNoArray() {
        return serialNoArray;
    }

    public void setSerialNoArray(List<String> serialNoArray) {
        this.serialNoArray = serialNoArray;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public VoucherInfo getVoucherInfo() {
        return voucherInfo;
    }

    public void setVoucherInfo(VoucherInfo voucherInfo) {
        this.voucherInfo = voucherInfo;
    }

    /**
     * 凭证信息
     */
    public static class VoucherInfo implements Serializable {

        /**
         * Nested class with its own UID, so it serializes on its own terms as part of the outer
         * request.
         */
        private static final long serialVersionUID = 1L;

        /**
         * accountDate and businessDate are java.util.Date values, which are mutable; the getters
         * return the stored object itself, not a copy.
         */
        private Date accountDate;
        private Date businessDate;
        /**
         * Voucher id and number are both kept as strings, so ids with leading zeros or letters
         * pass through unchanged.
         */
        private String vouchId;
        private String vouchNo;

        public Date getAccountDate() {
            return accountDate;
        }

        public void setAccountDate(Date accountDate) {
            this.accountDate = accountDate;
        }

        public Date getBusinessDate() {
            return businessDate;
        }

        public void setBusinessDate(Date businessDate) {
            this.businessDate = businessDate;
        }

        public String getVouchId() {
            return vouchId;
        }

        public void setVouchId(String vouchId) {
            this.vouchId = vouchId;
        }

        public String getVouchNo() {
            return vouchNo;
        }

        public void setVouchNo(String vouchNo) {
            this.vouchNo = vouchNo;
        }
    }
}

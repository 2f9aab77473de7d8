/*
 * A plain serializable carrier of one usage row, with a getter and a setter for each field and no
 * checks on any value. ReimburseAmountControlService.getUserReimbursedAmountBetween reads these
 * rows and adds up their amounts.
 */
package kd.fi.er.business.daily.service.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * One bill row that used a reimbursement quota: the bill, its expense item, happen date and
 * amount in the quota's currency.
 */
public class ReimburseAmountDetailBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityName;
    private Long billId;
    private String billNo;
    private String billStatus;
    private Long expenseItemId;
    /**
     * A java.util.Date, unlike the LocalDate bounds that the range query takes.
     */
    private Date happenDate;
    /**
     * Added as is when usage is summed for a date range, with no currency conversion or rounding.
     * A null here makes that sum throw.
     */
    private BigDecimal amount;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public Date getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(Date happenDate) {
        this.happenDate = happenDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}

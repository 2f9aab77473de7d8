// Stand-in for the host platform.
package kd.bos.entity.datamodel;

import java.io.Serializable;

/** A row of a list: the bill's key (and entry key), number, status and where it stands. */
public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String entryEntityKey;
    private String billNo;
    private String billStatus;
    private String number;
    private String name;
    private String formID;
    private int rowKey;
    private int pageIndex;
    private long mainOrgId;
    private boolean pkLongType;
    private Long billTypeID;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, boolean pkLongType) {
        this.primaryKeyValue = primaryKeyValue;
        this.pkLongType = pkLongType;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormID() {
        return formID;
    }

    public void setFormID(String formID) {
        this.formID = formID;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public boolean isPkLongType() {
        return pkLongType;
    }

    public void setPkLongType(boolean pkLongType) {
        this.pkLongType = pkLongType;
    }

    public Long getBillTypeID() {
        return billTypeID;
    }

    public void setBillTypeID(Long billTypeID) {
        this.billTypeID = billTypeID;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("{pk=").append(primaryKeyValue);
        if (entryPrimaryKeyValue != null) {
            s.append(", entryPk=").append(entryPrimaryKeyValue);
        }
        if (billNo != null) {
            s.append(", billno=").append(billNo);
        }
        if (billStatus != null) {
            s.append(", status=").append(billStatus);
        }
        if (number != null) {
            s.append(", number=").append(number);
        }
        return s.append('}').toString();
    }
}

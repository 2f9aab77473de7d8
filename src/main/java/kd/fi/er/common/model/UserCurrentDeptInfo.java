package kd.fi.er.common.model;

import java.io.Serializable;

/**
 * The user a bill is being made for, with the department and company, and the company of the bill
 * the user came from; handed back by a bill that has to be reopened in another layout.
 */
public class UserCurrentDeptInfo implements Serializable {

    /**
     * The explicit serialVersionUID keeps instances serialized before a compatible field change
     * readable afterwards.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All four ids are boxed, so each is null until set; the no-argument constructor leaves them
     * all null.
     */
    private Long userId;
    private Long deptId;
    private Long companyId;
    private Long oldCompanyId;

    public UserCurrentDeptInfo() {
    }

    /**
     * Values are stored as given, with no null check and no check that companyId differs from
     * oldCompanyId.
     */
    public UserCurrentDeptInfo(Long userId, Long deptId, Long companyId, Long oldCompanyId) {
        this.userId = userId;
        this.deptId = deptId;
        this.companyId = companyId;
        this.oldCompanyId = oldCompanyId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getOldCompanyId() {
        return oldCompanyId;
    }

    public void setOldCompanyId(Long oldCompanyId) {
        this.oldCompanyId = oldCompanyId;
    }
}

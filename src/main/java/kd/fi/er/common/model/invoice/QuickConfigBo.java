/*
 * Holds one entry's settings as a mutable bean with nine fields and plain accessors; ids and links
 * are Long values, not loaded records, and nothing is checked or defaulted.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;
import java.util.Date;

/**
 * 快速报销的业务配置（菜单）
 */
public class QuickConfigBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String menuImg;
    private Long createOrg;
    /**
     * Mutable Date returned as the same object, so changing the result of getCreateTime changes
     * this entry.
     */
    private Date createTime;
    private Long invoicePlugin;
    private Long group;
    private Long bizItem;
    /**
     * Boxed, so an entry without a position has null rather than 0; unboxing null to int throws
     * NullPointerException, so code reading it as a number must handle that case.
     */
    private Integer seq;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMenuImg() {
        return menuImg;
    }

    public void setMenuImg(String menuImg) {
        this.menuImg = menuImg;
    }

    public Long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(Long createOrg) {
        this.createOrg = createOrg;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getInvoicePlugin() {
        return invoicePlugin;
    }

    public void setInvoicePlugin(Long invoicePlugin) {
        this.invoicePlugin = invoicePlugin;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public Long getBizItem() {
        return bizItem;
    }

    public void setBizItem(Long bizItem) {
        this.bizItem = bizItem;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}

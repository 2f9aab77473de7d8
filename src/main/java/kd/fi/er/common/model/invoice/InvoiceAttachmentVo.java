/*
 * Holds one attachment entry as delivered, with text fields and a boxed file size, and maps it
 * onto the bill-side AttachVo through toAttachVO. The mapping is a field-by-field copy in which
 * serialNo feeds two target fields, while fileSize and attachmentNo are left behind.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;

/**
 * 发票云返回的附件信息（certificateList 的一项）
 */
public class InvoiceAttachmentVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Source of both attachNo and serialNo in the converted AttachVo.
     */
    private String serialNo;
    /**
     * Not carried over by toAttachVO, so a value stored here does not reach the AttachVo.
     */
    private String attachmentNo;
    private String attachmentName;
    private String originalFileName;
    private String remark;
    private String createTime;
    private String attachmentType;
    private String fileUrl;
    /**
     * Boxed, so null when the source omits it; AttachVo has no size field and this value is not
     * copied.
     */
    private Long fileSize;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getAttachmentNo() {
        return attachmentNo;
    }

    public void setAttachmentNo(String attachmentNo) {
        this.attachmentNo = attachmentNo;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * 转为单据附件分录使用的附件对象，附件编号取附件序列号
     */
    public AttachVo toAttachVO() {
        // Builds a new AttachVo on every call and copies references, so nulls pass through as
        // nulls and later changes to this object do not reach an AttachVo already returned.
        AttachVo attachVo = new AttachVo();
        attachVo.setAttachNo(this.serialNo);
        attachVo.setAttachName(this.attachmentName);
        attachVo.setOriginalName(this.originalFileName);
        attachVo.setRemark(this.remark);
        attachVo.setGatherTime(this.createTime);
        attachVo.setAttachType(this.attachmentType);
        attachVo.setAttachUrl(this.fileUrl);
        attachVo.setSerialNo(this.serialNo);
        return attachVo;
    }
}

/*
 * Holds one invoice attachment as eight text fields; InvoiceAttachmentVo.toAttachVO fills it by
 * copying values across from an attachment entry, with no conversion or checking.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;

/**
 * 发票附件，写入单据的附件分录与附件面板
 */
public class AttachVo implements Serializable {

    /**
     * Fixed version id for Java serialization; keep it unchanged unless serialized instances are
     * meant to stop reading back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * When built by toAttachVO this gets the source serialNo, so it equals serialNo below; the
     * source attachmentNo is not used.
     */
    private String attachNo;
    private String attachName;
    private String originalName;
    private String remark;
    /**
     * Copied from createTime as the same string, so its format is whatever the source sent.
     */
    private String gatherTime;
    private String attachType;
    private String attachUrl;
    private String serialNo;

    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getGatherTime() {
        return gatherTime;
    }

    public void setGatherTime(String gatherTime) {
        this.gatherTime = gatherTime;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}

package kd.fi.er.common.model.invoice.xh;

import java.io.Serializable;

import kd.fi.er.common.model.invoice.AttachVo;

/**
 * 星瀚发票云返回的附件数据（attachData 的一项）
 */
public class AttachData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String attachNo;
    private String attachName;
    private String originalName;
    private String remark;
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

    public AttachVo toAttachVO() {
        AttachVo attachVo = new AttachVo();
        attachVo.setAttachNo(this.attachNo);
        attachVo.setAttachName(this.attachName);
        attachVo.setOriginalName(this.originalName);
        attachVo.setRemark(this.remark);
        attachVo.setGatherTime(this.gatherTime);
        attachVo.setAttachType(this.attachType);
        attachVo.setAttachUrl(this.attachUrl);
        attachVo.setSerialNo(this.serialNo);
        return attachVo;
    }
}

/*
 * Attachment item of an invoice-cloud reply. toAttachVO returns this same object as its parent
 * type, without copying it.
 */
package kd.fi.er.common.model.invoice.xh;

import kd.fi.er.common.model.invoice.AttachVo;

/**
 * 发票云返回的附件数据（attachData 的一项）
 */
public class AttachData extends AttachVo {

    private static final long serialVersionUID = 1L;

    public AttachVo toAttachVO() {
        return this;
    }
}

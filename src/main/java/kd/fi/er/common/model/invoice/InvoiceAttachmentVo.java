package kd.fi.er.common.model.invoice;

public class InvoiceAttachmentVo {
}

package kd.fi.er.common.model.attachment;

public class AttachmentData {
}

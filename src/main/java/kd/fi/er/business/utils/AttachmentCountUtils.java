package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.operate.FormOperate;

/**
 * Attachments of a bill. The images of invoices are uploaded to the bill's attachment panel
 * ("attachmentpanel") under a uid made of a fixed prefix and the invoice attachment number, so
 * that they can be told from the user's own attachments.
 */
public class AttachmentCountUtils {

    public static final String ATTACHMENT_PANEL = "attachmentpanel";
    private static final String INVOICE_ATTACH_UID_PREFIX = "invoiceattach-";

    private AttachmentCountUtils() {
    }

    public static String getAttachmentUidPrefix() {
        return INVOICE_ATTACH_UID_PREFIX;
    }

    /** Whether the attachment with the uid is the image of an invoice. */
    public static boolean isInvoiceAttach(String uid) {
        // A null uid is never an invoice image.
        return uid != null && uid.startsWith(INVOICE_ATTACH_UID_PREFIX);
    }

    /** The invoice attachment number in the uid. */
    public static String getRealAttachNo(String uid) {
        // Uids without the prefix come back unchanged.
        if (!isInvoiceAttach(uid)) {
            return uid;
        }
        return uid.substring(INVOICE_ATTACH_UID_PREFIX.length());
    }

    /** The attachment numbers of the invoice images on the panel. */
    public static Set<String> getInvoiceAttachmentSerialNoSet(AttachmentPanel panel) {
        // A set, so an attachment number uploaded twice is counted once.
        Set<String> attachNos = new HashSet<>();
        if (panel == null) {
            return attachNos;
        }
        List<Map<String, Object>> attachments = panel.getAttachmentData();
        if (attachments == null) {
            return attachNos;
        }
        for (Map<String, Object> attachment : attachments) {
            Object uid = attachment.get("uid");
            // Entries whose uid is missing or not a string are skipped.
            if (uid instanceof String && isInvoiceAttach((String) uid)) {
                attachNos.add(getRealAttachNo((String) uid));
            }
        }
        return attachNos;
    }

    /** How many invoice images the bill's attachment panel holds. */
    public static long getInvoiceAttachmentCount(IFormView view) {
        Control control = view.getControl(ATTACHMENT_PANEL);
        // A view without the panel counts as zero invoice images.
        if (!(control instanceof AttachmentPanel)) {
            return 0L;
        }
        return getInvoiceAttachmentSerialNoSet((AttachmentPanel) control).size();
    }

    /** On save and submit, the bill records how many attachments it has. */
    public static void setAttachmentCount(FormOperate operate, IDataModel model, IFormView view) {
        // Bills without the attachmentcount field are left alone.
        if (operate == null || model.getProperty("attachmentcount") == null) {
            return;
        }
        String operateKey = operate.getOperateKey();
        if (!StringUtils.equals(operateKey, "save") && !StringUtils.equals(operateKey, "submit")) {
            return;
        }
        Control control = view.getControl(ATTACHMENT_PANEL);
        // This counts every attachment on the panel, the invoice images and the user's own. With
        // no panel the count is 0.
        int count = 0;
        if (control instanceof AttachmentPanel) {
            List<Map<String, Object>> attachments = ((AttachmentPanel) control).getAttachmentData();
            count = attachments == null ? 0 : attachments.size();
        }
        model.setValue("attachmentcount", count);
    }
}

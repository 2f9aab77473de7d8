package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;

/**
 * Attachments that come with invoices from the invoice cloud.
 */
public class AttachmentUtils {

    /** The kinds of attachment the invoice cloud sends, with the file extension of each. */
    public enum AttType {
        PDF("1", "pdf"),
        OFD("2", "ofd"),
        JPG("3", "jpg"),
        PNG("4", "png"),
        XML("5", "xml"),
        ZIP("6", "zip"),
        JPEG("7", "jpeg");

        private final String type;
        private final String ext;

        AttType(String type, String ext) {
            this.type = type;
            this.ext = ext;
        }

        public String getType() {
            return type;
        }

        public String getExt() {
            return ext;
        }

        /** Whether the extension is one of the known kinds. */
        public static boolean isValid(String ext) {
            if (StringUtils.isBlank(ext)) {
                return false;
            }
            // Lower-cased with Locale.ROOT so "PDF" matches in any default locale.
            String lower = ext.toLowerCase(Locale.ROOT);
            for (AttType attType : values()) {
                if (attType.ext.equals(lower)) {
                    return true;
                }
            }
            return false;
        }

        /** The extension of the attachment type the invoice cloud gives (a code or a name); pdf when unknown. */
        public static String getExtByType(Object type) {
            if (type != null) {
                String value = type.toString().trim();
                for (AttType attType : values()) {
                    // Matches the numeric code ("3"), the extension ("jpg") or the constant name,
                    // trimmed and ignoring case.
                    if (attType.type.equals(value) || attType.ext.equalsIgnoreCase(value) || attType.name().equalsIgnoreCase(value)) {
                        return attType.ext;
                    }
                }
            }
            // A null or unrecognised type is treated as pdf.
            return PDF.ext;
        }
    }

    private AttachmentUtils() {
    }

    /**
     * The entry of an attachment panel for an invoice attachment: its uid (prefix and attachment
     * number), name, address and type. Empty when the attachment has no address.
     */
    public static Map<String, Object> buildInvoiceAttachmentMap(InvoiceAttachmentVo attachment) {
        Map<String, Object> map = new HashMap<>();
        if (attachment == null) {
            return map;
        }
        // Fields are read by the JSON property names of the attachment object.
        JSONObject json = (JSONObject) JSON.toJSON(attachment);
        String url = json.getString("attachUrl");
        if (StringUtils.isBlank(url)) {
            return map;
        }
        String attachNo = json.getString("attachNo");
        String name = json.getString("attachName");
        String type = null;
        // The type is whatever follows the last dot of the address, e.g. "png" for ".../a.png".
        // Anything that is not a known extension falls back to attachType.
        int dot = url.lastIndexOf('.');
        if (dot >= 0) {
            type = url.substring(dot + 1);
        }
        if (!AttType.isValid(type)) {
            type = AttType.getExtByType(json.get("attachType"));
        }
        if (StringUtils.isBlank(name)) {
            // A blank name becomes the attachment number. If both are missing the name stays null
            // and gets no extension.
            name = attachNo;
        }
        // The extension is added unless already there: "inv01" becomes "inv01.pdf". The check is
        // case-sensitive.
        if (name != null && !name.endsWith("." + type)) {
            name = name + "." + type;
        }
        // The prefix is what isInvoiceAttach later uses to tell this entry from the user's own
        // attachments.
        map.put("uid", AttachmentCountUtils.getAttachmentUidPrefix() + attachNo);
        map.put("name", name);
        map.put("url", url);
        map.put("type", type);
        map.put("status", "success");
        map.put("serialNo", json.getString("serialNo"));
        return map;
    }
}

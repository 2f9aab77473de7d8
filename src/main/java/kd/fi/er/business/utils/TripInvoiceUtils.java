package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;

/**
 * Invoice recognition of the travel checking bills: the image of an order's invoice
 * ("downloadlink") is sent to the invoice cloud, which answers a serial number ("serialno"). The
 * row records whether that worked ("invoiceidentityflag") and why not ("identityerrormsg").
 */
public class TripInvoiceUtils {

    private static final Log logger = LogFactory.getLog(TripInvoiceUtils.class);
    /**
     * Messages stored in "identityerrormsg" are cut to this many characters, so a 2500-character
     * exception message keeps only its first 2000.
     */
    private static final int ERROR_MSG_LENGTH = 2000;
    private static final String ALL_ORDER = "er_allorderbill";

    private TripInvoiceUtils() {
    }

    /** The text cut to at most the length. */
    public static String getSubStr(String str, int length) {
        // A null text comes back as null, so a caller storing the result writes a null field
        // instead of failing.
        if (str == null || str.length() <= length) {
            return str;
        }
        return str.substring(0, length);
    }

    /** The file extension of the address (without query), "pdf" when it has none. */
    public static String getSuffix(String url) {
        if (StringUtils.isBlank(url)) {
            return "pdf";
        }
        String path = url;
        // The query is dropped first so that a dot inside a parameter, as in "a/b?x=1.2", is not
        // taken for the extension.
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < slash || dot == path.length() - 1) {
            return "pdf";
        }
        return path.substring(dot + 1).toLowerCase();
    }

    /** Recognises the invoice of the row and records the result on it. */
    public static boolean checkingInvoiceIdentify(DynamicObject checkingBill, InvoiceService invoiceService) {
        return checkingInvoiceIdentify(checkingBill, invoiceService, true, null);
    }

    /**
     * Recognises the invoice of the row under a user key of its own; the serial number goes to
     * the set. The result is recorded on the row when asked to.
     */
    public static boolean checkingInvoiceIdentify(DynamicObject checkingBill, InvoiceService invoiceService, boolean setProp,
        Set<String> serialNos) {
        // Zero stands for the cost company when the row has no "settlemain" or its key resolves to
        // null.
        long costCompany = 0L;
        if (checkingBill.containsProperty("settlemain") && checkingBill.get("settlemain") != null) {
            Long pk = ErCommonUtils.getPk(checkingBill.get("settlemain"));
            costCompany = pk == null ? 0L : pk.longValue();
        }
        // Rows without "formid" use their entity name. The user key joins it with the row's key,
        // so each row gets a user key of its own.
        String formId = checkingBill.containsProperty("formid") ? checkingBill.getString("formid")
            : checkingBill.getDataEntityType().getName();
        String userKey;
        try {
            userKey = APIHelper.getCommonUserKey(costCompany, formId + checkingBill.getPkValue(), checkingBill.getString("ordernum"));
        } catch (Exception e) {
            logger.error("invoice cloud user key failed", e);
            if (setProp) {
                fail(checkingBill, e.getMessage());
            }
            return false;
        }
        return identify(checkingBill, userKey, serialNos, setProp);
    }

    /** Recognises the invoice of the row under the user key; the serial number goes to the set. */
    public static boolean checkInvoiceIdentifyByAws(DynamicObject checkingBill, String userKey, Set<String> serialNos) {
        return identify(checkingBill, userKey, serialNos, true);
    }

    /**
     * Returns true only when a non-blank serial number came back. Every failure returns false and,
     * with setProp, sets the flag false with a reason.
     */
    private static boolean identify(DynamicObject checkingBill, String userKey, Set<String> serialNos, boolean setProp) {
        String link = checkingBill.containsProperty("downloadlink") ? checkingBill.getString("downloadlink") : null;
        if (StringUtils.isBlank(link)) {
            if (setProp) {
                fail(checkingBill, "no invoice image");
            }
            return false;
        }
        try {
            String serialNo = APIHelper.uploadImage(link, userKey);
            if (StringUtils.isBlank(serialNo)) {
                if (setProp) {
                    fail(checkingBill, "no serial number");
                }
                return false;
            }
            // The set gathers serial numbers across rows; null means the caller does not collect
            // them.
            if (serialNos != null) {
                serialNos.add(serialNo);
            }
            // The serial number is written even when setProp is false, unlike the flag and the
            // message.
            if (checkingBill.containsProperty("serialno")) {
                checkingBill.set("serialno", serialNo);
            }
            if (setProp) {
                checkingBill.set("invoiceidentityflag", Boolean.TRUE);
                // Clears a message left by an earlier failed attempt.
                if (checkingBill.containsProperty("identityerrormsg")) {
                    checkingBill.set("identityerrormsg", null);
                }
            }
            return true;
        } catch (Exception e) {
            logger.error("invoice recognition failed: " + checkingBill.getString("ordernum"), e);
            if (setProp) {
                fail(checkingBill, e.getMessage());
            }
            return false;
        }
    }

    /**
     * The flag is set without a containsProperty check, so the row must carry
     * "invoiceidentityflag". The message is written only where its field exists.
     */
    private static void fail(DynamicObject checkingBill, String message) {
        checkingBill.set("invoiceidentityflag", Boolean.FALSE);
        if (checkingBill.containsProperty("identityerrormsg")) {
            checkingBill.set("identityerrormsg", getSubStr(message, ERROR_MSG_LENGTH));
        }
    }

    /**
     * The orders ("er_allorderbill") of the checking rows take the rows' recognition results;
     * null when no row names an order.
     */
    public static DynamicObject[] setOrderBill(Set<DynamicObject> checkingBills) {
        // Keyed by order id. When two rows name the same order, the row met later wins.
        Map<Long, DynamicObject> rowsByOrder = new HashMap<>();
        for (DynamicObject row : checkingBills) {
            if (row.containsProperty("allorderbase") && row.get("allorderbase") != null) {
                rowsByOrder.put(ErCommonUtils.getPk(row.get("allorderbase")), row);
            }
        }
        if (rowsByOrder.isEmpty()) {
            return null;
        }
        // Only id, flag and serial number are loaded, so the returned orders carry just these
        // fields.
        DynamicObject[] orders = BusinessDataServiceHelper.load(ALL_ORDER, "id,invoiceidentityflag,serialno",
            new QFilter[] {new QFilter("id", "in", rowsByOrder.keySet())});
        List<DynamicObject> updated = new ArrayList<>();
        for (DynamicObject order : orders) {
            DynamicObject row = rowsByOrder.get(ErCommonUtils.getPk(order));
            // Skips an order whose key maps to no row.
            if (row == null) {
                continue;
            }
            order.set("invoiceidentityflag", row.get("invoiceidentityflag"));
            if (row.containsProperty("serialno")) {
                order.set("serialno", row.get("serialno"));
            }
            updated.add(order);
        }
        // Returns null rather than an empty array when nothing matched, so callers must check for
        // null.
        return updated.isEmpty() ? null : updated.toArray(new DynamicObject[0]);
    }
}

package kd.fi.er.business.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;

/**
 * Invoice images sent to the invoice cloud, which answers the serial numbers of the invoices it
 * read from them.
 */
public class ImageUtils {

    private static final Log logger = LogFactory.getLog(ImageUtils.class);

    private ImageUtils() {
    }

    /** The serial numbers of the images, uploaded under the user key of the bill. */
    public static Set<String> fetchInvoiceData(Set<String> urls, Long costCompanyId, String bxdKey, String billNo) {
        // Insertion-ordered, so two images read as the same invoice give one serial number.
        Set<String> serialNos = new LinkedHashSet<>();
        if (urls == null || urls.isEmpty()) {
            return serialNos;
        }
        String userKey;
        try {
            // A missing company is sent as 0.
            userKey = APIHelper.getCommonUserKey(costCompanyId == null ? 0L : costCompanyId.longValue(), bxdKey, billNo);
        } catch (Exception e) {
            logger.error("invoice cloud user key failed", e);
            return serialNos;
        }
        for (String url : urls) {
            try {
                String serialNo = APIHelper.uploadImage(url, userKey);
                if (StringUtils.isNotBlank(serialNo)) {
                    serialNos.add(serialNo);
                }
            } catch (Exception e) {
                logger.error("invoice image upload failed: " + url, e);
            }
        }
        return serialNos;
    }

    /** The serial numbers of the images, uploaded under a user key of the cost company. */
    public static Set<String> fetchXhInvoiceData(Set<String> urls, Long costCompanyId) {
        // String concatenation and String.valueOf turn a null company into "er_image_null" and
        // "null", while 0 goes as the company id.
        return fetchInvoiceData(urls, costCompanyId, "er_image_" + costCompanyId, String.valueOf(costCompanyId));
    }
}

package kd.fi.er.business.servicehelper;

import kd.bos.context.RequestContext;

/**
 * Links to the application's pages for messages and shared cards.
 */
public class ApproveRecoderServiceHelper {

    /**
     * The address of a form (and record) of the mobile application.
     */
    public static String getWebpageUrl(String formId, String pkId) {
        String context = RequestContext.get().getClientFullContextPath();
        if (context == null) {
            context = "";
        }
        // The slash is added only when missing, so it is never doubled; an empty context leaves
        // the address relative.
        if (!context.isEmpty() && !context.endsWith("/")) {
            context = context + "/";
        }
        return context + "mobile.html?form=" + formId + "&pkId=" + pkId;
    }
}

package kd.fi.er.business.factory;

import kd.fi.er.business.handler.MultiAccountEntryHandler;

/**
 * The builder of receive rows for the bills that reimburse several people.
 */
public class MultiAccFactory {

    /** the builder for a bill form; null for bills that reimburse only their applier */
    public static MultiAccountEntryHandler getMultiAccHandler(String formId) {
        // A null form id gets no builder.
        if (formId == null) {
            return null;
        }
        // The form ids are matched by prefix, so forms whose ids extend these names get the same
        // builder.
        if (formId.startsWith("er_tripreim")) {
            return new MultiAccountEntryHandler(true);
        }
        if (formId.startsWith("er_dailyreimbursebill") || formId.startsWith("er_publicreimbursebill")) {
            return new MultiAccountEntryHandler(false);
        }
        return null;
    }
}

package kd.fi.er.business.servicehelper;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Pilot organisations: a bill function (its entity) that is being rolled out (er_trialorg:
 * function, enable, entry orgentry.org) is open only to the companies of its pilot list.
 */
public class TrialOrgServiceHelper {

    private static final String ENTITY_TRIAL = "er_trialorg";
    private static final String TIP = "当前组织暂未开放该功能。";

    /** the bill function of a page: the bill of a list, else the page's entity */
    public static String getFunction(IFormView view) {
        // On a list the function is the list's bill, not the list's own entity.
        if (view instanceof IListView) {
            return ((IListView) view).getBillFormId();
        }
        return view.getEntityId();
    }

    /** the bill function that a button creates */
    public static String getClickFunction(String key) {
        if (key == null) {
            return null;
        }
        // The order of the tests matters. A key holding "loan" maps to the loan bill even if it
        // also holds "reimburse".
        if (key.contains("loan")) {
            return "er_dailyloanbill";
        }
        // bar_toreimburse must be tested before the "reimburse" test below, which would otherwise
        // send it to the daily reimbursement bill.
        if ("bar_push".equals(key) || "bar_toreimburse".equals(key)) {
            return "er_tripreimbursebill";
        }
        // "bar_reim" does not contain "reimburse", so it needs its own test.
        if (key.contains("reimburse") || "bar_reim".equals(key)) {
            return "er_dailyreimbursebill";
        }
        if (key.contains("dailyvehicle")) {
            return "er_dailyvehiclebill";
        }
        return null;
    }

    /**
     * The companies a function is open to; null when the function is not being piloted.
     */
    private static Set<Long> pilotCompanies(String function) {
        if (function == null) {
            return null;
        }
        // Selecting the entry field gives one row per pilot org. A pilot listing three orgs comes
        // back as three rows.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_TRIAL, "id,orgentry.org org",
            new QFilter[]{new QFilter("function", "=", function), new QFilter("enable", "=", Boolean.TRUE)});
        // With no enabled pilot record, the function is open to everyone.
        if (rows.isEmpty()) {
            return null;
        }
        Set<Long> companies = new HashSet<>();
        for (DynamicObject row : rows) {
            long orgId = row.getLong("org");
            // Rows without an org are skipped. An enabled pilot with no orgs gives an empty set,
            // which closes the function to every company.
            if (orgId != 0L) {
                companies.add(orgId);
            }
        }
        return companies;
    }

    /** whether the user's company may use the function */
    public static boolean isHaveFunction(Long userId, String function) {
        Set<Long> companies = pilotCompanies(function);
        if (companies == null) {
            return true;
        }
        Long companyId = CommonServiceHelper.getCompanyIdByUserId(userId);
        // Under a pilot, a user with no company is refused.
        return companyId != null && companies.contains(companyId);
    }

    /**
     * Stops what the user is doing (the event, when there is one) and tells him the function is
     * not open to him.
     */
    public static void setViewAndClickCancel(EventObject evt, IFormView view) {
        // Other kinds of event, and a null event, are not cancelled; only the tip is shown.
        if (evt instanceof BeforeClickEvent) {
            ((BeforeClickEvent) evt).setCancel(true);
        } else if (evt instanceof BeforeItemClickEvent) {
            ((BeforeItemClickEvent) evt).setCancel(true);
        } else if (evt instanceof BeforeDoOperationEventArgs) {
            ((BeforeDoOperationEventArgs) evt).setCancel(true);
        }
        view.showTipNotification(TIP);
    }

    /**
     * Whether the company may not use the function; then the event is stopped.
     */
    public static Boolean trialControl(String function, EventObject evt, Long companyId, IFormView view) {
        Set<Long> companies = pilotCompanies(function);
        // Under a pilot, a null company is refused.
        if (companies == null || (companyId != null && companies.contains(companyId))) {
            return Boolean.FALSE;
        }
        setViewAndClickCancel(evt, view);
        return Boolean.TRUE;
    }

    /**
     * On a list: the function is stopped when any selected bill's company may not use it.
     */
    public static void listClickOp(EventObject evt, List<Long> selectedIds, String function, IFormView view) {
        if (selectedIds == null || selectedIds.isEmpty() || !(view instanceof IListView)) {
            return;
        }
        String billEntity = ((IListView) view).getBillFormId();
        // Selected ids with no bill found are not checked.
        DynamicObjectCollection bills = QueryServiceHelper.query(billEntity, "id,company",
            new QFilter[]{new QFilter("id", "in", selectedIds)});
        for (DynamicObject bill : bills) {
            // The loop stops at the first refused bill, so the tip shows once. The pilot records
            // are queried again for every bill checked.
            if (trialControl(function, evt, bill.getLong("company"), view)) {
                return;
            }
        }
    }
}

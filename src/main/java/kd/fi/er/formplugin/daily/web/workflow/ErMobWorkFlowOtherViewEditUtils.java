package kd.fi.er.formplugin.daily.web.workflow;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * On mobile, an approver may edit some fields of a bill in his approval task. The task's rules
 * come with the bill page as custom parameters starting with "wf_"; the second-level pages the
 * bill opens (expense rows, trips, consumption records) get them passed on and apply them too.
 *
 * wf_editfields: the field keys the approver may edit (comma separated);
 * wf_hidefields: the field keys hidden from the approver (comma separated).
 */
public class ErMobWorkFlowOtherViewEditUtils {

    /**
     * Only custom parameters with this prefix are passed on to second-level pages; any other key
     * stays with the page that received it.
     */
    public static final String WF_PREFIX = "wf_";
    public static final String WF_EDIT_FIELDS = "wf_editfields";
    public static final String WF_HIDE_FIELDS = "wf_hidefields";

    /** Page kinds of setWorkFlowEditView. */
    public static final int PAGE_EXPENSE_ENTRY = 1;
    public static final int PAGE_TRIP_ENTRY = 2;
    public static final int PAGE_TRIP_EXPENSE = 3;
    public static final int PAGE_CONSUMPTION = 4;
    public static final int PAGE_EXPENSE_RECORD = 5;

    private ErMobWorkFlowOtherViewEditUtils() {
    }

    /**
     * Passes the workflow parameters of the view on to the parameters of a page it opens.
     */
    public static void setWorkFlowParams(Map<String, Object> customParam, IFormView view) {
        if (view == null) {
            return;
        }
        // A null view leaves customParam unchanged.
        setWorkFlowParams(customParam, view.getFormShowParameter().getCustomParams());
    }

    /**
     * Copies the workflow parameters of source into target.
     */
    public static void setWorkFlowParams(Map<String, Object> target, Map<String, Object> source) {
        if (target == null || source == null) {
            return;
        }
        // A key already in target is overwritten by the source value. The value object is shared,
        // not copied.
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            if (entry.getKey() != null && entry.getKey().startsWith(WF_PREFIX)) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * In an approval task the page shows only what the task allows: the fields of wf_hidefields
     * are hidden, those of wf_editfields that the page has are made editable. Without workflow
     * parameters the page is left as it is. pageType tells which page applies the rules (see the
     * PAGE_ constants); all of them apply them in the same way.
     */
    public static void setWorkFlowEditView(IFormView view, Map<String, Object> customParams, IDataModel model, int pageType) {
        if (view == null || customParams == null) {
            return;
        }
        // Hiding runs before enabling. A key in both lists ends up hidden and enabled, because
        // enabling does not show it again.
        for (String key : fields(customParams.get(WF_HIDE_FIELDS))) {
            view.setVisible(Boolean.FALSE, key);
        }
        for (String key : fields(customParams.get(WF_EDIT_FIELDS))) {
            // Second-level pages lack most bill fields, so edit keys the model does not have are
            // skipped. Hide keys are applied unchecked.
            if (model.getProperty(key) != null) {
                view.setEnable(Boolean.TRUE, key);
            }
        }
    }

    private static String[] fields(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return new String[0];
        }
        // Example: " a, b ,c" gives "a", "b", "c". A trailing comma adds no key, because split
        // drops trailing empty strings.
        String[] keys = value.toString().split(",");
        for (int i = 0; i < keys.length; i++) {
            keys[i] = keys[i].trim();
        }
        return keys;
    }
}

package kd.fi.er.formplugin.trip;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.base.ErCheckPermissionPlugin;
import kd.fi.er.formplugin.daily.reimctl.CheckERSPermission;
import kd.fi.er.formplugin.license.GroupLicenseCheckFormPlugin;

/**
 * Opens a form that a licence check guards through the start's own opening, with its registered plug-ins but
 * the check: a test of a job behind the check begins behind it (the check itself always refuses).
 */
public final class BehindLicence {

    /**
     * No instances: the class holds only static helpers.
     */
    private BehindLicence() {
    }

    /** Whether a plug-in is no licence check: the form opens behind the checks with all its other plug-ins. */
    private static boolean noLicence(IFormPlugin p) {
        // Plug-ins of exactly these four types are dropped. Any other check the form registers
        // still runs, and in a test it would refuse.
        return !(p instanceof TripCheckLicensePlugin || p instanceof GroupLicenseCheckFormPlugin || p instanceof CheckERSPermission
                || p instanceof ErCheckPermissionPlugin);
    }

    /** The form opened as the start opens it, with its registered plug-ins but the licence checks. */
    public static FormView open(String formId, Object pkId, Map<String, Object> params) {
        // A null parameter map becomes a fresh empty map, so Start.open never receives null. A map
        // passed in goes on as it is.
        return Start.open(formId, pkId, params == null ? new LinkedHashMap<String, Object>() : params, BehindLicence::noLicence);
    }

    /** The list of a bill opened as the start opens it, with its list plug-ins but the licence checks. */
    public static FormView openList(String formId) {
        // Each list opens with its own new empty parameter map.
        return Start.openList(formId, new LinkedHashMap<String, Object>(), BehindLicence::noLicence);
    }

    /** A form (or the list of a bill) that a view showed, opened as its child from its registered plug-ins but the licence checks. */
    public static FormView openChild(FormView parent, FormShowParameter shown) {
        // The child gets the same filter as its parent, so a dialog opened from a form behind the
        // checks stays behind them.
        return Start.openChild(parent, shown, BehindLicence::noLicence);
    }

    /** Saves a record of the entity with the given name/value pairs. */
    public static DynamicObject save(String entity, Object... values) {
        // The values alternate name and value: ("number", "BI_X", "name", "X") sets two fields.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // An odd count of values throws ArrayIndexOutOfBoundsException on the last name. A name
        // that is not a String throws ClassCastException.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        // The record is saved on its own, and the same object is returned so callers can read its
        // primary key.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}

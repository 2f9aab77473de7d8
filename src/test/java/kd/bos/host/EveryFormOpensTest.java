package kd.bos.host;

import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.base.ErCheckPermissionPlugin;
import kd.fi.er.formplugin.daily.reimctl.CheckERSPermission;
import kd.fi.er.formplugin.license.GroupLicenseCheckFormPlugin;
import kd.fi.er.formplugin.trip.TripCheckLicensePlugin;

public class EveryFormOpensTest {

    /** The plug-ins that check a licence group when their form opens. */
    private static final Class<?>[] LICENCE_CHECKS = {GroupLicenseCheckFormPlugin.class, TripCheckLicensePlugin.class,
        CheckERSPermission.class, ErCheckPermissionPlugin.class};

    /** Opens every registered form new, or on a record of its own entity that the new form saved; lists all that fail. */
    private static void openEveryForm(boolean onRecord) {
        // Failures are collected rather than thrown, so one run reports every form that fails, not
        // just the first.
        List<String> failed = new ArrayList<>();
        for (String[] key : Registry.hosts(Registry.FORM)) {
            try {
                FormView view = Start.open(key[0], null);
                if (view.isRefused()) {
                    // the entry pages of a licence group are refused by the licence service; another form
                    // only when a plug-in of its own refuses it with a message
                    assertTrue(key[0] + " refused: " + view.getShown(), licenceGroup(key[0]) || !view.getShown().isEmpty());
                    continue;
                }
                // A list view has no single data entity to save, so lists are only opened new.
                if (onRecord && !(view instanceof AbstractListView)) {
                    DynamicObject record = view.getModel().getDataEntity();
                    // The record is saved first so the second open can find it by its primary key.
                    SaveServiceHelper.save(new DynamicObject[] {record});
                    view = Start.open(key[0], record.getPkValue());
                    assertTrue(key[0] + " refused on record " + record.getPkValue() + ": " + view.getShown(), !view.isRefused());
                }
            } catch (RuntimeException | LinkageError | AssertionError e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                // Keeps the message and the frames above the first kd.bos.host frame, dropping the
                // harness part of the stack.
                failed.add(key[0] + ": " + trace.toString().split("\n\tat kd.bos.host")[0]);
            }
        }
        assertTrue(failed.size() + " forms fail:\n" + String.join("\n", failed), failed.isEmpty());
    }

    /**
     * True when any registered plug-in of the form is, or extends, one of LICENCE_CHECKS.
     */
    private static boolean licenceGroup(String formId) {
        for (String plugin : Registry.plugins(Registry.FORM, formId)) {
            try {
                for (Class<?> check : LICENCE_CHECKS) {
                    if (check.isAssignableFrom(Class.forName(plugin))) {
                        return true;
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    @Test
    public void everyRegisteredFormOpensNew() {
        openEveryForm(false);
    }

    @Test
    public void everyRegisteredFormOpensOnARecord() {
        openEveryForm(true);
    }
}

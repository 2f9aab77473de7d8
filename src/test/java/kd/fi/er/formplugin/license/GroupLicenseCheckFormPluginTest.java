/*
 * Checks that the expense main page, opened without the group licence, is refused and shows a
 * message naming the licence group code.
 */
package kd.fi.er.formplugin.license;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

public class GroupLicenseCheckFormPluginTest {

    @Test
    public void entryPageOfALicenceGroupIsRefusedWithTheLicenceMessage() {
        FormView view = Start.open("er_expense_main_page", null);
        assertTrue(view.isRefused());
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("ESC_ERS"));
    }
}

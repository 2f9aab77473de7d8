/*
 * Checks the payee form on the payee with key 7501. The account number loses its spaces, and
 * saving without a payee name is cancelled. The account name follows either the typed outside
 * payee or the picked employee.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class PayeeEditTest {

    @Test
    public void accountNumberLosesItsSpacesAndAnOutsidePayeeNeedsAName() {
        Fixtures.load("web/payee.json");
        FormView view = Start.open("er_payeer", 7501L);
        Fixtures.act(view, "set payeraccount \"6222 3333 4444\"", "op save");
        // The spaces are removed when the value is set, so the field holds twelve digits.
        assertEquals("622233334444", view.getModel().getValue("payeraccount"));
        String shown = view.getShown().toString();
        assertTrue(shown, shown.contains("请填写收款人"));
        // The save is cancelled because no payee name is filled in.
        assertTrue(shown, shown.contains("operation save cancelled"));
    }

    /** The account name follows an outside payee's typed name, or the employee picked as payee. */
    @Test
    public void accountNameFollowsTheOutsidePayeeOrTheEmployee() {
        Fixtures.load("web/payee.json");
        FormView view = Start.open("er_payeer", 7501L);
        Fixtures.act(view, "set outpayer \"李四\"");
        assertEquals("李四", view.getModel().getValue("payeraccountname"));
        Fixtures.act(view, "set isemployee true");
        // Marking the payee as an employee clears the account name but keeps the typed outside
        // name.
        assertEquals("", view.getModel().getValue("payeraccountname"));
        assertEquals("李四", view.getModel().getValue("outpayer"));
        Fixtures.act(view, "pick payer 100001");
        // Picking the employee with key 100001 sets both the outside name and the account name to
        // that user's name.
        assertEquals("admin", view.getModel().getValue("outpayer"));
        assertEquals("admin", view.getModel().getValue("payeraccountname"));
    }
}

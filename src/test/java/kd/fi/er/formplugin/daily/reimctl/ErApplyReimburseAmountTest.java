/*
 * Opens the quota application behind the licence check, adds two rows of 100 and 50, and saves. It
 * then checks the header total, the second row's loanable amount and the success line the host
 * printed.
 */
package kd.fi.er.formplugin.daily.reimctl;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;
import kd.fi.er.formplugin.trip.BehindLicence;

public class ErApplyReimburseAmountTest {

    /** Behind the licence check: the rows of a quota application total into it, each row loanable up to its amount. */
    @Test
    public void theRowsOfAQuotaApplicationTotalIntoItAndItSaves() {
        Fixtures.load("daily/quota.json");
        // A null id opens a new bill.
        FormView view = BehindLicence.open("er_reimctlapplybill", null, null);
        String shown = Fixtures.act(view, "addrow expenseentryentity", "set expenseitem 18002 0", "set expenseamount 100 0",
                "addrow expenseentryentity", "set expenseitem 18002 1", "set expenseamount 50 1", "op save");
        // 100 plus 50 gives 150.
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) view.getModel().getValue("applyamount")));
        // Row 1 is loanable up to its own 50.
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) view.getModel().getValue("canloanamount", 1)));
        assertEquals(true, shown.contains("operation save: success"));
    }
}

/*
 * Tests the expense parameter form in two ways. One test saves a currency parameter for org 100001
 * and checks that a daily loan bill opened by another user is refused with the payee-currency
 * prompt. The other checks that a control-currency switch takes effect only once it is confirmed.
 */
package kd.fi.er.formplugin.paramsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ErParamSettingFormPluginTest {

    /** A company that takes the payee's currency (saved in the parameter form) refuses a loan of a payee without one. */
    @Test
    public void aCurrencyParameterSavedInTheFormGovernsTheCompanysNewBills() {
        Fixtures.load("paramsetting/payee.json");
        FormView param = Start.open("er_appparameter", null);
        Fixtures.act(param, "set org 100001", "set isgetaccountcurrency 1", "op save");
        String signedIn = RequestContext.get().getUserId();
        // The user is switched only to open the loan, and is restored in finally before the
        // parameter is unset, so later tests run as the original user.
        RequestContext.get().setUserId("8201");
        try {
            FormView loan = Start.open("er_dailyloanbill", null);
            assertTrue(loan.getShown().toString(), loan.getShown().toString().contains("请先维护申请人默认收款信息的币种"));
        } finally {
            RequestContext.get().setUserId(signedIn);
            Fixtures.unset(param.getModel().getDataEntity());
        }
    }

    @Test
    public void switchingTheControlCurrencyWaitsForConfirmation() {
        FormView view = Start.open("er_appparameter", null);
        Fixtures.act(view, "set personctlcurrency 1", "confirm CHANAGE_CTL_CURRENCY no");
        // Answering no reverts the field to empty; answering yes keeps 1 and leaves no prompt
        // pending.
        assertEquals("", view.getModel().getValue("personctlcurrency"));

        Fixtures.act(view, "set deptctlcurrency 1", "confirm CHANAGE_CTL_CURRENCY yes");
        assertEquals("1", view.getModel().getValue("deptctlcurrency"));
        assertTrue(view.getPrompts().isEmpty());
    }
}

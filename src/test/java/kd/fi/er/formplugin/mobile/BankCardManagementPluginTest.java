/*
 * Tests who may save a mobile payee bank card. A loaded card saved by someone other than its payee
 * or creator is refused. Setting the payer to user 100001 lets it save, with that user's name
 * filled in as account name. A new card with that payer saves too.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class BankCardManagementPluginTest {

    @Test
    public void onlyThePayeeOrTheCreatorMaySaveABankCard() {
        Fixtures.loadFor("er_payeer_mob", "mobile/bankcard.json", "er_payeer");
        FormView view = Start.open("er_payeer_mob", 7502L);
        Fixtures.act(view, "op save");
        assertTrue(view.getShown().toString().contains("非本人或非本人维护的账号不能修改"));
        Fixtures.act(view, "set payer 100001", "op save");
        // The account name follows the payer chosen just before the save.
        assertEquals("admin", view.getModel().getValue("payeraccountname"));
        String shown = view.getShown().toString();
        // endsWith checks that success is the last thing shown, after the earlier refusal.
        assertTrue(shown, shown.endsWith("operation save: success]"));
    }

    @Test
    public void aNewBankCardIsItsCreatorsToSave() {
        Fixtures.load();
        FormView view = Start.open("er_payeer_mob", null);
        String shown = Fixtures.act(view, "set payer 100001", "op save");
        assertTrue(shown, shown.contains("operation save: success"));
    }
}

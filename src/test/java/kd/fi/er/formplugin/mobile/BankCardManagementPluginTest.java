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
        assertEquals("admin", view.getModel().getValue("payeraccountname"));
        String shown = view.getShown().toString();
        assertTrue(shown, shown.endsWith("operation save: success]"));
    }

    /** A new card is the signed-in user's own: its creator is set when it is made, so it saves. */
    @Test
    public void aNewBankCardSavesAsItsCreatorsOwn() {
        Fixtures.load("daily/payees.json");
        FormView view = Start.open("er_payeer_mob", null);
        Fixtures.act(view, "set payeraccount 6222000099998888", "set payerbank 18801", "op save");
        String shown = view.getShown().toString();
        assertTrue(shown, shown.endsWith("operation save: success]"));
        assertEquals(100001L, ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue("creator")).getPkValue());
    }
}

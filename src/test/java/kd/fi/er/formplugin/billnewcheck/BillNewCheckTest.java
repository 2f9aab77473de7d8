/*
 * Checks what a new expense bill does for a given user. It is refused with a message when the user
 * has no company, has no main position, or, where the company asks for account currency, has a
 * default payee account without a currency. Otherwise it opens filled from the user. Tests switch
 * the request's user id and put the signed-in one back in finally, even when an assertion fails.
 */
package kd.fi.er.formplugin.billnewcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class BillNewCheckTest {

    /**
     * Opens a new form as userId and returns what it showed. It asserts that the open was refused,
     * so it only suits the refusal cases.
     */
    private static String openNewAs(Object userId, String formId) {
        String signedIn = RequestContext.get().getUserId();
        RequestContext.get().setUserId(String.valueOf(userId));
        try {
            FormView view = Start.open(formId, null);
            assertTrue(view.isRefused());
            return view.getShown().toString();
        } finally {
            RequestContext.get().setUserId(signedIn);
        }
    }

    /**
     * Saves a bos_user. Given a dept, it adds one entry row in that org with the given position,
     * marked as not a part-time job. Given a null dept, the user has no entry rows at all, which
     * is the no-company case of the first test.
     */
    private static DynamicObject user(String number, Object dept, String position) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", number);
        user.set("name", number);
        if (dept != null) {
            DynamicObject row = user.getDynamicObjectCollection("entryentity").addNew();
            row.set("dpt", BusinessDataServiceHelper.loadSingle(dept, "bos_org"));
            row.set("position", position);
            row.set("ispartjob", Boolean.FALSE);
        }
        SaveServiceHelper.save(new DynamicObject[] {user});
        return user;
    }

    @Test
    public void newBillOfAUserWithoutCompanyOrMainPositionIsRefused() {
        Fixtures.load();
        assertTrue(openNewAs(user("nodept", null, null).getPkValue(), "er_dailyloanbill").contains("申请人公司为空"));
        // This user has a dept but an empty position string, which the bill treats as having no
        // main position.
        String noPosition = openNewAs(user("nopos", 100002L, "").getPkValue(), "er_repaymentbill");
        assertTrue(noPosition, noPosition.contains("主职位为空"));
    }

    /** Where the company takes the payee's currency, a loan or reimbursement wants the default account's currency; an application does not. */
    @Test
    public void defaultPayeeAccountWithoutCurrencyStopsANewLoanWhereTheCompanyTakesAccountCurrency() {
        Fixtures.load();
        DynamicObject user = user("payeenocur", 100002L, "出纳");
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("er_payeer");
        account.set("payer", user);
        account.set("isdefault", Boolean.TRUE);
        // The enable field is set as the string "1". No currency is set on the account, and that
        // missing currency is what the loan bill refuses.
        account.set("enable", "1");
        account.set("payeraccount", "622200009999");
        SaveServiceHelper.save(new DynamicObject[] {account});
        DynamicObject param = Fixtures.parameter(100001L, "isgetaccountcurrency", "1");
        String signedIn = RequestContext.get().getUserId();
        RequestContext.get().setUserId(String.valueOf(user.getPkValue()));
        try {
            FormView loan = Start.open("er_dailyloanbill", null);
            assertTrue(loan.isRefused());
            assertTrue(loan.getShown().toString(), loan.getShown().toString().contains("请先维护申请人默认收款信息的币种"));
            // The same user and the same parameter apply here, yet the application bill does not
            // ask for the account currency.
            FormView apply = Start.open("er_dailyapplybill", null);
            assertFalse(apply.getShown().toString(), apply.getShown().toString().contains("默认收款信息的币种"));
        } finally {
            RequestContext.get().setUserId(signedIn);
            Fixtures.unset(param);
        }
    }

    @Test
    public void newBillOfAUserWithEverythingOpensWithTheUsersCompanyDepartmentAndCurrency() {
        Fixtures.load();
        // The bill opens as the user the run is signed in as. Applier and company come out with
        // the same id, while org gets a different one.
        FormView view = Start.open("er_dailyloanbill", null);
        assertFalse(view.getShown().toString(), view.isRefused());
        assertEquals(100001L, ((DynamicObject) view.getModel().getValue("applier")).getPkValue());
        assertEquals(100002L, ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        assertEquals(100001L, ((DynamicObject) view.getModel().getValue("company")).getPkValue());
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
    }
}

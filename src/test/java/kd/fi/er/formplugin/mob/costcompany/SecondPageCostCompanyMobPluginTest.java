package kd.fi.er.formplugin.mob.costcompany;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class SecondPageCostCompanyMobPluginTest {

    /** The page that a bill's actions show last, as the bill opens it. */
    private static FormView shown(FormView bill, String... actions) {
        // Echoed actions go to a discarded, auto-flushing stream; only the view reached after the
        // last action matters.
        Start start = Start.on(bill, new PrintStream(new ByteArrayOutputStream(), true));
        for (String action : actions) {
            start.perform(action);
        }
        return start.view();
    }

    /** Where several people are reimbursed, the reimburser picked on a row's expense page brings the department of their main post. */
    @Test
    public void aReimburserOfTheRowBringsTheDepartmentOfTheirMainPost() {
        Fixtures.loadFor("er_dailyreimbursebill_mob", "daily/reimbursebill.json", "er_dailyreimbursebill");
        Fixtures.load("mob/costcompany.json");
        // The parameter is set on company 100001 for this test only and undone in finally so other
        // tests see the default.
        DynamicObject scope = Fixtures.parameter(100001L, "scopeofmultireimburser", "2");
        try {
            // Multi-reimburser mode is switched on before the row click, and "child" moves to the
            // expense page that the click opens.
            FormView page = shown(Start.open("er_dailyreimbursebill_mob", 7001L), "set ismultireimburser true",
                "rowclick expenseentryentity 0", "child er_reimburse_expense_mb");
            // In this scope the row's cost company cannot be edited by hand.
            assertEquals(Boolean.FALSE, page.getEnable().get("entrycostcompany[0]"));
            // Reimburser 18051 on row 0; the department must follow their main post, not the
            // page's earlier value.
            Fixtures.act(page, "set reimburser 18051 0");
            assertEquals(100005L, ((DynamicObject) page.getModel().getValue("entrycostdept", 0)).getPkValue());
        } finally {
            Fixtures.unset(scope);
        }
    }

    /** Where they are reimbursed within the company's next level, the reimburser brings their department there, not one of a branch. */
    @Test
    public void aReimburserOfTheRowBringsTheirDepartmentWithinTheCompany() {
        Fixtures.loadFor("er_dailyreimbursebill_mob", "daily/reimbursebill.json", "er_dailyreimbursebill");
        Fixtures.load("mob/costcompany.json");
        DynamicObject scope = Fixtures.parameter(100001L, "scopeofmultireimburser", "3");
        try {
            FormView page = shown(Start.open("er_dailyreimbursebill_mob", 7001L), "set ismultireimburser true",
                "rowclick expenseentryentity 0", "child er_reimburse_expense_mb");
            // The department set by hand to 100005 is overwritten when the reimburser changes to
            // 100001.
            Fixtures.act(page, "set reimburser 18051 0", "set entrycostdept 100005 0", "set reimburser 100001 0");
            // Department 100002 lies within the company's next level, so a branch department is
            // not taken.
            assertEquals(100002L, ((DynamicObject) page.getModel().getValue("entrycostdept", 0)).getPkValue());
        } finally {
            Fixtures.unset(scope);
        }
    }

    /** On the trip page of the mobile trip request, a trip's cost department brings its company. */
    @Test
    public void theCostDepartmentOfATripBringsItsCompany() {
        Fixtures.load("mob/costcompany.json");
        // "child" with no form id takes the page that the add-section click opened.
        FormView page = shown(Start.open("er_tripreqbill_mob", null), "click btn_addsection", "child");
        Fixtures.act(page, "set entrycostdept 100005 0");
        assertEquals(100004L, ((DynamicObject) page.getModel().getValue("entrycostcompany", 0)).getPkValue());
    }
}

package kd.fi.er.formplugin.mob.costcompany;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class SecondPageCostCompanyMobPluginTest {

    /** The page on the first row of the mobile reimbursement that shows it (the opener's), as the start opens it. */
    private static FormView page() {
        return Start.open("er_costcompany_mb", null, Collections.<String, Object>singletonMap("index", 0L));
    }

    @Test
    public void costDepartmentOfAnotherCompanyBringsThatCompanyAsCostCompany() {
        Fixtures.load("mob/costcompany.json");
        FormView page = page();
        assertEquals(Boolean.FALSE, page.getEnable().get("entrycostcompany[0]"));
        Fixtures.act(page, "set entrycostdept 100005 0");
        assertEquals(100004L, ((DynamicObject) page.getModel().getValue("entrycostcompany", 0)).getPkValue());
    }

    /** Where several people are reimbursed, the reimburser picked on a row brings the department of their main post. */
    @Test
    public void aReimburserOfTheRowBringsTheDepartmentOfTheirMainPost() {
        Fixtures.load("mob/costcompany.json");
        DynamicObject scope = Fixtures.parameter(100001L, "scopeofmultireimburser", "2");
        try {
            FormView page = page();
            Fixtures.act(page, "set company 100001", "set ismultireimburser true", "set reimburser 18051 0");
            assertEquals(100005L, ((DynamicObject) page.getModel().getValue("entrycostdept", 0)).getPkValue());
        } finally {
            Fixtures.unset(scope);
        }
    }
}

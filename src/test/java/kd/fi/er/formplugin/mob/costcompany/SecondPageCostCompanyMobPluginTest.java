package kd.fi.er.formplugin.mob.costcompany;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class SecondPageCostCompanyMobPluginTest {

    @Test
    public void costDepartmentOfAnotherCompanyBringsThatCompanyAsCostCompany() {
        Fixtures.loadFor("er_dailyreimbursebill_mob", "daily/reimbursebill.json", "er_dailyreimbursebill");
        Fixtures.load("mob/costcompany.json");
        FormView bill = Start.open("er_dailyreimbursebill_mob", 7001L);
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId("er_costcompany_mb");
        p.setCustomParam("index", 0);
        p.setParentPageId(bill.getPageId());
        FormView page = Start.openChild(bill, p);
        assertEquals(Boolean.FALSE, page.getEnable().get("entrycostcompany[0]"));
        // the department picked in its list, as the host hands it to the field
        page.getModel().setValue("entrycostdept", BusinessDataServiceHelper.loadSingle(100005L, "bos_org"));
        Object costCompany = page.getModel().getValue("entrycostcompany");
        assertEquals(100004L, costCompany instanceof DynamicObject ? ((DynamicObject) costCompany).getPkValue() : costCompany);
    }

    /** Where several people are reimbursed, the reimburser picked on a row brings the department of their main post. */
    @Test
    public void aReimburserOfTheRowBringsTheDepartmentOfTheirMainPost() {
        Fixtures.loadFor("er_dailyreimbursebill_mob", "daily/reimbursebill.json", "er_dailyreimbursebill");
        Fixtures.load("mob/costcompany.json");
        DynamicObject scope = Fixtures.parameter(100001L, "scopeofmultireimburser", "2");
        try {
            FormView bill = Start.open("er_dailyreimbursebill_mob", 7001L);
            MobileFormShowParameter p = new MobileFormShowParameter();
            p.setFormId("er_costcompany_mb");
            p.setCustomParam("index", 0);
            p.setParentPageId(bill.getPageId());
            FormView page = Start.openChild(bill, p);
            Fixtures.act(page, "set company 100001", "set ismultireimburser true", "set reimburser 18051 0");
            assertEquals(100005L, ((DynamicObject) page.getModel().getValue("entrycostdept", 0)).getPkValue());
        } finally {
            Fixtures.unset(scope);
        }
    }
}

/*
 * Runs the company carry-forward from the reimbursement quota list. It finds record 7701, runs the
 * operation, opens the page the operation showed and moves the quarters from the third on to
 * company 100007. Both records are then checked from storage.
 */
package kd.fi.er.formplugin.daily.reimctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.Fixtures;
import kd.fi.er.formplugin.trip.BehindLicence;

public class ErQuotaCarryForwardPluginTest {

    /**
     * Value comparison that ignores scale; the message carries both amounts.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /** Behind the licence check: the quarters from the one chosen on move to the other company. */
    @Test
    public void quarterlyQuotaCarriesItsLaterQuartersToAnotherCompany() {
        Fixtures.load("reimctl/carryforward.json");
        AbstractListView list = (AbstractListView) BehindLicence.openList("er_reimburseamount");
        // Searches the whole list for record 7701, so the selected index does not depend on row
        // order.
        int row = 0;
        for (ListSelectedRow r : list.getCurrentListAllRowCollection()) {
            if (Long.valueOf(7701L).equals(r.getPrimaryKeyValue())) {
                break;
            }
            row++;
        }
        Fixtures.act(list, "select " + row, "op comcarryforward");
        List<FormShowParameter> shown = list.getShownForms();
        // The operation's page is the last form the list showed.
        FormView page = BehindLicence.openChild(list, shown.get(shown.size() - 1));
        assertEquals("er_carryforward", page.getFormId());
        // A quarterly quota shows the quarter target and hides the month target.
        assertEquals(Boolean.TRUE, page.getVisible().get("quarterto"));
        assertEquals(Boolean.FALSE, page.getVisible().get("monthto"));

        // the company picked in its list, as the host hands it to the field
        page.getModel().setValue("orgto", BusinessDataServiceHelper.loadSingle(100007L, "bos_org"));
        // Carries from quarter 3 on; the host's shown text must report success.
        Fixtures.act(page, "set quarterto \"3\"", "click btnok");
        assertTrue(page.getShown().toString(), page.getShown().toString().contains("结转成功"));

        DynamicObject source = BusinessDataServiceHelper.loadSingle(7701L, "er_reimburseamount");
        // The source's third quarter is emptied and its total is left at 200.
        assertAmount("0", source.get("quarter3"));
        assertAmount("200", source.get("totalamount"));
        // Exactly one record now belongs to the target company, with 100 in its fourth quarter and
        // 200 in all.
        DynamicObject[] moved = BusinessDataServiceHelper.load("er_reimburseamount", "id,quarter2,quarter3,quarter4,totalamount",
                new QFilter[] {new QFilter("company", "=", 100007L)});
        assertEquals(1, moved.length);
        assertAmount("100", moved[0].get("quarter4"));
        assertAmount("200", moved[0].get("totalamount"));
    }
}

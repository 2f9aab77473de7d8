package kd.fi.er.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.Year;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.trip.BehindLicence;

public class YearForwardFormPluginTest {

    /** The row of a quota in the quota list. */
    private static int rowOf(AbstractListView list, long quotaId) {
        // There is no bound: the quota must be among the list's current rows.
        int row = 0;
        // The key is compared as a Long; a key of another boxed type would never be equal.
        while (!Long.valueOf(quotaId).equals(list.getCurrentListAllRowCollection().get(row).getPrimaryKeyValue())) {
            row++;
        }
        return row;
    }

    /** The year-forward dialog that the quota list (behind its licence check) shows for a quota chosen in it. */
    private static FormView dialog(AbstractListView list, long quotaId) {
        Fixtures.act(list, "select " + rowOf(list, quotaId), "op yearforward");
        // The last shown form is the dialog the yearforward operation opened.
        return Start.openChild(list, list.getShownForms().get(list.getShownForms().size() - 1));
    }

    @Test
    public void accumulativeControlOffersOnlyTheAssignedPeriodMode() {
        Fixtures.load("reimctl/yearforward.json");
        FormView dialog = dialog((AbstractListView) BehindLicence.openList("er_reimburseamount"), 7802L);
        // For quota 7802 the dialog starts with forwardtype "2" and shows the assigned month.
        assertEquals("2", dialog.getModel().getValue("forwardtype"));
        assertEquals(Boolean.TRUE, dialog.getVisible().get("assignedmonth"));
    }

    /**
     * Behind the licence check of the quota list: a quarterly quota of 2025 (100 a quarter, the
     * second quarter overspent by a submitted bill) carries what is left, 300, to the first
     * quarter of this year's quota; a quota carried is not carried again.
     */
    @Test
    public void aQuotaCarriesWhatItLeftIntoThisYearsAssignedQuarter() {
        Fixtures.load("reimctl/yearforward.json");
        // This is set back in finally, so later tests see the company's default.
        DynamicObject applicable = Fixtures.parameter(100001L, "empquotaapplicablebill", "1");
        try {
            AbstractListView list = (AbstractListView) BehindLicence.openList("er_reimburseamount");
            FormView dialog = dialog(list, 7801L);
            // The dialog defaults to last year.
            assertEquals((Year.now().getValue() - 1) + "", dialog.getModel().getValue("choosedateyear"));
            Fixtures.act(dialog, "set choosedateyear 2025", "set forwardtype 2");
            assertEquals(Boolean.TRUE, dialog.getVisible().get("assignedquarter"));
            assertEquals(Boolean.FALSE, dialog.getVisible().get("assignedmonth"));
            Fixtures.act(dialog, "set assignedquarter 1", "click btnok");
            assertTrue(dialog.isClosed());
            String thisYear = String.valueOf(Year.now().getValue());
            DynamicObject[] carried = BusinessDataServiceHelper.load("er_reimburseamount", "id,quarter1,totalamount,auditstatus",
                    new QFilter[] {new QFilter("expenseitem", "=", 5104L), new QFilter("dateyear", "=", thisYear)});
            assertEquals(1, carried.length);
            // compareTo ignores scale, so a stored 300.00 still matches 300.
            assertEquals(0, new BigDecimal("300").compareTo(carried[0].getBigDecimal("quarter1")));
            // The carried quota's total is just the one quarter carried: 300.
            assertEquals(0, new BigDecimal("300").compareTo(carried[0].getBigDecimal("totalamount")));
            assertEquals("1", carried[0].getString("auditstatus"));
            assertTrue(BusinessDataServiceHelper.loadSingle(7801L, "er_reimburseamount").getBoolean("isyearforward"));

            // A second yearforward on the same quota is refused with a message rather than opening
            // the dialog.
            String again = Fixtures.act(list, "select " + rowOf(list, 7801L), "op yearforward");
            assertTrue(again, again.contains("所选额度已全部执行过跨年结转。"));
        } finally {
            Fixtures.unset(applicable);
        }
    }
}

package kd.fi.er.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.Year;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Start;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class YearForwardFormPluginTest {

    private static FormView openFrom(FormView parent, String ctrlMethod) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("er_yearforward");
        show.setCustomParam("ctrlMethod", ctrlMethod);
        show.setCustomParam("choosedateyear", null);
        parent.showForm(show);
        return Start.openChild(parent, show);
    }

    private static FormView parent() {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("er_reimburseamount");
        FormView parent = new FormView(show, new AbstractFormDataModel("er_reimburseamount"));
        return parent;
    }

    @Test
    public void quarterlyForwardReturnsTheAssignedQuarterToTheParent() {
        FormView dialog = openFrom(parent(), "E");
        assertEquals((Year.now().getValue() - 1) + "", dialog.getModel().getValue("choosedateyear"));
        dialog.getModel().setValue("forwardtype", "2");
        assertEquals(Boolean.TRUE, dialog.getVisible().get("assignedquarter"));
        assertEquals(Boolean.FALSE, dialog.getVisible().get("assignedmonth"));
        dialog.getModel().setValue("assignedquarter", "3");
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        Map<?, ?> ret = (Map<?, ?>) dialog.getReturnData();
        assertEquals(Boolean.TRUE, ret.get("isAssignPeriod"));
        assertEquals("3", ret.get("assignedPeriod"));
    }

    @Test
    public void accumulativeControlOffersOnlyTheAssignedPeriodMode() {
        FormView dialog = openFrom(parent(), "B");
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
        DynamicObject applicable = Fixtures.parameter(100001L, "empquotaapplicablebill", "1");
        try {
            List<IFormPlugin> lists = new ArrayList<>();
            for (IFormPlugin p : Start.plugins("er_reimburseamount")) {
                if (p instanceof AbstractListPlugin) {
                    lists.add(p);
                }
            }
            AbstractListView list = (AbstractListView) Start.openList("er_reimburseamount", lists, new HashMap<String, Object>());
            int row = 0;
            while (!Long.valueOf(7801L).equals(list.getCurrentListAllRowCollection().get(row).getPrimaryKeyValue())) {
                row++;
            }
            Fixtures.act(list, "select " + row, "op yearforward", "child", "set choosedateyear 2025", "set forwardtype 2",
                    "set assignedquarter 1", "click btnok");
            String thisYear = String.valueOf(Year.now().getValue());
            DynamicObject[] carried = BusinessDataServiceHelper.load("er_reimburseamount", "id,quarter1,totalamount,auditstatus",
                    new QFilter[] {new QFilter("expenseitem", "=", 5104L), new QFilter("dateyear", "=", thisYear)});
            assertEquals(1, carried.length);
            assertEquals(0, new BigDecimal("300").compareTo(carried[0].getBigDecimal("quarter1")));
            assertEquals(0, new BigDecimal("300").compareTo(carried[0].getBigDecimal("totalamount")));
            assertEquals("1", carried[0].getString("auditstatus"));
            assertTrue(BusinessDataServiceHelper.loadSingle(7801L, "er_reimburseamount").getBoolean("isyearforward"));

            String again = Fixtures.act(list, "select " + row, "op yearforward");
            assertTrue(again, again.contains("所选额度已全部执行过跨年结转。"));
        } finally {
            Fixtures.unset(applicable);
        }
    }
}

package kd.fi.er.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Year;
import java.util.Map;

import org.junit.Test;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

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
}

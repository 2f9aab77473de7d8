package kd.fi.er.formplugin.invoicecloud.mergerule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.form.container.Container;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

public class InvoiceMergeRulePluginTest {

    @Test
    public void noMergeCollapsesTheConditionsAndClearsThem() {
        FormView view = Start.open("er_invoicemergerule", null);
        view.getModel().setValue("mergetype", "2");
        view.getModel().setValue("taxrateequal", true);
        view.getModel().setValue("goodnameequal", true);
        assertEquals(Boolean.FALSE, ((Container) view.getControl("mergecondpanel")).getProperty("collapse"));

        view.getModel().setValue("mergetype", "1");
        assertEquals(Boolean.TRUE, ((Container) view.getControl("mergecondpanel")).getProperty("collapse"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("taxrateequal"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("goodnameequal"));
    }
}

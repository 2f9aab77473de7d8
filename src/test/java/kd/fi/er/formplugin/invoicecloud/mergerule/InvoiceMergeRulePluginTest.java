/*
 * Tests the invoice merge rule form: reading a stored user-defined condition back as display text,
 * and how the merge type collapses or expands the condition panel and resets its flags.
 */
package kd.fi.er.formplugin.invoicecloud.mergerule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.form.container.Container;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class InvoiceMergeRulePluginTest {

    @Test
    public void theUserDefinedConditionReadsBackWithItsFieldNames() {
        Fixtures.load("invoicecloud/mergerule.json");
        FormView view = Start.open("er_invoicemergerule", 9601L);
        // Clicking the display opens the er_userdefinerule child, and confirming there writes the
        // display text back onto the rule.
        Fixtures.act(view, "click userdefineruledisplay", "child er_userdefinerule", "click btnok");
        // The expected text ends with a trailing space, which the assertion requires exactly.
        assertEquals("明细名称 包含 餐 并且 销方名称 等于 Cafe ", view.getModel().getValue("userdefineruledisplay"));
    }

    @Test
    public void noMergeCollapsesTheConditionsAndClearsThem() {
        FormView view = Start.open("er_invoicemergerule", null);
        // Merge type "2" expands the condition panel and lets the flags be set.
        view.getModel().setValue("mergetype", "2");
        view.getModel().setValue("taxrateequal", true);
        view.getModel().setValue("goodnameequal", true);
        assertEquals(Boolean.FALSE, ((Container) view.getControl("mergecondpanel")).getProperty("collapse"));

        view.getModel().setValue("mergetype", "1");
        // Switching to "1" collapses the panel and sets both equality flags back to false.
        assertEquals(Boolean.TRUE, ((Container) view.getControl("mergecondpanel")).getProperty("collapse"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("taxrateequal"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("goodnameequal"));
    }
}

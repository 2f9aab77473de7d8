/*
 * Opens the mobile my-fee-standards page with no record id and checks the single entry row it
 * builds from amount/feestandard.json: the row's standard type, and its two amount texts, each
 * formatted as currency sign, amount, slash and unit.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class FeeStandardQueryPersonalMobTest {

    @Test
    public void myFeeStandardsShowTheEnabledStandardsOfMyCompany() {
        Fixtures.load("amount/feestandard.json");
        FormView view = Start.open("er_myfeestandard_mb", null);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(9102L, ((DynamicObject) view.getModel().getValue("stardardtype", 0)).getPkValue());
        assertEquals("¥300/天", view.getModel().getValue("feestandstr", 0));
        assertEquals("¥50/份", view.getModel().getValue("otherfeestandstr", 0));
    }
}

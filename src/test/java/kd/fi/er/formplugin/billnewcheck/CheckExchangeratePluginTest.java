/*
 * Adds an expense row to a new daily reimbursement bill and picks an entry currency that has no
 * rate to the bill currency in billnewcheck/norate.json. The warning must then appear in the
 * printed output.
 */
package kd.fi.er.formplugin.billnewcheck;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class CheckExchangeratePluginTest {

    @Test
    public void anEntryCurrencyWithoutARateToTheBillCurrencyIsWarnedOf() {
        Fixtures.load("billnewcheck/norate.json");
        FormView view = Start.open("er_dailyreimbursebill", null);
        String printed = Fixtures.act(view, "addrow expenseentryentity", "pick entrycurrency 8501 0");
        assertTrue(printed, printed.contains("该币种在汇率表中没有对应的汇率"));
    }
}

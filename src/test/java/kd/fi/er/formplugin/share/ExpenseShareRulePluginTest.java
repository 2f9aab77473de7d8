/*
 * Covers the expense-share bill form. A new share-rule row needs one chosen waiting row and
 * records that row's sequence and key. The bill's own new operation is not refused for the waiting
 * rows. A yearly rule generates one row per year in its period. Switching the rule clears the rule
 * rows and the start date. A share row fills its item, cost organisations, currency, sequence and
 * approved amount from the chosen waiting row.
 */
package kd.fi.er.formplugin.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class ExpenseShareRulePluginTest {

    @Test
    public void aShareRuleRowIsTiedToTheOneChosenWaitingRow() {
        FormView view = Start.open("er_expensesharebill", null);
        IDataModel model = view.getModel();
        model.setValue("sharemethod", "amount");
        model.deleteEntryData("expenseentryentity_wait");
        model.createNewEntryRow("expenseentryentity_wait");
        // Creates two fresh waiting rows before any of them is chosen.
        model.createNewEntryRow("expenseentryentity_wait");

        view.invokeOperation("newshareruleentry", OperateOption.create());
        // The refusal asks for one waiting row to be chosen.
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("请选择一行待摊明细"));

        // Choosing the second waiting row, index 1, lets a rule row be tied to it.
        model.setEntryCurrentRowIndex("expenseentryentity_wait", 1);
        int rule = model.createNewEntryRow("expenseentryentity_rule");
        DynamicObject wait = model.getEntryRowEntity("expenseentryentity_wait", 1);
        // The rule row stores the waiting row's sequence counted from one, so index 1 gives 2.
        assertEquals(2, ((Number) model.getValue("sharewaitseq_comrule", rule)).intValue());
        // The waiting row already has a non-zero key, which the rule row carries as its waiting
        // id.
        assertNotEquals(0L, ((Number) wait.getPkValue()).longValue());
        assertEquals(wait.getPkValue(), model.getValue("sharewaitid_comrule", rule));
    }

    /** The bill's own new operation is no rule row's: it runs whichever waiting rows are chosen. */
    @Test
    public void theNewOperationIsNotRefusedForTheWaitingRows() {
        FormView view = Start.open("er_expensesharebill", null);
        view.getModel().setValue("sharemethod", "amount");
        view.invokeOperation("new", OperateOption.create());
        assertFalse(view.getShown().toString(), view.getShown().toString().contains("请选择一行待摊明细"));
    }

    /** A yearly rule gives a row for each year whose start month lies within the period. */
    @Test
    public void aYearlyRuleEndingBeforeTheStartMonthGivesNoRowPastTheEnd() {
        FormView view = Start.open("er_expensesharebill", null);
        // The period starts in mid-March of one year and ends in early January two years later.
        // March of the first and second years falls inside it, while the third year's March is
        // past the end, so there are 2 rows.
        Fixtures.act(view, "set sharerule yearrule", "set sharemethod rate", "set sharerule_startdate 2020-03-15",
                "set sharerule_enddate 2022-01-10");
        assertEquals(2, view.getModel().getEntryRowCount("expenseentryentity_rule"));
    }

    @Test
    public void anotherShareRuleDropsTheRuleRowsAndTheirPeriod() {
        FormView view = Start.open("er_expensesharebill", null);
        IDataModel model = view.getModel();
        // A rule row and a start date exist before the rule is switched.
        model.createNewEntryRow("expenseentryentity_rule");
        model.setValue("sharerule_startdate", new java.util.Date());
        model.setValue("sharerule", "monthrule");
        // Switching to the monthly rule empties the rule rows and clears the start date.
        assertEquals(0, model.getEntryRowCount("expenseentryentity_rule"));
        assertEquals(null, model.getValue("sharerule_startdate"));
    }

    @Test
    public void aShareRowTakesItsWaitingRowAndItsAmountFollows() {
        Fixtures.load("publicbiz/items.json", "publicbiz/sharebill.json");
        // Opens the fixture bill 8201 that the share-bill data loads.
        FormView view = Start.open("er_expensesharebill", 8201L);
        // Clicking waiting row 0 makes it the chosen row for the rule row added next.
        Fixtures.act(view, "set sharerule expenseitemrule", "set sharemethod amount", "rowclick expenseentryentity_wait 0",
                "addrow expenseentryentity_rule", "set shareamount_comrule 80 0", "op save");
        DynamicObject rule = view.getModel().getEntryRowEntity("expenseentryentity_rule", 0);
        // The item, cost company, cost department and currency are expected to carry these fixture
        // keys.
        assertEquals(5201L, rule.getDynamicObject("entryexpenseitem").getPkValue());
        assertEquals(100001L, rule.getDynamicObject("entrycostcompany_orgrule").getPkValue());
        assertEquals(100002L, rule.getDynamicObject("entrycostdept_orgrule").getPkValue());
        assertEquals(1L, rule.getDynamicObject("sharecurrency_comrule").getPkValue());
        // Waiting row index 0 gives sequence 1, and the 80 typed as share amount also appears as
        // the approved share amount.
        assertEquals(1, rule.getInt("sharewaitseq_comrule"));
        assertEquals(0, new BigDecimal("80").compareTo(rule.getBigDecimal("shareappamount_comrule")));
    }
}

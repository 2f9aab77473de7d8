/*
 * Tests the contract bill's edit rules. They cover push to prepayment by status, totals from
 * expense rows with a change-date warning, and refusing to delete a pushed-in row along with a
 * manual one on a change bill. They also cover clearing an expense item the cost company may not
 * use, and copying a supplier's phone into a party row. Most tests open a new bill and replay
 * actions with Fixtures.act, while the status test saves its own company and contract through
 * openContract.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ContractBillEditTest {

    /**
     * Saves a new company and a contract in the given status, with a bill number built from it,
     * and opens that contract; each call creates fresh records, so the two calls below share no
     * data.
     */
    private static FormView openContract(String status) {
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bos_org");
        SaveServiceHelper.save(new DynamicObject[] {company});
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("er_contractbill");
        contract.set("billno", "CT-FRZ-" + status);
        contract.set("company", company);
        contract.set("costcompany", company);
        contract.set("billstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {contract});
        return Start.open("er_contractbill", contract.getPkValue());
    }

    @Test
    public void aFrozenContractRefusesToPushAPrepayment() {
        FormView frozen = openContract("J");
        // The operation is invoked directly and the shown messages are searched: the frozen-status
        // text must appear for status J and not for E.
        frozen.invokeOperation("pushtoprepay", OperateOption.create());
        assertTrue(frozen.getShown().toString(), frozen.getShown().toString().contains("冻结状态"));

        FormView approved = openContract("E");
        approved.invokeOperation("pushtoprepay", OperateOption.create());
        assertFalse(approved.getShown().toString().contains("冻结状态"));
    }

    @Test
    public void twoRowsTotalAndAChangeDateBeforeTheSigningIsWarnedOf() {
        Fixtures.load("publicbiz/items.json");
        FormView view = Start.open("er_contractbill", null);
        // Two rows of item 5201, 1000 and 500, give 1500 in both the contract and apply amounts;
        // the change date is first set a month after the signing date.
        Fixtures.act(view, "addrow expenseentryentity", "set expenseitem 5201 0", "set expenseamount 1000 0",
                "addrow expenseentryentity", "set expenseitem 5201 1", "set expenseamount 500 1",
                "set signdate 2026-05-01", "set changedate 2026-06-01");
        assertEquals(0, new BigDecimal("1500").compareTo((BigDecimal) view.getModel().getValue("contractamount")));
        assertEquals(0, new BigDecimal("1500").compareTo((BigDecimal) view.getModel().getValue("applyamount")));
        assertFalse(view.getShown().toString().contains("变更日期不能早于签订日期"));
        // A change date before signing warns but does not block: the same output holds both the
        // warning and a successful save.
        String printed = Fixtures.act(view, "set changedate 2026-04-01", "op save");
        assertTrue(printed, printed.contains("变更日期不能早于签订日期。"));
        assertTrue(printed, printed.contains("operation save: success"));
    }

    /** On a change bill, deleting a manual row together with a row its push brought in is refused: both stay. */
    @Test
    public void aChangeBillKeepsALinkedRowDeletedWithAManualOne() {
        FormView view = Start.open("er_contractbill", null);
        // Row 1 gets itemfrom 1, so it counts as pushed in; both rows are then selected and
        // deleted together.
        Fixtures.act(view, "set detailtype biztype_changebill", "addrow expenseentryentity", "addrow expenseentryentity",
                "set itemfrom 1 1", "select 0,1 expenseentryentity", "op deleteentry");
        assertEquals(2, view.getModel().getEntryRowCount("expenseentryentity"));
    }

    /** The head company's item stays when the row's cost company becomes its branch; the branch's own item goes when it goes back. */
    @Test
    public void anItemTheCostCompanyMayNotUseIsCleared() {
        Fixtures.load("mob/costcompany.json", "publicbiz/companyitems.json");
        FormView view = Start.open("er_contractbill", null);
        Fixtures.act(view, "addrow expenseentryentity", "set expenseitem 5202 0", "set entrycostcompany 100004 0");
        assertEquals(5202L, ((DynamicObject) view.getModel().getValue("expenseitem", 0)).getPkValue());
        // The item is set before the cost company, so the clearing happens on the cost-company
        // change.
        Fixtures.act(view, "set expenseitem 5203 0", "set entrycostcompany 100001 0");
        assertEquals(null, view.getModel().getValue("expenseitem", 0));
    }

    /** A supplier taken as a party brings its phone into the party's row; the bill's own phone stays the applier's. */
    @Test
    public void aPartyRowTakesItsSuppliersPhone() {
        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        supplier.set("linkman_tel", "13900001111");
        SaveServiceHelper.save(new DynamicObject[] {supplier});
        FormView view = Start.open("er_contractbill", null);
        // The head phone is read before any party is added, so it can be compared afterwards.
        Object tel = view.getModel().getValue("tel");
        // The party type is set before the party on row 1, so the chosen party is taken as a
        // supplier.
        Fixtures.act(view, "addrow contractpartyentry", "set partytype bd_supplier 1", "set contractparty " + supplier.getPkValue() + " 1");
        assertEquals("13900001111", view.getModel().getValue("signtel", 1));
        assertEquals(tel, view.getModel().getValue("tel"));
    }
}

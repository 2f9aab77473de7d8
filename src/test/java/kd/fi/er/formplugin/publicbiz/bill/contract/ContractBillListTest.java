/*
 * Exercises the contract bill list's push, change, write-back and import actions end to end. A
 * toolbar item shows a new form; the test takes it as the last entry of getShownForms and opens it
 * as a child view with Start.openChild. Saving that change bill writes its fields back to the
 * contract it came from, and the test then reloads that contract by id to check them. Contracts
 * come from fixtures or, in the first test, are built and saved in code. A list filter by bill
 * number narrows the list before select 0 picks its first row.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ContractBillListTest {

    /**
     * The list's stop item pushes the chosen contract to a stop bill, its change item to a change bill of its change type (A,
     * the amount); saved, the change bill keeps its link and is written back to the contract; it can be deleted again.
     */
    @Test
    public void theStopItemPushesAStopBillAndTheChangeItemAChangeBillThatIsWrittenBack() {
        // The contract is built in code with status E and one row holding three distinct amounts,
        // so the change bill's figures show which of them it takes.
        Fixtures.load();
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("er_contractbill");
        contract.set("billno", "CT-PUSH-1");
        contract.set("applier", BusinessDataServiceHelper.loadSingle(100001L, "bos_user"));
        contract.set("company", BusinessDataServiceHelper.loadSingle(100001L, "bos_org"));
        contract.set("costcompany", contract.get("company"));
        contract.set("currency", BusinessDataServiceHelper.loadSingle(1L, "bd_currency"));
        contract.set("billstatus", "E");
        DynamicObject row = contract.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("canloanamount", new BigDecimal("500"));
        row.set("orgiexpebalanceamount", new BigDecimal("300"));
        row.set("oriexpnotpayamount", new BigDecimal("400"));
        SaveServiceHelper.save(new DynamicObject[] {contract});

        FormView list = Start.openList("er_contractbill");
        Fixtures.act(list, "listfilter billno CT-PUSH-1", "select 0", "itemclick barstopbill");
        // The stop item's form is the last shown form, and its detail type marks it as a stop
        // bill.
        FormView stop = Start.openChild(list, list.getShownForms().get(list.getShownForms().size() - 1));
        assertEquals("biztype_stopbill", stop.getModel().getValue("detailtype"));
        Fixtures.act(list, "itemclick bar_changea");
        FormShowParameter shown = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("er_contractbill", shown.getFormId());
        // The change item shows er_contractbill itself, not a separate change form, and its show
        // parameter carries a cache page id.
        assertNotNull(((BillShowParameter) shown).getCachePageId());

        // the change bill opens on what the push made, and saves with its link to the contract
        FormView change = Start.openChild(list, shown);
        assertEquals("biztype_changebill", change.getModel().getValue("detailtype"));
        assertEquals("A", change.getModel().getValue("changetype"));
        // entrychangeableamount is 300, which matches the row's orgiexpebalanceamount, not its
        // canloanamount of 500 or its oriexpnotpayamount of 400.
        assertEquals(0, new BigDecimal("300").compareTo(
                (BigDecimal) change.getModel().getValue("entrychangeableamount", 0)));
        Fixtures.act(change, "op save");
        // Saving gives the change bill a number that starts with the er_contractbill- prefix.
        assertTrue(change.getModel().getValue("billno").toString().startsWith("er_contractbill-"));
        Long changeId = (Long) change.getModel().getDataEntity().getPkValue();
        // The conversion tracker records the contract as the source of the saved change bill, and
        // the reloaded contract's changetimes reads 1.
        assertTrue(BFTrackerServiceHelper.findSourceBills("er_contractbill", new Long[] {changeId})
                .get("er_contractbill").contains((Long) contract.getPkValue()));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "er_contractbill").getInt("changetimes"));
        // The returned trace must report the delete operation as a success.
        String deleted = Fixtures.act(change, "op delete");
        assertTrue(deleted, deleted.contains("operation delete: success"));
    }

    /** Saved, a change of type C writes its payment terms back to the contract, one of type D its parties. */
    @Test
    public void aChangeOfTypeCWritesItsTermsBackAndOfTypeDItsParties() {
        Fixtures.load("publicbiz/contractchange.json");
        FormView list = Start.openList("er_contractbill");
        // bar_changec opens a change of type C, which changes the payment terms.
        Fixtures.act(list, "listfilter billno CT-TERM-1", "select 0", "itemclick bar_changec");
        FormView change = Start.openChild(list, list.getShownForms().get(list.getShownForms().size() - 1));
        assertEquals("C", change.getModel().getValue("changetype"));
        // The fixture's term T1 is kept and the new row T2 is appended, so the contract ends up
        // with two terms in that order.
        Fixtures.act(change, "addrow termentry", "set itemcode T2 1", "set itemname 尾款 1", "set itemcontent 验收付300 1", "op save");
        DynamicObjectCollection terms = BusinessDataServiceHelper.loadSingle(8841L, "er_contractbill").getDynamicObjectCollection("termentry");
        assertEquals(2, terms.size());
        assertEquals("T1 首付 签约付 1500", terms.get(0).getString("itemcode") + " " + terms.get(0).getString("itemname") + " "
                + terms.get(0).getString("itemcontent"));
        assertEquals("T2 尾款 验收付300", terms.get(1).getString("itemcode") + " " + terms.get(1).getString("itemname") + " "
                + terms.get(1).getString("itemcontent"));

        // The same list now filters another contract, and bar_changed opens a change of type D,
        // which changes the parties.
        Fixtures.act(list, "listfilter billno CT-PARTY-1", "select 0", "itemclick bar_changed");
        change = Start.openChild(list, list.getShownForms().get(list.getShownForms().size() - 1));
        assertEquals("D", change.getModel().getValue("changetype"));
        // Each party field set here is read back from contract 8842 after the save. partanew
        // arrives there as a reference to supplier 8851.
        Fixtures.act(change, "set partatypenew bd_supplier", "set partanew 8851", "set partother 丙方", "set partanews 新甲方",
                "set partbnews 乙方", "op save");
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(8842L, "er_contractbill");
        assertEquals(8851L, contract.getDynamicObject("partanew").getPkValue());
        assertEquals("bd_supplier 丙方 新甲方 乙方", contract.getString("partatypenew") + " " + contract.getString("partother") + " "
                + contract.getString("partanews") + " " + contract.getString("partbnews"));
    }

    /** Saved in one operation, the change bills of two contracts each write back to their own contract only. */
    @Test
    public void changeBillsOfTwoContractsSavedTogetherWriteBackEachToItsOwnContract() {
        Fixtures.load("publicbiz/contractchange.json");
        FormView list = Start.openList("er_contractbill");
        Fixtures.act(list, "listfilter billno CT-WB-1", "select 0", "itemclick bar_changea");
        FormView first = Start.openChild(list, list.getShownForms().get(list.getShownForms().size() - 1));
        // The first change bill adds a second expense row to CT-WB-1. The second change bill only
        // renames a party on CT-WB-2.
        Fixtures.act(first, "addrow expenseentryentity", "set itemfrom 2 1", "set expenseamount 100 1");
        Fixtures.act(list, "listfilter billno CT-WB-2", "select 0", "itemclick bar_changea");
        FormView second = Start.openChild(list, list.getShownForms().get(list.getShownForms().size() - 1));
        Fixtures.act(second, "set partanews 新甲方B");
        // Both data entities go through one save operation, so the write-back has to keep the two
        // bills apart.
        OperationResult saved = OperationServiceHelper.executeOperate("save", "er_contractbill",
                new DynamicObject[] {first.getModel().getDataEntity(), second.getModel().getDataEntity()}, OperateOption.create());
        assertTrue(saved.getMessage(), saved.isSuccess());
        // 8843 gains the added row, two in all, while 8844 gets the new party name and keeps its
        // single row. Neither change reaches the other contract.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(8843L, "er_contractbill").getDynamicObjectCollection("expenseentryentity").size());
        DynamicObject party = BusinessDataServiceHelper.loadSingle(8844L, "er_contractbill");
        assertEquals("新甲方B", party.getString("partanews"));
        assertEquals(1, party.getDynamicObjectCollection("expenseentryentity").size());
    }

    /** Confirmed, the import flow of the integration platform brings the EAS contracts in, and the list shows them. */
    @Test
    public void importBringsTheEasContractsIntoTheList() {
        Fixtures.load("publicbiz/eascontracts.json");
        FormView list = Start.openList("er_contractbill");
        // The confirm step answers the importdts dialog with yes, which is what starts the import.
        Fixtures.act(list, "itemclick importdts", "confirm importdts yes");
        String rows = ((kd.bos.mvc.list.AbstractListView) list).getCurrentListAllRowCollection().toString();
        assertTrue(rows, rows.contains("billno=HT-EAS-1") && rows.contains("billno=HT-EAS-2"));
        // The last shown message ends with the import summary, which lists both contract numbers.
        assertTrue(list.getShown().toString().endsWith("导入完成：{\"imported\":[\"HT-EAS-1\",\"HT-EAS-2\"]}]"));
    }
}

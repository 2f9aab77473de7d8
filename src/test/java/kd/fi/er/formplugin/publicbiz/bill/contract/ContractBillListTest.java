package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ContractBillListTest {

    /**
     * The list's stop item pushes the chosen contract to a stop bill, its change item to a change bill of its change type (A,
     * the amount); saved, the change bill keeps its link and is written back to the contract.
     */
    @Test
    public void theStopItemPushesAStopBillAndTheChangeItemAChangeBillThatIsWrittenBack() {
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
        FormView stop = Start.openChild(list, list.getShownForms().get(list.getShownForms().size() - 1));
        assertEquals("biztype_stopbill", stop.getModel().getValue("detailtype"));
        Fixtures.act(list, "itemclick bar_changea");
        FormShowParameter shown = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("er_contractbill", shown.getFormId());
        assertNotNull(((BillShowParameter) shown).getCachePageId());

        // the change bill opens on what the push made, and saves with its link to the contract
        FormView change = Start.openChild(list, shown);
        assertEquals("biztype_changebill", change.getModel().getValue("detailtype"));
        assertEquals("A", change.getModel().getValue("changetype"));
        assertEquals(0, new BigDecimal("300").compareTo(
                (BigDecimal) change.getModel().getValue("entrychangeableamount", 0)));
        Fixtures.act(change, "op save");
        assertTrue(change.getModel().getValue("billno").toString().startsWith("er_contractbill-"));
        Long changeId = (Long) change.getModel().getDataEntity().getPkValue();
        assertTrue(BFTrackerServiceHelper.findSourceBills("er_contractbill", new Long[] {changeId})
                .get("er_contractbill").contains((Long) contract.getPkValue()));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "er_contractbill").getInt("changetimes"));
    }

    /** Confirmed, the import flow of the integration platform brings the EAS contracts in, and the list shows them. */
    @Test
    public void importBringsTheEasContractsIntoTheList() {
        Fixtures.load("publicbiz/eascontracts.json");
        FormView list = Start.openList("er_contractbill");
        Fixtures.act(list, "itemclick importdts", "confirm importdts yes");
        String rows = ((kd.bos.mvc.list.AbstractListView) list).getCurrentListAllRowCollection().toString();
        assertTrue(rows, rows.contains("billno=HT-EAS-1") && rows.contains("billno=HT-EAS-2"));
        assertTrue(list.getShown().toString().endsWith("导入完成：{\"imported\":[\"HT-EAS-1\",\"HT-EAS-2\"]}]"));
    }
}

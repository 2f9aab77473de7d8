/*
 * Exercises the asset entry of the public reimbursement bill. One test checks the tax a row
 * derives from its amount and rate. The other checks that deleting an asset row also removes the
 * invoice-link rows that point at it by detail id, while links to other asset rows stay.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class PublicReimAssetBillEditTest {

    /** An asset row of 1000.00 at a 13.5% rate takes 135.00 tax. */
    @Test
    public void anAssetRowsTaxIsTheAmountAtTheFullRate() {
        FormView view = Start.open("er_publicreimbursebill", null);
        Fixtures.act(view, "addrow assetentry", "set assetcurrency 1 0", "set assettaxrate 13.5 0", "set assetorientryamount 1000 0");
        // assertEquals on BigDecimal also compares scale, so the tax must come back exactly as
        // 135.00.
        assertEquals(new BigDecimal("135.00"), view.getModel().getValue("assettaxamount", 0));
    }

    @Test
    public void deletingAnAssetRowDropsItsInvoiceLinks() {
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bos_org");
        SaveServiceHelper.save(new DynamicObject[] {company});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_publicreimbursebill");
        bill.set("billno", "PR-ASSET-1");
        bill.set("company", company);
        bill.set("costcompany", company);
        DynamicObjectCollection assets = bill.getDynamicObjectCollection("assetentry");
        assets.addNew();
        assets.addNew();
        // The first save gives both asset rows their keys, which the link rows below refer to.
        SaveServiceHelper.save(new DynamicObject[] {bill});
        Object first = assets.get(0).getPkValue();
        Object second = assets.get(1).getPkValue();
        DynamicObjectCollection links = bill.getDynamicObjectCollection("assetandinvoiceitem");
        links.addNew().set("assetdetailid", first);
        links.addNew().set("assetdetailid", second);
        // Three links in all: two point to the first asset row and one to the second.
        links.addNew().set("assetdetailid", first);
        SaveServiceHelper.save(new DynamicObject[] {bill});

        FormView view = Start.open("er_publicreimbursebill", bill.getPkValue());
        // Deleting asset row 0 should drop both links that carry its key.
        view.getModel().deleteEntryRow("assetentry", 0);
        DynamicObjectCollection left = view.getModel().getEntryEntity("assetandinvoiceitem");
        // Only the link to the second asset row remains, and one asset row is left.
        assertEquals(1, left.size());
        assertEquals(second, left.get(0).get("assetdetailid"));
        assertEquals(1, view.getModel().getEntryRowCount("assetentry"));
    }
}

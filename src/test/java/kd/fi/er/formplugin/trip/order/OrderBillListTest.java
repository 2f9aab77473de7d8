/*
 * Checks that clicking the application number of a plane order on its list opens the trip request
 * with the matching bill number, as a bill form carrying that request's key.
 */
package kd.fi.er.formplugin.trip.order;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.AbstractListView;
import kd.fi.er.formplugin.trip.BehindLicence;

public class OrderBillListTest {

    @Test
    public void theApplicationNumberOfAnOrderOpensItsTripRequest() {
        DynamicObject request = BehindLicence.save("er_tripreqbill", "billno", "TRQ-OL-1");
        BehindLicence.save("er_planebill", "ordernum", "OL-1", "oabillnum", "TRQ-OL-1", "totalamount", new BigDecimal("880"));

        AbstractListView list = (AbstractListView) BehindLicence.openList("er_planebill");
        // The row stays -1 if the order is not on the list; if several rows match, the last one
        // wins.
        int row = -1;
        for (int i = 0; i < list.getData().size(); i++) {
            if ("OL-1".equals(list.getData().get(i).get("ordernum"))) {
                row = i;
            }
        }
        list.hyperLinkClick("oabillnum", row);

        List<FormShowParameter> shown = list.getShownForms();
        // The last shown form is the one the click opened, and it must be a BillShowParameter for
        // the cast to hold.
        BillShowParameter opened = (BillShowParameter) shown.get(shown.size() - 1);
        assertEquals("er_tripreqbill", opened.getFormId());
        // Both keys are compared as text, so a Long key and a String key with the same digits
        // match.
        assertEquals(String.valueOf(request.getPkValue()), String.valueOf(opened.getPkId()));
    }
}

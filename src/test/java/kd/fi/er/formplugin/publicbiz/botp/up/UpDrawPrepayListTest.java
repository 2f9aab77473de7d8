/*
 * Opens a new public reimbursement bill and sets a user as its payee. It saves two prepayment
 * bills in the bill's cost company, one for that payee and one for another user. It then runs the
 * draw-prepayment operation and checks that the select list it opens shows only the payee's
 * prepayment.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class UpDrawPrepayListTest {

    /**
     * Builds, saves and returns an entity from alternating field-name and value pairs; an odd
     * count fails at values[i + 1].
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    @Test
    public void drawListShowsThePayeesPrepaymentsOnly() {
        FormView reim = Start.open("er_publicreimbursebill", null);
        // Takes the new bill's default cost company, so both prepayments share it and only their
        // payee differs.
        Object company = reim.getModel().getValue("costcompany");
        DynamicObject payee = save("bos_user", "number", "U-PP-1");
        DynamicObject other = save("bos_user", "number", "U-PP-2");
        reim.getModel().setValue("billpayertype", "bos_user");
        reim.getModel().setValue("billpayerid", payee);
        DynamicObject mine = save("er_prepaybill", "billno", "PP-DRAW-1", "costcompany", company, "billpayerid", payee);
        save("er_prepaybill", "billno", "PP-DRAW-2", "costcompany", company, "billpayerid", other);

        // the draw opens the source's select list, with its list plug-ins
        Fixtures.act(reim, "op draw_prepay");
        // The last shown form is the list opened by the draw; it is opened as a child of the
        // reimbursement.
        AbstractListView list = (AbstractListView) Start.openChild(reim, reim.getShownForms().get(reim.getShownForms().size() - 1));
        // Loads the list rows before they are read.
        list.refresh();
        List<Object> shown = new ArrayList<>();
        for (DynamicObject r : list.getData()) {
            // Keeps only this test's prepayments and ignores any other stored rows.
            if (String.valueOf(r.get("billno")).startsWith("PP-DRAW-")) {
                shown.add(r.get("billno"));
            }
        }
        // One row is expected: the payee's prepayment.
        assertEquals(1, shown.size());
        assertEquals(mine.getString("billno"), shown.get(0));
    }
}

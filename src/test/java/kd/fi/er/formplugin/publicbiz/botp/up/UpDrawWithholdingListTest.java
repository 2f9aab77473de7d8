/*
 * Opens a new public reimbursement bill and saves three withholding bills. Two are in the bill's
 * cost company and one is in another company. One reimbursement row already references the entry
 * of one of the same-company bills. Running the draw-withholding operation must then list only the
 * withholding bill that is neither held nor in the other company.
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

public class UpDrawWithholdingListTest {

    /**
     * Saves a withholding bill with one empty expense row, whose key a reimbursement row can
     * reference.
     */
    private static DynamicObject withholding(String billno, Object costcompany) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_withholdingbill");
        bill.set("billno", billno);
        bill.set("costcompany", costcompany);
        bill.getDynamicObjectCollection("expenseentryentity").addNew();
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    @Test
    public void drawListHidesEntriesTheReimbursementAlreadyHoldsAndOtherCompanies() {
        FormView reim = Start.open("er_publicreimbursebill", null);
        // The same-company bills use the reimbursement's default cost company, and WH-OTHER goes
        // to a fresh organisation.
        Object company = reim.getModel().getValue("costcompany");
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("bos_org");
        SaveServiceHelper.save(new DynamicObject[] {other});
        DynamicObject drawn = withholding("WH-DRAWN", company);
        DynamicObject open = withholding("WH-OPEN", company);
        withholding("WH-OTHER", other);
        int row = reim.getModel().createNewEntryRow("withholdingentry");
        // A withholding row that carries the key of WH-DRAWN's entry marks that entry as already
        // held by this reimbursement.
        reim.getModel().setValue("whsrcentryid",
                drawn.getDynamicObjectCollection("expenseentryentity").get(0).getPkValue(), row);

        // the draw opens the source's select list, with its list plug-ins
        Fixtures.act(reim, "op draw_withholding");
        // The last shown form is the select list opened by the draw, opened as a child of the
        // reimbursement.
        AbstractListView list = (AbstractListView) Start.openChild(reim, reim.getShownForms().get(reim.getShownForms().size() - 1));
        List<Object> shown = new ArrayList<>();
        for (DynamicObject r : list.getData()) {
            // Keeps only this test's withholding bills.
            if (String.valueOf(r.get("billno")).startsWith("WH-")) {
                shown.add(r.get("billno"));
            }
        }
        // WH-DRAWN is already held and WH-OTHER belongs to another company, which leaves only
        // WH-OPEN.
        assertEquals(1, shown.size());
        assertEquals(open.getString("billno"), shown.get(0));
    }
}

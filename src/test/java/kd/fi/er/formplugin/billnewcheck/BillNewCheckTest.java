package kd.fi.er.formplugin.billnewcheck;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class BillNewCheckTest {

    private static String openNewAs(Object userId, String formId) {
        String signedIn = RequestContext.get().getUserId();
        RequestContext.get().setUserId(String.valueOf(userId));
        try {
            FormView view = Start.open(formId, null);
            assertTrue(view.isRefused());
            return view.getShown().toString();
        } finally {
            RequestContext.get().setUserId(signedIn);
        }
    }

    private static DynamicObject user(String number, Object dept, String position) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", number);
        user.set("name", number);
        if (dept != null) {
            DynamicObject row = user.getDynamicObjectCollection("entryentity").addNew();
            row.set("dpt", BusinessDataServiceHelper.loadSingle(dept, "bos_org"));
            row.set("position", position);
            row.set("ispartjob", Boolean.FALSE);
        }
        SaveServiceHelper.save(new DynamicObject[] {user});
        return user;
    }

    @Test
    public void newBillOfAUserWithoutCompanyOrMainPositionIsRefused() {
        Fixtures.load();
        assertTrue(openNewAs(user("nodept", null, null).getPkValue(), "er_dailyloanbill").contains("申请人公司为空"));
        String noPosition = openNewAs(user("nopos", 100002L, "").getPkValue(), "er_repaymentbill");
        assertTrue(noPosition, noPosition.contains("主职位为空"));
    }
}

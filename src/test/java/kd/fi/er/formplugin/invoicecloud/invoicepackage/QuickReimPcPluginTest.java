package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QuickReimPcPluginTest {

    @Test
    public void aUserWithoutCompanyIsAskedToSwitchCompanyAndGetsNoBusinessItems() {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "quick-nocompany");
        user.set("name", "quick-nocompany");
        SaveServiceHelper.save(new DynamicObject[] {user});
        String signedIn = RequestContext.get().getUserId();
        RequestContext.get().setUserId(String.valueOf(user.getPkValue()));
        FormView view;
        try {
            view = Start.open("er_quickreimpc", null);
        } finally {
            RequestContext.get().setUserId(signedIn);
        }
        assertFalse(view.isRefused());
        String shown = view.getShown().toString();
        assertTrue(shown, shown.contains("当前公司未找到可用的费用承担公司，请切换公司"));
        assertTrue(shown, shown.contains("未找到申请人公司"));
        assertEquals(Boolean.FALSE, view.getVisible().get("more"));
        assertEquals(null, view.getPageCache().get("reimconfig"));
    }
}

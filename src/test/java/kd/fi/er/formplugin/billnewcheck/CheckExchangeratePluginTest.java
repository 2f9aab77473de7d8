package kd.fi.er.formplugin.billnewcheck;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class CheckExchangeratePluginTest {

    @Test
    public void anEntryCurrencyWithoutARateToTheBillCurrencyIsWarnedOf() {
        DynamicObject usd = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        usd.set("number", "USD-NORATE");
        SaveServiceHelper.save(new DynamicObject[] {usd});
        FormView view = Start.open("er_dailyreimbursebill", null);
        String printed = Fixtures.act(view, "addrow expenseentryentity", "pick entrycurrency " + usd.getPkValue() + " 0");
        assertTrue(printed, printed.contains("该币种在汇率表中没有对应的汇率"));
    }
}

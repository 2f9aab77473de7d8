package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ContractBillEditTest {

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
        frozen.invokeOperation("pushtoprepay", OperateOption.create());
        assertTrue(frozen.getShown().toString(), frozen.getShown().toString().contains("冻结状态"));

        FormView approved = openContract("E");
        approved.invokeOperation("pushtoprepay", OperateOption.create());
        assertFalse(approved.getShown().toString().contains("冻结状态"));
    }

    @Test
    public void aChangeDateBeforeTheSigningIsWarnedOf() throws Exception {
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        FormView view = openContract("E");
        view.getModel().setValue("signdate", day.parse("2026-05-01"));
        view.getModel().setValue("changedate", day.parse("2026-06-01"));
        assertFalse(view.getShown().toString().contains("变更日期不能早于签订日期"));
        view.getModel().setValue("changedate", day.parse("2026-04-01"));
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("变更日期不能早于签订日期"));
    }
}

package kd.fi.er.formplugin.publicbiz.bill.withholding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ExpenseWithholdingBillEditTest {

    /**
     * Compares by value, so a difference of scale alone does not fail.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void aDownstreamWithholdingOpensWithItsNetPriceAndIsNotChanged() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_withholdingbill");
        bill.set("billno", "WH-DOWN-1");
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        // Setting a source bill id on the row gives a bill that the form reports as downstream, so
        // isdownbill is TRUE.
        row.set("wbsrcbillid", "4711");
        row.set("expeapproveamount", new BigDecimal("113"));
        row.set("approvetax", new BigDecimal("13"));
        row.set("deductibletax", new BigDecimal("10"));
        row.set("expenseamount", new BigDecimal("113"));
        row.set("taxamount", new BigDecimal("13"));
        SaveServiceHelper.save(new DynamicObject[] {bill});

        FormView view = Start.open("er_withholdingbill", bill.getPkValue());
        IDataModel model = view.getModel();
        assertEquals(Boolean.TRUE, model.getValue("isdownbill"));
        // The net price is the approved amount less the approved tax, 113 − 13 = 100. The
        // deductible tax of 10 is not what is taken off.
        assertAmount("100", model.getValue("price", 0));
        assertAmount("100", model.getValue("orientryamount", 0));
        // Opening the bill sets derived values but must leave the model unchanged.
        assertFalse(model.getDataChanged());
    }

    @Test
    public void aWriteOffWithholdingIsNotCopied() {
        FormView view = Start.open("er_withholdingbill", null);
        view.getModel().setValue("iswriteoff", Boolean.TRUE);
        view.invokeOperation("copy", OperateOption.create());
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("冲销预提单，不能复制"));
    }

    /** With the cost bearers kept on the rows, a row without its department is not submitted; the message names the rows by their caption. */
    @Test
    public void aRowWithoutItsCostDepartmentIsNamedByItsEntrysCaption() {
        // The parameter is set for org 100001. The finally block always unsets it, even when the
        // test fails.
        DynamicObject param = Fixtures.parameter(100001L, "expensesassumeshowtypes", "2");
        try {
            Fixtures.load("publicbiz/withholdingrow.json");
            String printed = Fixtures.act(Start.open("er_withholdingbill", 36801L), "op submit");
            // Row 1 in the message is the fixture bill's first expense row.
            assertTrue(printed, printed.contains("请填写“费用明细”第1行“费用承担部门”字段。"));
        } finally {
            Fixtures.unset(param);
        }
    }
}

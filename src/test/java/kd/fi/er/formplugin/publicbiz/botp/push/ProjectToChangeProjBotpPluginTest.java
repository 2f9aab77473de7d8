/*
 * Pushes a saved project bill to a new project bill and checks two running totals on the generated
 * change row. The tax total is the sum of the source row's three tax figures, and the currency
 * approved amount is its approved amount times its exchange rate.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectToChangeProjBotpPluginTest {

    /**
     * Compares with compareTo, so scale is ignored, and puts the actual value in the failure
     * message; a value that is not a BigDecimal fails with a ClassCastException.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(String.valueOf(actual), 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void aChangeProjectCarriesTheRunningTotalsOfItsProjectRow() {
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("er_applyprojectbill");
        project.set("billno", "PJ-PUSH-1");
        DynamicObject row = project.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("taxamount", new BigDecimal("10"));
        row.set("changetaxamount", new BigDecimal("5"));
        row.set("oriexpapplyprotaxamount", new BigDecimal("30"));
        row.set("expeapproveamount", new BigDecimal("113"));
        row.set("exchangerate", new BigDecimal("7"));
        // Sets quote type 0 alongside rate 7, the inputs of the converted amount checked below.
        row.set("expquotetype", "0");
        SaveServiceHelper.save(new DynamicObject[] {project});

        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("er_applyprojectbill");
        args.setTargetEntityNumber("er_applyprojectbill");
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(project.getPkValue())));
        // Source and target are the same entity, so the push yields a change bill of the project
        // bill.
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject changed = result.loadTargetDataObjects(null, null).get(0).getDynamicObjectCollection("expenseentryentity").get(0);
        // 45 = 10 tax + 5 changed tax + 30 applied tax.
        assertAmount("45", changed.get("actaxamount"));
        // 791 = 113 approved amount × 7 exchange rate.
        assertAmount("791", changed.get("acexpeapprovecurramount"));
    }
}

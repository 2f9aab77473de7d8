/*
 * Pushes a saved contract bill to a new contract bill through the conversion service. It checks
 * two per-row values on the generated target: the changeable amount is the least of three balances
 * on the source row, and the loanable amount starts at zero.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ContractToChangeContractBotpPluginTest {

    @Test
    public void changeContractMayChangeTheLeastOfTheContractBalances() {
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("er_contractbill");
        contract.set("billno", "CT-CHG-1");
        DynamicObjectCollection rows = contract.getDynamicObjectCollection("expenseentryentity");
        DynamicObject row = rows.addNew();
        // The only row has three balances: 500 loanable, 300 balance and 400 unpaid.
        row.set("canloanamount", new BigDecimal("500"));
        row.set("orgiexpebalanceamount", new BigDecimal("300"));
        row.set("oriexpnotpayamount", new BigDecimal("400"));
        SaveServiceHelper.save(new DynamicObject[] {contract});

        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("er_contractbill");
        // Source and target are the same entity, so the push yields a change contract of the same
        // bill type.
        args.setTargetEntityNumber("er_contractbill");
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(contract.getPkValue())));
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        assertTrue(result.getMessage(), result.isSuccess());
        // Loads the generated targets; one selected contract is expected to give exactly one.
        List<DynamicObject> targets = result.loadTargetDataObjects(null, null);
        assertEquals(1, targets.size());
        DynamicObject target = targets.get(0).getDynamicObjectCollection("expenseentryentity").get(0);
        // min(500, 300, 400) = 300.
        assertEquals(0, new BigDecimal("300").compareTo(target.getBigDecimal("entrychangeableamount")));
        // The target's loanable amount is zero rather than the source's 500.
        assertEquals(0, BigDecimal.ZERO.compareTo(target.getBigDecimal("canloanamount")));
    }
}

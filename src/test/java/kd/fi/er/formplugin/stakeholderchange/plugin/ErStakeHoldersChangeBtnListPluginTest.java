/*
 * Pushes one prepayment bill to a stakeholder change bill and saves that change in status B. It
 * then runs the push-stakeholders operation from the prepayment list. For the bill with that
 * change, the operation is cancelled with a message that a change process already exists. For a
 * second prepayment with no change bill, it is not cancelled.
 */
package kd.fi.er.formplugin.stakeholderchange.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Start;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ErStakeHoldersChangeBtnListPluginTest {

    /**
     * Returns the list index of the bill with the given key and fails the test if the bill is not
     * listed.
     */
    private static int rowOf(AbstractListView list, Object pk) {
        for (int i = 0; i < list.getData().size(); i++) {
            if (pk.equals(list.getData().get(i).getPkValue())) {
                return i;
            }
        }
        throw new AssertionError("bill not listed");
    }

    @Test
    public void anOpenChangeBillStopsAnotherStakeholderChange() {
        DynamicObject prepay = BusinessDataServiceHelper.newDynamicObject("er_prepaybill");
        prepay.set("billno", "PP-SH-1");
        SaveServiceHelper.save(new DynamicObject[] {prepay});
        DynamicObject free = BusinessDataServiceHelper.newDynamicObject("er_prepaybill");
        free.set("billno", "PP-SH-2");
        SaveServiceHelper.save(new DynamicObject[] {free});

        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("er_prepaybill");
        args.setTargetEntityNumber("er_stakeholderchangebill");
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(prepay.getPkValue())));
        ConvertOperationResult pushed = ConvertServiceHelper.push(args);
        assertTrue(pushed.getMessage(), pushed.isSuccess());
        DynamicObject change = pushed.loadTargetDataObjects(null, null).get(0);
        // The change bill is saved in status B, which is the state this test expects to block a
        // second push.
        change.set("billstatus", "B");
        assertTrue(OperationServiceHelper.executeOperate("save", "er_stakeholderchangebill", new DynamicObject[] {change},
                OperateOption.create()).isSuccess());

        AbstractListView list = (AbstractListView) Start.openList("er_prepaybill");
        // Selects the prepayment that already has a change bill.
        list.select(rowOf(list, prepay.getPkValue()));
        list.invokeOperation("pushstakeholders", OperateOption.create());
        // The list reports the operation as cancelled and shows the reason.
        assertTrue(list.getShown().toString(), list.getShown().toString().contains("pushstakeholders cancelled"));
        assertTrue(list.getShown().toString().contains("对应单据已存在变更申请流程"));

        // Records how many messages exist so far, so the second check reads only the new ones.
        int shown = list.getShown().size();
        // Clears the first selection, so only the free prepayment is pushed.
        list.clearSelection();
        list.select(rowOf(list, free.getPkValue()));
        list.invokeOperation("pushstakeholders", OperateOption.create());
        // None of the new messages may mention a cancellation.
        assertFalse(list.getShown().subList(shown, list.getShown().size()).toString().contains("cancelled"));
    }
}

/*
 * Blocks unaudit of public reimbursement bills from the list when ShareBillService reports a
 * downstream share bill for the selected ids. beforeDoOperation hands each operation to
 * checkHasBeforeShareBill, which lets other operations and empty selections through. Otherwise it
 * gathers the selected primary keys as Long, then shows a tip, sets er_unauditmsg to CANCEL and
 * cancels the operation.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.business.share.ShareBillService;

public class PublicReimburseLayoutListPlugin extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	super.beforeDoOperation(args);
    	checkHasBeforeShareBill(args);
    }
    
    private void checkHasBeforeShareBill(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        ListSelectedRowCollection rows = source.getListSelectedData();
        String operateKey = source.getOperateKey();
        if (operateKey.equals("unaudit")) {
            if (rows.isEmpty()) {
                return;
            }
            Long[] billIds = new Long[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                billIds[i] = (Long) rows.get(i).getPrimaryKeyValue();
            }
            // 判断是否存在下游费用分摊单， 有分摊单时禁止反审核
    		boolean hasBeforeShareBill = ShareBillService.checkHasBeforeShareBill("er_publicreimbursebill", billIds);
    		if (hasBeforeShareBill) {
    			getView().showTipNotification(ResManager.loadKDString("存在下游单据，无法反审核。", "PublicReimburseLayoutListPlugin_0", "fi-er-formplugin",
                        new Object[] {}));
                    // The option variable goes with the operation, so any code that reads
                    // er_unauditmsg sees CANCEL along with the cancel flag.
                    source.getOption().setVariableValue("er_unauditmsg", "CANCEL");
                    args.setCancel(true);
                    return;
            }
        }
        
    }
}

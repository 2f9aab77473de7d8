/*
 * Stops a batch unaudit of trip reimbursement bills from the list when any selected bill already
 * has downstream share bills. Before every list operation the plugin reads the operation key. For
 * "unaudit" it collects the selected primary keys and asks the share-bill service. On a hit it
 * shows a tip, sets the er_unauditmsg option to CANCEL and cancels the operation.
 */
package kd.fi.er.formplugin.trip;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.business.share.ShareBillService;

public class TripReimburseLayoutListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        checkHasBeforeShareBill(args);
    }

    private void checkHasBeforeShareBill(BeforeDoOperationEventArgs args) {
        FormOperate source = ((FormOperate) args.getSource());
        ListSelectedRowCollection rows = source.getListSelectedData();
        String operateKey = source.getOperateKey();
        //批量反审批
        if (operateKey.equals("unaudit")) {
            //仅处理选中数据
            if (rows.isEmpty()) {
                return;
            }
            //获取本次操作的主键ID
            Long[] billIds = new Long[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                // Each primary key is cast to Long, so rows on this list must carry Long keys or
                // the cast throws.
                billIds[i] = (Long) rows.get(i).getPrimaryKeyValue();
            }
            boolean hasBeforeShareBill = ShareBillService.checkHasBeforeShareBill("er_tripreimbursebill", billIds);
            if (hasBeforeShareBill) {
                //存在下游单据时提示并取消反审核
                getView().showTipNotification(ResManager.loadKDString("存在下游单据，无法反审核。", "TripReimburseLayoutListPlugin_0", "fi-er-formplugin", new Object[0]));
                source.getOption().setVariableValue("er_unauditmsg", "CANCEL");
                args.setCancel(true);
                return;
            }
        }

    }
}

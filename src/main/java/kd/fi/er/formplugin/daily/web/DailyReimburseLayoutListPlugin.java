/*
 * Before a list operation runs, checks the unaudit operation against downstream share bills. For
 * unaudit, the primary keys of the selected rows are passed to
 * ShareBillService.checkHasBeforeShareBill for er_dailyreimbursebill. When that returns true, a
 * tip is shown, the operation option er_unauditmsg is set to CANCEL and the operation is
 * cancelled. Every other operation passes through unchanged.
 */
package kd.fi.er.formplugin.daily.web;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.business.share.ShareBillService;

/**
 * @description: 报销单列表插件 主要处理列表操作按钮动作
 */
public class DailyReimburseLayoutListPlugin extends AbstractListPlugin{

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        checkHasBeforeShareBill(args);
    }

    private void checkHasBeforeShareBill(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        ListSelectedRowCollection rows = source.getListSelectedData();
        String operateKey = source.getOperateKey();
        if ( operateKey.equals("unaudit")) {
            // With no rows selected, no check is made and the unaudit proceeds.
            if(rows.isEmpty()){
                return;
            }
            Long[] billIds = new Long[rows.size()];
            for (int i = 0; i < rows.size(); ++i) {
                // Each selected row's primary key is cast to Long to build the id array sent to
                // the service.
                billIds[i] = (Long) rows.get(i).getPrimaryKeyValue();
            }

            boolean hasBeforeShareBill = ShareBillService.checkHasBeforeShareBill("er_dailyreimbursebill", billIds);
            if(hasBeforeShareBill){
                this.getView().showTipNotification(ResManager.loadKDString("存在下游单据，无法反审核。", "DailyReimburseLayoutListPlugin_0",
                        "fi-er-formplugin", new Object[0]));
                // Besides cancelling the event, this records CANCEL under er_unauditmsg on the
                // operation's option.
                source.getOption().setVariableValue("er_unauditmsg", "CANCEL");
                args.setCancel(true);
                return;
            }


        }
    }
}

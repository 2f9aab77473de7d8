package kd.fi.er.opplugin.trip;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Deletes monthly checking bills (operation delete of er_checkingbill): a bill with settlement
 * details (rows of its detail form, formid, whose checkingbillnum is its number) is not deleted.
 */
public class CheckingBillDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            String formid = bill.getString("formid");
            // A bill without a formid has nowhere to look for details and is deleted. Otherwise,
            // any detail row carrying its number blocks it.
            if (StringUtils.isNotBlank(formid) && QueryServiceHelper.exists(formid,
                    new QFilter[] {new QFilter("checkingbillnum", "=", bill.getString("billnum"))})) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("月结账单存在结算明细，不能删除。", "CheckingBillDeleteOp_1", "fi-er-opplugin"));
                // The first bill with details cancels the whole delete, including the other
                // selected bills.
                return;
            }
        }
    }
}

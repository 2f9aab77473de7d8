/*
 * Supplies a default unaudit guard for billing pool forms. Before an unaudit runs, it loads each
 * bill linked in the voucher entries and cancels the click with a tip if any of them is not in
 * status H.
 */
package kd.fi.er.formplugin.billingpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

public interface IBillingPoolPlugin {


    /**
     * 存在非“已审核”状态的关联单据时，提示不能反审核并取消操作
     */
    default void unAudit(DynamicObject bill, IFormView view, BeforeItemClickEvent evt){
        String billIds = bill.getString("relbill");
        // Only bills with a non-blank relbill value are checked. Otherwise the click passes
        // unchanged.
        if (StringUtils.isNotBlank(billIds)){
            DynamicObjectCollection voucherEntry = bill.getDynamicObjectCollection("voucherentity");
            if (CollectionUtils.isNotEmpty(voucherEntry)){

                for (DynamicObject dynamicObject : voucherEntry) {
                    String billId = dynamicObject.getString("relbillid");
                    String billType = dynamicObject.getString("entityid");
                    // Entries lacking either an id or an entity type are skipped.
                    if (StringUtils.isNotBlank(billId)  && StringUtils.isNotBlank(billType)){
                        DynamicObject relBill = BusinessDataServiceHelper.loadSingle(billId, billType);
                        // The first related bill whose status isn't H shows the tip, cancels the
                        // event and ends the check, so later entries are not loaded.
                        if (!"H".equals(relBill.getString("billstatus"))) {
                            view.showTipNotification(ResManager.loadKDString("单据状态不是“已审核”或是报销单同步单据或存在下游非废弃单据，无法反审核。", "BillingPoolPlugin_4", "fi-er-formplugin"));
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }
}

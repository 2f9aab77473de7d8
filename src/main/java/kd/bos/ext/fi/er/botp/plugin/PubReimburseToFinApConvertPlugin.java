/*
 * Conversion plugin for pushing public reimbursements to payable bills, which inverts the sibling
 * plugin's payable check and tidies the converted bills. The base class supplies the parameter
 * lookup and receives getPayable and getFilterDesc. After conversion, afterConvert runs over every
 * generated ap_finapbill and copies one core bill number onto all of its detail rows.
 */
package kd.bos.ext.fi.er.botp.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public class PubReimburseToFinApConvertPlugin extends AbstractPubReimburseConvertPlugin {
    @Override
    protected boolean getPayable(Map.Entry<Long, List<Object>> entry) {
        // True only when the parameter result equals false, so this plugin passes exactly the
        // companies the cash-payment plugin rejects.
        return Boolean.FALSE.equals(getBoolParamResult(entry.getKey(), ISPUBLICREIM_TO_PAYABLE));
    }

    @Override
    protected String getFilterDesc() {
        return ResManager.loadKDString("申请公司未启用生成应付单参数，不能下推生成应付单。", "PubReimburseToFinApConvertPlugin_0", "fi-er-formplugin");
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("ap_finapbill");
        for (ExtendedDataEntity entity : entities) {
            DynamicObject finApBill = entity.getDataEntity();
            DynamicObjectCollection entries = finApBill.getDynamicObjectCollection("detailentry");
            if(null == entries || entries.isEmpty()){
                continue;
            }
            String corebillno = entries.get(0).getString("corebillno");
            if(null == corebillno || corebillno.trim().isEmpty()){
                continue;
            }
            // The first row's value is written to every row, including the first; rows holding
            // "X", null and "Y" all end up with "X".
            for (DynamicObject entry:entries) {
                entry.set("corebillno", corebillno);
            }
        }
    }
}

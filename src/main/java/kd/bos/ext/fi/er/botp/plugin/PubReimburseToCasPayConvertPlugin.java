/*
 * Supplies the base public-reimbursement conversion plugin with a payable check equal to the
 * company's ISPUBLICREIM_TO_PAYABLE parameter result, and a localized filter description.
 */
package kd.bos.ext.fi.er.botp.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class PubReimburseToCasPayConvertPlugin extends AbstractPubReimburseConvertPlugin {

    @Override
    protected boolean getPayable(Map.Entry<Long, List<Object>> entry) {
        // The company id is the entry key; the parameter result is returned unchanged.
        return getBoolParamResult(entry.getKey(), ISPUBLICREIM_TO_PAYABLE);
    }

    @Override
    protected String getFilterDesc() {
        return ResManager.loadKDString("申请公司已启用生成应付单参数，无法直接付款。", "PubReimburseToCasPayConvertPlugin_0", "fi-er-formplugin");
    }
}

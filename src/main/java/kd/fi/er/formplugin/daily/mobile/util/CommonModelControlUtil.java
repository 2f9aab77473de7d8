package kd.fi.er.formplugin.daily.mobile.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * Model defaults of the mobile daily expense bills.
 */
public class CommonModelControlUtil {

    private CommonModelControlUtil() {
    }

    /**
     * A new bill is filled from the current user's defaults (applier, departments, companies,
     * currency), extensions included, and its applier card is shown. A missing currency or
     * company is reported but does not stop the page.
     */
    public static void initPage(IDataModel model, IFormView view) {
        // Only a bill without an applier is filled, so an opened bill keeps its values.
        if (model.getValue("applier") == null) {
            Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
            Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(currentUserId);
            // Extensions may change the defaults before they are put into the model.
            CoreBaseBillServiceHelper.extService(view, billMap);
            CoreBaseBillServiceHelper.initObjByMap(model, billMap);
            // Checked after filling, so a currency supplied by an extension counts.
            if (model.getValue("currency") == null) {
                view.showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币。", "CommonModelControlUtil_0", "fi-er-formplugin"));
            }
            if (model.getValue("company") == null) {
                view.showErrorNotification(ResManager.loadKDString("申请人公司不能为空。", "CommonModelControlUtil_1", "fi-er-formplugin"));
            }
        }
        // The applier card is set up for every bill, new or not.
        CommonViewControlUtil.initViewUserInfo(model, view);
    }
}

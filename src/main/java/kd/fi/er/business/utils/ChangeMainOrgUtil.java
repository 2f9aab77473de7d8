package kd.fi.er.business.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * Changing the applier (and so the department) of a bill.
 */
public class ChangeMainOrgUtil {

    private ChangeMainOrgUtil() {
    }

    /**
     * The question to ask before the change when the new department belongs to another company
     * than the bill; empty when it does not.
     */
    public static String confirmMessage(IDataModel model, IFormView view) {
        Object dept = model.getValue("org");
        IFormView parent = view.getParentView();
        // There is no question when the department is not a base-data object, there is no parent
        // form, or the parent has no company field.
        if (!(dept instanceof DynamicObject) || parent == null || parent.getModel().getProperty("company") == null) {
            return "";
        }
        Long newCompanyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) ((DynamicObject) dept).getPkValue());
        Long oldCompanyId = ErCommonUtils.getPk(parent.getModel().getValue("company"));
        // No company on the parent, or a department of the same company, needs no confirmation.
        // Callers take the empty string as go ahead.
        if (oldCompanyId == null || Objects.equals(oldCompanyId, newCompanyId)) {
            return "";
        }
        return ResManager.loadKDString("切换后单据的公司将发生变化，与公司相关的信息将重新获取，是否继续？", "ChangeMainOrgUtil_0",
            "fi-er-business");
    }
}

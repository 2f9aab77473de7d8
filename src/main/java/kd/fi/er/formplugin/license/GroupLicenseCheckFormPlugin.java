/*
 * Cancels the opening of a form when the license check fails for the feature group code that each
 * subclass supplies. The group ESC_IFR is exempt from this check.
 */
package kd.fi.er.formplugin.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 特性分组许可校验处理类
 *
 */
public abstract class GroupLicenseCheckFormPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(GroupLicenseCheckFormPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter formShowParameter = e.getFormShowParameter();
        String billFormId = formShowParameter.getFormId();
        // For list views, the logged form id is the bill form that the list shows, not the list
        // form itself; this id is used only in the log line.
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter parameter = (ListShowParameter) formShowParameter;
            billFormId = parameter.getBillFormId();
        }
        String groupNumber = getGroupNumber();
        // Returning here leaves the open event uncancelled, so forms of this group always open.
        if ("ESC_IFR".equals(groupNumber)) { // 该分组不做许可校验
            return;
        }
        logger.info(String.format(ResManager.loadKDString("检查特性分组许可, groupNumber=%1$s, billFormId=%2$s", "GroupLicenseCheckFormPlugin_0", "fi-er-formplugin", new Object[0]), groupNumber, billFormId));
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(groupNumber);

        Boolean hasLicense = checkResult.getHasLicense();
        logger.info("许可结果为: " + hasLicense);
        // The check result's message is set as the cancel message whether or not the form is
        // cancelled.
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());

    }

    abstract String getGroupNumber(); // 特性分组编码
}

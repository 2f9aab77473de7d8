/*
 * Stops a form from opening unless the ESC_ENT perform-group license check passes: preOpenForm
 * asks the license service before the form shows and cancels the open when no license is reported.
 */
package kd.fi.er.formplugin.base;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 专属表单，检查权限专用插件
 *
 */
public class ErCheckPermissionPlugin extends AbstractFormPlugin {
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		 // 检查央国企招待/会议费管理分组许可
        checkSpeciality(e, "ESC_ENT",
                ResManager.loadKDString("没有央国企招待/会议费管理分组许可，请联系管理员。", "ErCheckPermissionPlugin_0",
                        "fi-er-formplugin", new Object[0]));
	}
	
	 public void checkSpeciality(PreOpenFormEventArgs e, String number, String msg) {
		LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(number);
	    // Cancel follows the license flag, but the message and cancel form parameter below are set
	    // on every call, licensed or not.
	    e.setCancel(!checkResult.getHasLicense()); // 没有开通，标记取消
	    e.setCancelMessage(msg);
	    e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }
}

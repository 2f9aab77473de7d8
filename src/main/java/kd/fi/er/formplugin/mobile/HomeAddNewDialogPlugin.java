/*
 * Drives a mobile "add new" menu in which a static table maps each menu item key to the mobile
 * bill form it opens, with fixed custom parameters. On binding, it shows the robot item only when
 * the user's company has that option enabled. It also shows either the card or the grid trip
 * reimbursement entry, according to a system parameter. A click closes the dialog (float button),
 * starts the AI robot, or opens the mapped form with a close callback whose action id is the form
 * id. When a trip reimbursement form closes and returns a UserCurrentDeptInfo, closedCallBack
 * works out which entry to open for that user and opens it through the same table.
 */
package kd.fi.er.formplugin.mobile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.ai.util.AIPlatformUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.common.model.trip.TripReimburseOpenType;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang3.StringUtils;

public class HomeAddNewDialogPlugin extends AbstractFormPlugin implements ClickListener {


	/**
	 * The table is keyed by control key and holds the form each key opens. It is static, so one
	 * table is shared by every instance. The float button maps to null, so it gets a listener
	 * through keySet but never opens a form.
	 */
	protected static final Map<String, MainPageModel> controlMap = new HashMap<>();
	private static final String K_YUNROBOT = "mbmenuitem_yunrobot";
	private static final String FLOATBUTTONAP_ADDNEW = "floatbuttonap_addnew";
	
        static{
		// Each entry gets its own parameter map. The same app id is set on every entry.
		Map<String, Object> customParam1 = new HashMap<>();
            customParam1.put("appId", "18XD+/5EDN8X");
		// 报销单
	    controlMap.put("mbmenuitem_reimbursement",
                    new MainPageModel("er_tripreimbursebill_mob", null, "6", false, customParam1));
		// 出差申请单
		Map<String, Object> customParam2 = new HashMap<>();
		customParam2.put("isloan", Boolean.FALSE);
        customParam2.put("appId", "18XD+/5EDN8X");
	    controlMap.put("mbmenuitem_tripresquest",
                    new MainPageModel("er_tripreqbill_mob", null, "6", false, customParam2));
		// 借款申请单
		Map<String, Object> customParam3 = new HashMap<>();
		// The loan bill and the trip request both open er_tripreqbill_mob; only the isloan flag
		// tells them apart.
		customParam3.put("isloan", Boolean.TRUE);
        customParam3.put("appId", "18XD+/5EDN8X");
		controlMap.put("mbmenuitem_loanbill",
                    new MainPageModel("er_tripreqbill_mob", null, "6", false, customParam3));
		controlMap.put(FLOATBUTTONAP_ADDNEW, null);
            // 出差报销单
            Map<String, Object> tripReimGridParam = new HashMap<>();
            tripReimGridParam.put("appId", "18XD+/5EDN8X");
            controlMap.put("menu_tripreim_grid", new MainPageModel("er_tripreim_grid_mb", null, "6", false, tripReimGridParam));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// For languages other than zh_CN and zh_TW, the loan menu item's image is replaced through
		// a metadata update; the Chinese languages keep the designed icon.
		String url = "/icons/mobile/shortcut_entrance/icon_loan_for_business_80_80_l.png";
		Map<String, Object> item = new HashMap<>();
		item.put("imageKey", url);
		String language = ResManager.getLanguage();
		if(!"zh_CN".equals(language)
				&& !"zh_TW".equals(language)){
			this.getView().updateControlMetadata("mbmenuitem_loanbill", item);
		}
    }
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Set<String> controlIdSet = controlMap.keySet();
		String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
		this.addClickListeners(controlIds);
		// K_YUNROBOT is not in the table, so it has to be registered here explicitly.
		this.addClickListeners(new String[]{FLOATBUTTONAP_ADDNEW, K_YUNROBOT});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// If no company is found for the user, the robot item is hidden.
		Long mainCompany = CommonServiceHelper.getCompanyIdByUserId(CommonServiceHelper.getCurrentUserID());
		if (mainCompany != null && SystemParamterUtil.isUseLittleKApp(mainCompany)) {
			getView().setVisible(true, K_YUNROBOT);
		} else {
			getView().setVisible(false, K_YUNROBOT);
		}
		setTripReimMenu();
	}


    private void setTripReimMenu() {
        // 判断菜单（使用卡片、使用表格）的显示
        String tripReimType = SystemParamterUtil.getTripReimburseTypeByCurrentUser();
        // Any other value, including null (StringUtils.equals is null-safe), leaves both items as
        // designed.
        if (StringUtils.equals(tripReimType, "card")) {
            this.getView().setVisible(Boolean.TRUE, "mbmenuitem_reimbursement");
            this.getView().setVisible(Boolean.FALSE, "menu_tripreim_grid");
        } else if (StringUtils.equals(tripReimType, "grid")) {
            this.getView().setVisible(Boolean.FALSE, "mbmenuitem_reimbursement");
            this.getView().setVisible(Boolean.TRUE, "menu_tripreim_grid");
        }
    }
	
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String sourceKey = source.getKey();
		// The float button and the robot are handled before the table lookup, so the float
		// button's null entry is never read here.
		if (sourceKey.equalsIgnoreCase(FLOATBUTTONAP_ADDNEW)) {
			getView().close();
		} else if (sourceKey.equalsIgnoreCase(K_YUNROBOT)) {
			AIPlatformUtil.invokeAIRobot(getView());
		} else {
			MainPageModel mainPageModel = controlMap.get(sourceKey);// 当前打开的单据
			if (mainPageModel != null) {
				FormModel formModel;
				// The loan entry gets a caption built from the trip request form's caption, so a
				// caption "X" becomes "X(借)". The other entries pass a null name.
				if("mbmenuitem_loanbill".equals(sourceKey)){
					String loanbillName = FormMetadataCache.getFormConfig("er_tripreqbill_mob").getCaption()
							.getLocaleValue();
					formModel = new FormModel(mainPageModel.getFormId(),
							String.format(
									ResManager.loadKDString("%1$s(借)", "HomeAddNewDialogPlugin_3", "fi-er-formplugin"),
									loanbillName),
							mainPageModel.getFormType(), mainPageModel.getCallBack(), mainPageModel.getCustomParam());
				}else{
					formModel = new FormModel(mainPageModel.getFormId(), null,mainPageModel.getFormType(), mainPageModel.getCallBack(), mainPageModel.getCustomParam());
				}
				mainPageModel.getCustomParam().put("checkRightAppId", "tra");
				FormShowParameter formShowParameter = formModel.getFormShowParameter();
				// The callback's action id is the form id, which is what closedCallBack matches
				// on.
				formShowParameter.setCloseCallBack(new CloseCallBack(this, formModel.getFormId()));
				// The default app id applies only when the form model did not set one.
				if (formShowParameter.getAppId() == null) {
					formShowParameter.setAppId("18XD+/5EDN8X");
				}
				getView().showForm(formShowParameter);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		// Only the card or grid reimbursement forms that return a UserCurrentDeptInfo lead to a
		// follow-up form; any other close is ignored.
		if (("er_tripreimbursebill_mob".equals(actionId) || "er_tripreim_grid_mb".equals(actionId))
				&& event.getReturnData() instanceof UserCurrentDeptInfo) {
			UserCurrentDeptInfo userInfo = (UserCurrentDeptInfo) event.getReturnData();

			String tripOpenType = TripReimOpenTypeUtils.getTripReimburseOpenType(userInfo.getOldCompanyId(),
					userInfo.getCompanyId(), userInfo.getUserId());
			// The open type for the user's old and new company resolves to a menu control key,
			// which is then looked up in the same table; a key missing from the table opens
			// nothing.
			String mobBtn = TripReimburseOpenType.getTripReimburseOpenType(tripOpenType).getMobBtn();

			// 判断要打开哪个单据
			MainPageModel mainPageModel = controlMap.get(mobBtn);
			if (mainPageModel != null) {
				FormModel formModel = new FormModel(mainPageModel.getFormId(), mainPageModel.getFormName(),
						mainPageModel.getFormType(), mainPageModel.getCallBack(),
						Maps.newHashMap(mainPageModel.getCustomParam()));
				formModel.getCustomParam().put("checkRightAppId", "tra");
				// The user info travels to the next form as a fastjson string.
				formModel.getCustomParam().put("userInfo", JSON.toJSONString(userInfo));

				FormShowParameter formShowParameter = formModel.getFormShowParameter();
				// Setting the callback again means that when the newly opened form closes, it is
				// also handled here.
				formShowParameter.setCloseCallBack(new CloseCallBack(this, formModel.getFormId()));
				if (formShowParameter.getAppId() == null) {
					formShowParameter.setAppId("18XD+/5EDN8X");
				}
				getView().showForm(formShowParameter);
			}
		}
	}
}

/*
 * Handles taps in a mobile dialog. Two buttons share a prepared card to a group chat, and taps on
 * the background or placeholder area leave the dialog. createGroupChat picks the title, text and
 * target form for the tapped button and reads the recipients from the dialog's "user_openid_list"
 * custom parameter. It then hands these to shareFormOrBillToYZJ, which looks up the app registered
 * under number "tra" and runs the "share" action of a YzjContextMenuClickPlugin bound to this
 * view. rebackTripReport either opens the trip report page or closes the dialog.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.cloudhub.CloudHubAppServiceHelper;
import kd.fi.er.business.servicehelper.ApproveRecoderServiceHelper;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

/**
 * 群聊消息弹出框插件
 */
public class GroupChatDialogPlugin extends AbstractMobFormPlugin implements ClickListener{

	private static Log logger = LogFactory.getLog(GroupChatDialogPlugin.class);
	
	/**
	 * 红包慰问背景
	 */
	public final static String BACKGROUNDFLEX = "backgroundflex";
	
	/**
	 * 占位
	 */
	public final static String PALACEHOLDERFLEX = "palaceholderflex";
	
	/**
	 * 慰问红包
	 */
	public final static String HANDOUTREDENVELOPE = "handoutredenvelope";
	
	/**
	 * 出差慰问
	 */
	public final static String CHAT = "chat";
	
	/**
	 * 人人差旅应用编码
	 */
	public final static String TRA = "tra";
	
	@Override
	public void initialize() {
		super.initialize();
		// Only keys registered here ever reach click, so any new case in the switch also needs its
		// key added to this array.
		String[] keys = new String[]{ BACKGROUNDFLEX, PALACEHOLDERFLEX, HANDOUTREDENVELOPE, CHAT};
		this.addClickListeners(keys);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Placeholder and background fall through to the same return action, so a tap anywhere
		// outside the buttons leaves the dialog; unknown keys are ignored.
		switch (key) {
		case CHAT:
			createGroupChat(CHAT);
			break;
		case HANDOUTREDENVELOPE:
			createGroupChat(HANDOUTREDENVELOPE);
			break;
		case PALACEHOLDERFLEX:
		case BACKGROUNDFLEX:
			rebackTripReport();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 选择群聊跳转处理
	 */
	public void createGroupChat(String chatType) {
		FormShowParameter shankindParm = this.getView().getFormShowParameter();
		@SuppressWarnings("unchecked")
		List<String> userOpenidList = (List<String>)shankindParm.getCustomParams().get("user_openid_list");
		String title = ""; //标题
		String content = ""; //消息内容
		String cellContent = ""; //云之家卡片多语
		String pkId = "";
		String formId = "";
		// For any chatType other than the two handled values, every string stays empty and is
		// passed on unchanged.
		if (chatType.equals(HANDOUTREDENVELOPE)) {
			title = ResManager.loadKDString("红包慰问", "GroupChatDialogPlugin_0", "fi-er-formplugin");
			content = ResManager.loadKDString("你有一条未读的红包攻略。","GroupChatDialogPlugin_1","fi-er-formplugin");
			cellContent = ResManager.loadKDString("你有一条未读的红包攻略。","GroupChatDialogPlugin_1","fi-er-formplugin");
			// pkId and formId hold the same form number; getWebpageUrl builds the card link from
			// that pair.
			pkId = "er_sharefrom_handout";
			formId = "er_sharefrom_handout";
		}else if(chatType.equals(CHAT)) {
			title = ResManager.loadKDString("出差慰问", "GroupChatDialogPlugin_2", "fi-er-formplugin");
			content = ResManager.loadKDString("别赶路，去感受路","GroupChatDialogPlugin_3","fi-er-formplugin");
			cellContent = ResManager.loadKDString("别赶路，去感受路","GroupChatDialogPlugin_3","fi-er-formplugin");
			pkId = "er_sharefrom_chat";
			formId = "er_sharefrom_chat";
		}
		this.shareFormOrBillToYZJ(title, content, cellContent, pkId, formId, userOpenidList);
	}
	
	/**
	  * 	description: 分享表单或单据到云之家
	  *		@param title 标题
	  * 	@param content 描述
	  * 	@param formId 表单id
	  * 	@param pkId 数据包id
	 */
	public void shareFormOrBillToYZJ(String title, String content, String cellContent, String pkId, String formId, List<String> userOpenidList) {
		// 执行云之家插件接口
		YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
		yzj.setView(this.getView());
		// The app registered under number "tra" supplies both appId and lightAppId for the share.
		Map<String, Object> YZJAppInfo = CloudHubAppServiceHelper.getAppInfoByNumber(TRA);
		Object appId = YZJAppInfo.get("appid");
		Object appName = YZJAppInfo.get("name");
		
		// Warns the user when no app id is configured for number "tra".
		if (StringUtils.isBlank(appId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请联系管理员配置云之家人人差旅（tra）的APPID。", "GroupChatDialogPlugin_4", "fi-er-formplugin"));
		}
		Map<String, Object> mData = new HashMap<String, Object>();
		mData.put("appId", appId);
		mData.put("lightAppId", appId);
		mData.put("appName", appName);
		mData.put("title", title);
		mData.put("content", content);
		mData.put("selected", userOpenidList);
		String webpageUrl = ApproveRecoderServiceHelper.getWebpageUrl(formId, pkId);
		
		//增加云之家卡片多语
		mData.put("webpageUrl", webpageUrl);
		// cellContent is the card text and repeats content.
		mData.put("cellContent", cellContent);
		mData.put("sharedObject", "all");
		mData.put("formid", formId);
		mData.put("pkid", pkId);
		mData.put("callBackUrl", "");
		mData.put("thumbData", "");
		// The map keys are the parameter names handed to the share action; callBackUrl and
		// thumbData are sent as empty strings.
		yzj.yzjInterface("share", mData);
	}

	/**
	 * 返回行程报告页面
	 */
	public void rebackTripReport() {
		// If the dialog was opened from the trip report, closing it returns there; otherwise the
		// report is opened as a new page with form type "5".
		if (!this.getView().getFormShowParameter().getParentFormId().equals("er_trip_report")) {
			FormModel formModel=new FormModel("er_trip_report",ResManager.loadKDString("报告", "GroupChatDialogPlugin_5", "fi-er-formplugin"), "5", true);
			ShowPageUtils.showPage(formModel, this);
		}else {
			this.getView().close();
		}
	}
}

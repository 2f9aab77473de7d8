/*
 * Opens mobile bill forms from clickable blocks, and runs a quick-reimbursement flow that sends
 * invoices picked in an invoice folder to a quick reimbursement list. registerListener subscribes
 * every key in controlMap plus "mscanquickreim", and click dispatches on the clicked key. A mapped
 * key turns its MainPageModel into a FormShowParameter, sets the app id and custom parameters, and
 * shows the form. The scan key stores itself in the page cache and opens either the newer invoice
 * folder, which returns through closedCallBack, or the older one, which returns through
 * customEvent. Both return handlers read the cached scan type, so they expect the scan click to
 * have happened earlier on the same page.
 */
package kd.fi.er.formplugin.daily.mobile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.daily.service.ErMainPageDailyService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 弹出新增对话框插件
 */
public class ErHomeAddNewDialogPlugin extends AbstractMobFormPlugin {
	private static final Log log = LogFactory.getLog(AbstractMobFormPlugin.class);

	/**
	 * Static and filled once by the static block below, so every plugin instance shares these
	 * MainPageModel objects; its keys must match control keys on the page because registerListener
	 * subscribes all of them.
	 */
	protected static final Map<String, MainPageModel> controlMap = new HashMap<>();
	/**
	 * Page-cache key holding the key of the clicked scan control, read back when the invoice
	 * folder returns.
	 */
	private static final String MSCAN_TYPE = "mscantype";

	static {
		// Several keys point to the same mobile form id; click tells them apart by the
		// reimbursetype and bizitem parameters it adds, for example mblock_enapply_add and
		// mblock_meetapply_add both open er_dailyapplybill_mob.
		controlMap.put("mblock_dailyreimbill_add",
				new MainPageModel("er_dailyreimbursebill_mob", null, "6", false));
		controlMap.put("mblock_dailyloanbill_add",
				new MainPageModel("er_dailyloanbill_mob", null, "6", false));
		controlMap.put("mblock_dailyapplybill_add",
				new MainPageModel("er_dailyapplybill_mob", null, "6", false));
		controlMap.put("mblock_enapply_add", new MainPageModel("er_dailyapplybill_mob", null, "6", false));
		controlMap.put("mblock_meetapply_add", new MainPageModel("er_dailyapplybill_mob", null, "6", false));
		controlMap.put("mblock_publicreimburs_add",
				new MainPageModel("er_publicreimbursebill_mob", null, "6", false));
		controlMap.put("mblock_enpubreim_add",
				new MainPageModel("er_publicreimbursebill_mob", null, "6", false));
		controlMap.put("mblock_meetpubreim_add",
				new MainPageModel("er_publicreimbursebill_mob", null, "6", false));
		controlMap.put("mblock_reimctlapply_add",
				new MainPageModel("er_reimctlapplybill_mob", null, "6", false));
		controlMap.put("mblock_prepaybill_add", new MainPageModel("er_prepaybill_mob", null, "6", false));
		controlMap.put("mblock_dailyvehicle_add", new MainPageModel("er_dailyvehiclebill_mob", null, "6", false));
		controlMap.put("mblock_applyproject_add", new MainPageModel("er_applyprojectbill_mob", null, "6", false));
		controlMap.put("mblock_mealbill_add", new MainPageModel("er_mealapplication_bill_mob", null, "6", false));
		controlMap.put("mblock_contract_add", new MainPageModel("er_contractbill_mob", null, "6", false));
		// 新的业务事项
		controlMap.put("mblock_enapplybill_add",
				new MainPageModel("er_dailyapplybill_mob", null, "6", false));
		controlMap.put("mblock_enreimbill_add",
				new MainPageModel("er_dailyreimbursebill_mob", null, "6", false));
		controlMap.put("mblock_meetapplybill_add",
				new MainPageModel("er_dailyapplybill_mob", null, "6", false));
		controlMap.put("mblock_meetreimbill_add",
				new MainPageModel("er_dailyreimbursebill_mob", null, "6", false));
		controlMap.put("mblock_asset_add",
				new MainPageModel("er_publicreimbursebill_mob", null, "6", false));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The invoice-cloud check callback is registered only when a configuration exists for the
		// resolved cost company; with a null config nothing is registered.
		Long costCompanyId = ErOrgUtils.getCostCompanyId(this, getView().getService(ErMainPageDailyService.class));
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
		if (config != null) {
			ShowInvoiceCloudPageUtil.registCheckback(this);
		}
	}
	@Override
	public void registerListener(EventObject e) {
		// 单据模板中所有的按钮
		Set<String> controlIdSet = controlMap.keySet();
		String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
		addClickListeners(controlIds);
		// The scan key is not in controlMap, so it is subscribed separately.
		addClickListeners(new String[]{"mscanquickreim"});
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// Keys found in controlMap open a bill form; any other key falls through to the scan
		// branch, and unmatched keys do nothing.
		if (controlMap.get(key) != null) {
			MainPageModel mainPageModel = controlMap.get(key);
			if (mainPageModel == null)
				return;
			// formShowParameter is built here, so the checkRightAppId written into the shared
			// model's custom parameters below does not feed into this FormModel construction.
			FormModel formModel = new FormModel(mainPageModel.getFormId(), mainPageModel.getFormName(),
					mainPageModel.getFormType(), mainPageModel.getCallBack());
			FormShowParameter formShowParameter = formModel.getFormShowParameter();
			// Project-apply and contract blocks use "cexp" and all other keys use "exp"; the fixed
			// app id is applied only when FormModel left the app id null.
			if("mblock_applyproject_add".equals(key) || "mblock_contract_add".equals(key)){
				mainPageModel.getCustomParam().put("checkRightAppId", "cexp");
				if(formShowParameter.getAppId()==null){
					formShowParameter.setAppId("1GARA29DA8+R");
				}
			}else{
				mainPageModel.getCustomParam().put("checkRightAppId", "exp");
				if(formShowParameter.getAppId()==null){
					formShowParameter.setAppId("18X6P1ZSXS44");
				}
			}
			// Each branch sets reimbursetype and bizitem to the same value, e.g.
			// mblock_enapplybill_add opens er_dailyapplybill_mob with "entertainment_bill".
			if ("mblock_enapply_add".equals(key) || "mblock_enpubreim_add".equals(key)) {
				formShowParameter.setCustomParam("reimbursetype", "entertainment");
				formShowParameter.setCustomParam("bizitem", "entertainment");
			} else if ("mblock_meetapply_add".equals(key) || "mblock_meetpubreim_add".equals(key)) {
				formShowParameter.setCustomParam("reimbursetype", "meetting");
				formShowParameter.setCustomParam("bizitem", "meetting");

			}else if ("mblock_enapplybill_add".equals(key) || "mblock_enreimbill_add".equals(key)) {
				formShowParameter.setCustomParam("reimbursetype", "entertainment_bill");
				formShowParameter.setCustomParam("bizitem", "entertainment_bill");

			}else if ("mblock_meetapplybill_add".equals(key) || "mblock_meetreimbill_add".equals(key)) {
				formShowParameter.setCustomParam("reimbursetype", "meetting_bill");
				formShowParameter.setCustomParam("bizitem", "meetting_bill");
			}
			else if ("mblock_asset_add".equals(key)) {
				formShowParameter.setCustomParam("reimbursetype", "asset");
				formShowParameter.setCustomParam("bizitem", "asset");
			}
			else if ("mblock_publicreimburs_add".equals(key) || "mblock_prepaybill_add".equals(key)) {
				// The default is "exp" and "cexp" wins whenever licensed: {exp, cexp} gives cexp,
				// {exp} gives exp, and an empty or null set keeps exp. Unlike the earlier branch,
				// setAppId here overwrites any app id already set.
				String appid = "exp";
				// 根据许可配置，判断使用哪个容器展示页面
				Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
				if (CollectionUtils.isNotEmpty(licenseModules)) {
					if (licenseModules.stream().anyMatch(module -> "exp".equalsIgnoreCase(module))) {
						appid = "exp";
					}
					// 许可中同时包含exp和cexp时，使用cexp
					if (licenseModules.stream().anyMatch(module -> "cexp".equalsIgnoreCase(module))) {
						appid = "cexp";
					}
				}

				mainPageModel.getCustomParam().put("checkRightAppId", appid);
				formShowParameter.setAppId(appid);
			}
			getView().showForm(formShowParameter);
		} else if ("mscanquickreim".equalsIgnoreCase(key)) {
			Long costCompanyId = ErOrgUtils.getCostCompanyId(this, getView().getService(ErMainPageDailyService.class));
			// Without a cost company the click does nothing.
			if(costCompanyId != null){
				// Stored before the invoice folder opens so that whichever callback handles the
				// return can pass the scan type to openQuickReimList.
				this.getPageCache().put(MSCAN_TYPE,key);
				boolean enableXhInvoice = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
				if(enableXhInvoice){
					// 新版发票夹，回来走alreadyBackFromXHInvoiceCloud
					ShowInvoiceCloudPageUtil.showCosmicInvoiceListOnMob(this, "rim_inv_collect_mobile", "alreadyBackFromXHInvoiceCloud",ShowType.Floating, costCompanyId);
				}else {
					// 原来的发票夹，回来走customEvent
					ShowInvoiceCloudPageUtil.importInvoiceFromInvoicePackageInMob(this, costCompanyId, null);
				}
			}

		}

	}

	/**
	 * Handles the older invoice folder's return. Only the event "alreadyBackFromInvoiceCloud"
	 * whose JSON payload has a "version" field is processed; invoices are fetched by serialNo and
	 * attachments come from option.certificateList. Every exception is caught, shown as a
	 * notification and logged.
	 */
	public void customEvent(CustomEventArgs e) {
		try {
			String eventName = e.getEventName();
			log.info("【发票夹】发票助手已关闭，触发: " + eventName);
			if (!"alreadyBackFromInvoiceCloud".equalsIgnoreCase(eventName)) {
				return;
			}
			String msg = e.getEventArgs();
			log.info("【发票夹】发票助手已关闭，返回: " + msg);
			JSONObject importInvoiceJson = JSON.parseObject(msg);
			// 没有version字段时不做处理
			if (!importInvoiceJson.containsKey("version")) {
				return;
			}
			String serialNoStr = importInvoiceJson.getString("serialNo");
			JSONObject option = importInvoiceJson.getJSONObject("option");
			JSONArray certificateList = option.getJSONArray("certificateList");
			// Data is missing only when both are empty; a serial number alone or certificates
			// alone is enough to continue.
			if (StringUtils.isEmpty(serialNoStr) && certificateList.isEmpty()) {
				getView().showErrorNotification(ResManager.loadKDString("【发票夹】未接收到发票云传递的数据。", "ImportInvoiceInMainPageMobPlugin_6",
						"fi-er-formplugin", new Object[0]));
				return;
			}
			Long costCompanyId = ErOrgUtils.getCostCompanyId(this, getView().getService(ErMainPageDailyService.class));
			InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
			// Without an invoice-cloud configuration for the cost company the invoices cannot be
			// queried, so the event ends silently.
			if (config == null) {
				return;
			}
			// Invoices are resolved through the serial number and the company's cloud
			// configuration rather than read from the payload.
			List<InvoiceVO> invoiceVOS = QuickReimUtil.queryInvoice(serialNoStr, config, getView());

			// 附件在此的类型为： InvoiceAttachmentVo
			List<InvoiceAttachmentVo> attachmentVos = certificateList.toJavaList(InvoiceAttachmentVo.class);
			// Either list being non-empty is enough to open the quick reimbursement list.
			if (!kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(invoiceVOS)
					|| !kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(attachmentVos)) {
				String mscanType = this.getPageCache().get(MSCAN_TYPE);
				ShowInvoiceCloudPageUtil.openQuickReimList(invoiceVOS, attachmentVos, mscanType, this);

			} else {
				getView().showErrorNotification(
						ResManager.loadKDString("【发票夹】未接收到发票云传递的数据。", "ImportInvoiceInMainPageMobPlugin_6", "fi-er-formplugin", new Object[0]));
				return;
			}
		} catch (Exception ex) {
			// The exception's string form fills the %s placeholder of the localized message.
			getView().showErrorNotification(String.format(ResManager.loadKDString("【发票夹】customEvent异常：%s。", "ImportInvoiceInMainPageMobPlugin_7",
					"fi-er-formplugin", new Object[0]), ex));
			log.error(ex);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		log.info("【一键报销】发票助手已关闭，触发: " + actionId);
		// Only the newer invoice folder's action id is handled; any other closed form is ignored.
		if (actionId == null || !StringUtils.equals (actionId,"alreadyBackFromXHInvoiceCloud")){
			return;
		}
		log.info("【一键报销】发票助手已关闭，返回: " + returnData);
		if (returnData == null) {
			return;
		}
		// Return data is serialized with fastjson first, so a plain string such as cancel becomes
		// "\"cancel\"". It does not start with a brace but contains cancel, so the user is told
		// the quick reimbursement was left.
		String returnJsonStr = JSON.toJSONString(returnData);
		if (!isJsonStr(returnJsonStr) && StringUtils.contains(returnJsonStr, "cancel")){
			log.info("已退出一键报销。");
			getView().showTipNotification(ResManager.loadKDString("已退出一键报销。", "ImportInvoiceInMainPageMobPlugin_5", "fi-er-formplugin", new Object[0]));
			return;
		}
		// Any other return is parsed as an object with invoiceData and attachData arrays;
		// attachments here map to AttachData, not InvoiceAttachmentVo as in customEvent.
		JSONObject returnJsonOb = JSON.parseObject(returnJsonStr);
		JSONArray invoiceDataJson = returnJsonOb.getJSONArray ("invoiceData");
		JSONArray attachDataJson = returnJsonOb.getJSONArray ("attachData");
		List<InvoiceVO> invoiceVOS = invoiceDataJson.toJavaList(InvoiceVO.class);
		// 附件在此的类型为： AttachData
		List<AttachData> attachmentVos = attachDataJson.toJavaList(AttachData.class);
		// As in customEvent, one non-empty list is enough to open the quick reimbursement list
		// with the cached scan type.
		if (!kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(invoiceVOS)
				|| !kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(attachmentVos)) {
			String mscanType = this.getPageCache().get(MSCAN_TYPE);
			ShowInvoiceCloudPageUtil.openQuickReimList (invoiceVOS, attachmentVos,mscanType,this);
		} else {
			// 没有发票和附件数据，提示用户
			getView().showErrorNotification(
					ResManager.loadKDString("【一键报销】未接收到发票云传递的数据。", "ImportInvoiceInMainPageMobPlugin_2", "fi-er-formplugin", new Object[0]));
			return;
		}
	}
	/**
	 * Checks only that the text starts with "{" and ends with "}", without validating the JSON:
	 * "{}" gives true, "[1]" gives false, and null or empty text gives false.
	 */
	private boolean isJsonStr(String returnData){
		if (StringUtils.isEmpty(returnData)){
			return false;
		}
		if (returnData.startsWith("{") && returnData.endsWith("}")){
			return true;
		}
		return false;
	}
}

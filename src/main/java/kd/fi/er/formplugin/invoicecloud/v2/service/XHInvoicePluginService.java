/*
 * Handles the desktop callbacks that follow an invoice-cloud import, an invoice edit and an
 * attachment deletion; the three mobile callbacks do nothing. On import, the returned JSON is
 * parsed into a SimpleXhInvoiceVO, falling back to its "data" array for the invoice list.
 * handleInvoice then caches the raw JSON and processes the invoices, and the attachments are saved
 * last. On edit, the new serial number from the response is matched against the "oldSerialNo"
 * page-cache entry, and the refreshed invoice detail replaces that row. On attachment deletion,
 * the attachment list is queried again and narrowed by the serial numbers held as temporarily
 * deleted.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.XhInvoiceServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.DeleteAttachmentByDeleteInvoiceUtil;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票云展示控制处理相关类
 *
 */
public class XHInvoicePluginService implements InvoiceFormPluginService {

	private static final Log log = LogFactory.getLog(XHInvoicePluginService.class);

	@Override
	public void afterImportInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
		// The cast assumes the wrapped event is a ClosedCallBackEvent; any other type throws
		// ClassCastException here.
		ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
		Object returnData = closedCallBackEvent.getReturnData();
		// Return data that is not a JSONObject, including null, is ignored, and nothing is
		// processed or saved.
		if (returnData instanceof JSONObject) {
			JSONObject importInvoiceReturnData = (JSONObject) returnData;
			// Serialized once so that the same string is both parsed and later handed unchanged to
			// handleInvoice for caching.
			String jsonString = importInvoiceReturnData.toJSONString();
			SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(jsonString, SimpleXhInvoiceVO.class);
			if (simpleXhInvoiceVO == null) {
				return;
			}

			List<InvoiceVO> invoiceData = simpleXhInvoiceVO.getInvoiceData();
			// When the typed parse yields no invoice list, the top-level "data" array is converted
			// instead; if that is also absent, the method returns without saving attachments.
			if (invoiceData == null) {
				JSONArray data = importInvoiceReturnData.getJSONArray("data");
				if (data == null) {
					return;
				}
				List<InvoiceVO> invoiceVOS = data.toJavaList(InvoiceVO.class);
				simpleXhInvoiceVO.setInvoiceData(invoiceVOS);
			}

			// An empty invoice list skips invoice processing but still reaches the attachment save
			// below.
			if (!simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
				// 处理发票缓存、请求明细、附件等信息
				if (!handleInvoice(plugin, simpleXhInvoiceVO, jsonString)) {
					// A false result skips the attachment save.
					return;
				}
			}

			InvoicePluginUtils.saveAttachment(plugin, plugin.getView(), simpleXhInvoiceVO.getAttachData());
		}
	}

	@Override
	public void afterEditInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
		// 发票卡片发票明细-修改发票
		ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
		// Reads the edit dialog's result and refreshes the one invoice row whose serial number was
		// changed.
		IFormView view = plugin.getView();
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData == null) {
			// With no return data there is nothing to refresh, so the stored old serial number is
			// only dropped.
			view.getPageCache().remove("oldSerialNo");
			return;
		}
		JSONObject returnJson = (JSONObject) returnData;
		log.info("修改发票后，发票云返回的数据-：{}", returnJson.toJSONString());
		// The new serial number is read from the nested path data → data → serialNo.
		String serialNo = returnJson.getJSONObject("data").getJSONObject("data").getString("serialNo");
		IPageCache cache = view.getPageCache();
		String oldSerialNo = cache.get("oldSerialNo");
		// Removed before the checks below, so the entry is consumed even when a check fails and
		// returns.
		cache.remove("oldSerialNo");
		if (StringUtils.isBlank(serialNo)) {
			view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
			return;
		}
		if (StringUtils.isBlank(oldSerialNo)) {
			view.showErrorNotification(ResManager.loadKDString("修改的发票流水号为空，请联系管理员。", "AbstractImportInvoicePlugin_3", "fi-er-formplugin"));
			return;
		}
		log.info("serialNo:" + serialNo + "; oldSerialNo:" + oldSerialNo);
		// 发票卡片的发票分录
		DynamicObjectCollection invoiceEntryDOs = view.getModel().getEntryEntity("invoiceentry");
		// Takes the first invoice entry whose serialno equals the old serial number; it is used
		// only to confirm that such a row exists.
		Optional<DynamicObject> invoiceEntryOp = invoiceEntryDOs.stream().filter(invoice -> StringUtils.equals(invoice.getString("serialno"), oldSerialNo)).findFirst();
		if (!invoiceEntryOp.isPresent()) {
			view.showErrorNotification(ResManager.loadKDString("根据修改前的流水号未查询到对应的发票分录。", "AbstractImportInvoicePlugin_4", "fi-er-formplugin"));
			return;
		}

		try {
			// 根据正确的流水号查询发票的详情
			QueryInvoiceDetailParam param = InvoiceUtils.buildQueryInvoiceDetailParam(plugin, plugin.getCostCompanyDO(), Collections.singletonList(serialNo));
			if (param != null) {
				// A single serial is queried, so element 0 is taken as its detail; an empty result
				// throws and is reported by the catch below.
				List<InvoiceVO> invoiceVOs = XhInvoiceServiceHelper.queryInvoiceDetail(param, null);
				// 去页面刷新该发票的数据
				plugin.editInvoice(oldSerialNo, invoiceVOs.get(0));
			}
		} catch (Exception e) {
			// Any failure in building the query, querying or refreshing the row is logged and
			// shown as the generic data-structure error.
			log.error(e);
			view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
		}

	}



	@Override
	public void afterDeleteAttachmentPC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
		// 重新查询附件列表（过滤掉临时删除的），然后更新到单据附件中
		List<AttachVo> attachVos = InvoiceService.getInstanceService().queryAttachments(plugin);
		// These serial numbers belong to invoices removed from the bill but not yet saved.
		Set tempDelete = DeleteAttachmentByDeleteInvoiceUtil.getTempDeleteSerialno(plugin.getExtView());
		// 在内存中移除临时删除的发票对应的附件
		log.info("临时删除的发票流水号： {}" , tempDelete);
		// Example: attachments with serials A, B and C and a temporary set of {B} leave A and C to
		// be written back.
		attachVos.removeIf(m -> tempDelete.contains(m.getSerialNo()));
		InvoicePluginUtils.updateAttachments(plugin, plugin.getView(), true, attachVos);
	}

	/**
	 * The mobile callbacks are deliberately empty.
	 */
	@Override
	public void afterImportInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
	}


	@Override
	public void afterEditInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
	}

	@Override
	public void afterDeleteAttachmentMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
	}

	/**
	 * Returns true after caching and processing a non-empty list, and false for a null or empty
	 * one.
	 */
	private boolean handleInvoice(AbstractImportInvoicePlugin plugin, SimpleXhInvoiceVO simpleXhInvoiceVO, String jsonString) {
		List<InvoiceVO> queryInvoiceDetail = simpleXhInvoiceVO.getInvoiceData();

		if (CollectionUtils.isNotEmpty(queryInvoiceDetail)) {
			log.info("二开缓存发票云返回的发票json");
			// The raw response JSON goes to the after-select extension through the proxy before
			// executeProcess runs over the invoice list; the lambda's null return carries no
			// value.
			plugin.getAfterSelectInvoicePluginProxy().callReplace(afterSelect -> {
				afterSelect.cacheJsonFromInvoiceCloud(jsonString);
				return null;
			});
			log.info("end 二开缓存发票云返回的发票json");
			plugin.executeProcess(queryInvoiceDetail);
			return true;
		}
		return false;
	}
}

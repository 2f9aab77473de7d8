/*
 * Keeps a bill's invoice-cloud attachments in step with invoice rows that are deleted from it.
 * recordSerialnoByDeleteInvoie stores the serial numbers of the given row indexes in the thread
 * cache, so it must run while those rows still exist. deleteAttachmentByDeleteInvoice then
 * consumes that set, rewrites the attachment list without the matching attachments and adds the
 * serial numbers to a page-cache set. getTempDeleteSerialno reads that set back. On save or
 * submit, setCacheNeedAttachment copies the attachment-number cache into the operation option, and
 * afterOperationDeleteAttachment removes the matching panel attachments after success and clears
 * both page-cache entries.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.common.model.invoice.AttachVo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 由于删除发票，同步删除发票云的附件逻辑
 */
public class DeleteAttachmentByDeleteInvoiceUtil {

	private static final Log log = LogFactory.getLog(DeleteAttachmentByDeleteInvoiceUtil.class);

	/**
	 * Thread-cache key that passes the serial-number set from recordSerialnoByDeleteInvoie to
	 * deleteAttachmentByDeleteInvoice within the same thread.
	 */
	private static final String DELETE_INVOICE_SERIALNO = "deleteInvoiceSerialno";

	/**
	 * Page-cache key whose JSON set is read at save or submit and copied into the operation option
	 * under the same name.
	 */
	protected static final String CACHE_ATTACHNO_BYDELETE_INVOICE = "cache_attachno_bydelete_invoice";

	/**
	 * Page-cache key holding the JSON union of the serial numbers from every deletion since the
	 * last successful save or submit that cleared it.
	 */
	private static final String CACHE_SERIALNO_BYDELETE_INVOICE = "cache_serialno_bydelete_invoice";

	public static void deleteAttachmentByDeleteInvoice(String entryName, AbstractFormPlugin plugin,
			IDataModel dataModel) {
		if ("invoiceentry".equals(entryName) && KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
			// A missing or empty set returns here, before the thread-cache removal at the end.
			Set deleteInvoiceSerialno = (Set) ThreadCache.get(DELETE_INVOICE_SERIALNO);
			if (CollectionUtils.isEmpty(deleteInvoiceSerialno)) {
				return;
			}
			DynamicObject bill = dataModel.getDataEntity(true);
			log.info("删除发票后，同步删除附件");
			// Bills without an invoiceattachinfo entry skip the rewrite but still have the
			// thread-cache entry cleared.
			if (bill.getDynamicObjectType().getProperty("invoiceattachinfo") != null) {
				DynamicObjectCollection attach = bill
						.getDynamicObjectCollection("invoiceattachinfo");
				// Example: attachment serials [S1, S1, S2] with {S1} deleted leave [S2], and 1 < 3
				// triggers the rewrite.
				List<DynamicObject> leaveAtta = attach.stream()
						.filter(m -> !deleteInvoiceSerialno.contains(m.getString("attachserialno")))
						.collect(Collectors.toList());
				log.info("删除发票后，同步删除附件， leaveAtta: {}, : {}", leaveAtta.size(), attach.size());
				// If no attachment matched a deleted serial, nothing is rewritten and the page
				// cache is left unchanged.
				if (leaveAtta.size() < attach.size()) {
					List<AttachVo> attachVos = new ArrayList<>(attach.size());
					for (DynamicObject d : leaveAtta) {
						AttachVo attachVo = new AttachVo();
						attachVo.setAttachNo(d.getString("attachno"));
						attachVo.setAttachType(d.getString("attachtype"));
						attachVo.setAttachUrl(d.getString("attachurl"));
						attachVo.setRemark(d.getString("attachremark"));
						attachVo.setSerialNo(d.getString("attachserialno"));
						attachVos.add(attachVo);
					}
					// 先清空整个附件列表，再添加附件
					InvoicePluginUtils.updateAttachments(plugin, plugin.getView(), true, attachVos, true);
					IPageCache pageCache = plugin.getView().getPageCache();
					String serialnos = pageCache.get(CACHE_SERIALNO_BYDELETE_INVOICE);
					// Merges earlier deletions into the current set, so a cached {S0} plus the new
					// {S1} is stored as {S0, S1}; this mutates the thread-cache set, which is
					// removed right after.
					Set oldSerials = new HashSet(0);
					if (StringUtils.isNotBlank(serialnos)) {
						oldSerials = JSON.parseObject(serialnos, Set.class);
					}
					deleteInvoiceSerialno.addAll(oldSerials);
					plugin.getView().getPageCache().put(CACHE_SERIALNO_BYDELETE_INVOICE, SerializationUtils.toJsonString(deleteInvoiceSerialno));
				}
			}
			ThreadCache.remove(DELETE_INVOICE_SERIALNO);
		}
	}

	public static void recordSerialnoByDeleteInvoie(String entryName, int[] rowIndexs, IDataModel dataModel) {
		if ("invoiceentry".equals(entryName) && KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()
				&& KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill()) {
			// Requires both the invoice-cloud switch and the attachment-sync switch, while the
			// delete step checks only the first.
			if (rowIndexs == null || rowIndexs.length == 0) {
				return;
			}
			DynamicObject bill = dataModel.getDataEntity(true);
			// 是否支持无单
			if (bill.getDynamicObjectType().getProperty("invoiceattachinfo") != null) {
				// The expected size is only a sizing hint for the set.
				Set deleteInvoiceSerialno = Sets.newHashSetWithExpectedSize(12);
				DynamicObjectCollection invoiceHeadDOs = bill.getDynamicObjectCollection("invoiceentry");
				for (int rowIndex : rowIndexs) {
					// Row indexes beyond the current entry count are skipped rather than failing.
					if (rowIndex < invoiceHeadDOs.size()) {
						deleteInvoiceSerialno.add(invoiceHeadDOs.get(rowIndex).getString("serialno"));
					}
				}
				ThreadCache.put(DELETE_INVOICE_SERIALNO, deleteInvoiceSerialno);
			}
		}
	}


	/**
	 * Only save and submit copy the cached attachment numbers into the operation option, and only
	 * when the decoded set is non-empty.
	 */
	public static void setCacheNeedAttachment(BeforeDoOperationEventArgs args, AbstractFormPlugin plugin) {
		if (args.getSource() instanceof FormOperate) {
			FormOperate operate = (FormOperate)args.getSource();
			if (Arrays.asList( "save", "submit").contains(operate.getType())) {
				String uidStr = getCacheNeedAttachment(args, plugin);
				if (StringUtils.isNotEmpty(uidStr)) {
					Set uids = SerializationUtils.fromJsonString(uidStr, Set.class);
					log.info("缓存的即将删除的发票云附件流水号：" + uids);
					if (uids.size() > 0 && args.getSource() instanceof FormOperate) {
						((FormOperate)args.getSource()).getOption().setVariableValue(CACHE_ATTACHNO_BYDELETE_INVOICE, SerializationUtils.toJsonString(uids));
					}
				}
			}
		}
	}

	public static void afterOperationDeleteAttachment(AfterDoOperationEventArgs afterDoOperationEventArgs, AbstractFormPlugin plugin) {
		AttachmentPanel panel = (AttachmentPanel)plugin.getControl("attachmentpanel");
		// The method returns early without a panel, for non-form operations and for operations
		// other than save or submit.
		if (panel == null || !(afterDoOperationEventArgs.getSource() instanceof FormOperate)
				|| !Arrays.asList(new String[]{"save", "submit"}).contains(((FormOperate)afterDoOperationEventArgs.getSource()).getType())) {
			return;
		}
		// This returns null unless the operation succeeded, so a failed save leaves both caches in
		// place.
		String uidStr = getCacheNeedAttachment(afterDoOperationEventArgs, plugin);
		if (panel != null && StringUtils.isNotEmpty(uidStr)) {
			Set uids = SerializationUtils.fromJsonString(uidStr, Set.class);
			if (uids.size() > 0) {
				List<Map<String, Object>> billAttachmentData = panel.getAttachmentData();
				for (Map<String, Object> billAttach : billAttachmentData) {
					String uid = (String)billAttach.get("uid");
					// Only panel entries whose uid marks an invoice attachment are compared, using
					// the real attachment number taken from that uid.
					if (AttachmentCountUtils.isInvoiceAttach(uid)) {
						String attachNo = AttachmentCountUtils.getRealAttachNo(uid);
						if (uids.contains(attachNo)) {
							panel.remove(billAttach);
						}
					}
				}
			}
			// Both entries are cleared only when the attachment-number cache was non-empty;
			// otherwise the serial-number cache stays as it is.
			plugin.getPageCache().remove(CACHE_ATTACHNO_BYDELETE_INVOICE);
			plugin.getPageCache().remove(CACHE_SERIALNO_BYDELETE_INVOICE);
		}
	}



	private static String getCacheNeedAttachment(EventObject eventObject, AbstractFormPlugin plugin) {
		// Because && binds tighter than ||, this reads as (an after-event with a successful
		// result) or any before-event.
		if (eventObject instanceof AfterDoOperationEventArgs && ((AfterDoOperationEventArgs) eventObject).getOperationResult() != null && ((AfterDoOperationEventArgs) eventObject).getOperationResult().isSuccess() || eventObject instanceof BeforeDoOperationEventArgs) {
			IPageCache pageCache = plugin.getView().getPageCache();
			return pageCache.get(CACHE_ATTACHNO_BYDELETE_INVOICE);
		} else {
			return null;
		}
	}

	public static void removeAttachmentByInvoice(IFormView viewWithPanel, AttachmentPanel filePanel, List<Map<String, Object>> removeResults) {
		// Each input map is reduced to a {remove: true, uid} request, and all of them are sent to
		// the panel's client "removeAttachment" method in one call; an empty input makes no client
		// call.
		List<Map<String, Object>> removes = Lists.newArrayListWithExpectedSize(removeResults.size());
		for (Map u : removeResults) {
			Map<String, Object> removeResult = new HashMap();
			removeResult.put("remove", Boolean.TRUE);
			removeResult.put("uid", u.get("uid"));
			removes.add(removeResult);
		}

		if (removes.size() > 0) {
			IClientViewProxy proxy = viewWithPanel.getService(IClientViewProxy.class);
			proxy.invokeControlMethod(filePanel.getKey(), "removeAttachment", removes.toArray(new Object[0]));
		}
	}

	/**
	 * Returns the cached serial numbers minus those still present in the attachment entries, for
	 * example cached {S1, S2} with S2 still in an entry gives {S1}; a blank cache gives a new
	 * empty set.
	 */
	public static Set getTempDeleteSerialno(IFormView billView) {
		DynamicObject dataEntity = billView.getModel().getDataEntity(true);
		String attachNos = billView.getPageCache().get(CACHE_SERIALNO_BYDELETE_INVOICE);
		if (StringUtils.isNotBlank(attachNos)) {
			Set<String> tempDeleteAttachNo = SerializationUtils.fromJsonString(attachNos, Set.class);
			if (dataEntity.getDataEntityType().getProperties().containsKey("invoiceattachinfo")) {
				DynamicObjectCollection attachEntries = dataEntity.getDynamicObjectCollection("invoiceattachinfo");
				Set<String> serialNosFromEntry = (Set) attachEntries.stream().map(e -> e.getString("attachserialno")).collect(Collectors.toSet());
				// 排除附件分录中仍存在的流水号
				tempDeleteAttachNo.removeAll(serialNosFromEntry);
			}
			return tempDeleteAttachNo;
		}
		return new HashSet(0);
	}

}

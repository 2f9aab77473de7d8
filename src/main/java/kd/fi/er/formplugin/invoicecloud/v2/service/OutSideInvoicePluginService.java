/*
 * Handles invoice cloud callbacks on an expense form for the outside invoice cloud, turning
 * returned serial numbers into invoice details and handing them to the plugin. On PC import, the
 * dialog's return map goes through importInvoice, which queries details by serial number (or
 * parses details already supplied under "isquery") and calls executeProcess. On edit, the entry
 * matching the old serial is replaced with the queried new invoice, and deleting an attachment
 * re-queries attachments and pushes them to the form. Mobile import does the same as PC import but
 * works from a raw message string; mobile edit and mobile attachment deletion do nothing.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

public class OutSideInvoicePluginService implements InvoiceFormPluginService {

    private static final Log log = LogFactory.getLog(OutSideInvoicePluginService.class);

    @SuppressWarnings("unchecked")
    @Override
    public void afterImportInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        // The event wraps a dialog close callback whose return data is read as a string map with
        // state, msg and optionally isquery keys, or null when nothing came back.
        ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        Object returnData = closedCallBackEvent.getReturnData();
        Map<String, String> returnMap = (Map<String, String>) returnData;
        importInvoice(returnMap, plugin);
        // importInvoice already ignores a null map; this check also keeps attachments from being
        // refreshed when the dialog returned nothing.
        if (returnMap != null) {
            InvoicePluginUtils.getInvoiceAttachments(plugin);
        }
    }

    @SuppressWarnings("unchecked")
	@Override
    public void afterEditInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        IFormView view = plugin.getView();
        Object returnData = closedCallBackEvent.getReturnData();
        Map<String, String> returnMap = (Map<String, String>) returnData;
        // As in the import path, a null return map (dialog closed without confirming) ends the
        // callback.
        if (returnMap == null) {
            return;
        }
        // The map must carry both the new serial and the serial it replaces; if either is blank,
        // the method ends with an error notification and no attachment refresh.
        String serialNo = returnMap.get("serialNo");
        String oldSerialNo = returnMap.get("oldSerialNo");
        if (StringUtils.isBlank(serialNo)) {
            view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
            return;
        }

        if (StringUtils.isBlank(oldSerialNo)) {
            view.showErrorNotification(ResManager.loadKDString("修改的发票流水号为空，请联系管理员。", "AbstractImportInvoicePlugin_3", "fi-er-formplugin"));
            return;
        }

        log.info("serialNo:" + serialNo + "; oldSerialNo:" + oldSerialNo);
        DynamicObjectCollection invoiceEntryDOs = view.getModel().getEntryEntity("invoiceentry");
        // Only the first entry with the old serial is targeted; if none exists, nothing is
        // queried.
        Optional<DynamicObject> invoiceEntryOp = invoiceEntryDOs.stream().filter(invoice -> StringUtils.equals(invoice.getString("serialno"), oldSerialNo)).findFirst();
        if (!invoiceEntryOp.isPresent()) {
            view.showErrorNotification(ResManager.loadKDString("根据修改前的流水号未查询到对应的发票分录。", "AbstractImportInvoicePlugin_4", "fi-er-formplugin"));
            return;
        }
        try {
            QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(plugin, serialNo);
            // The first returned invoice replaces the old entry; an empty result throws on get(0)
            // and lands in the catch, which logs it and shows the same notice about malformed
            // data.
            List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO, plugin.getAfterSelectInvoicePluginProxy());
            plugin.editInvoice(oldSerialNo, invoiceVOs.get(0));
        } catch (Exception e) {
            log.error(e);
            view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
        }
        // Runs after both success and a caught failure, so attachments are refreshed either way.
        InvoicePluginUtils.getInvoiceAttachments(plugin);
    }

    @Override
    public void afterDeleteAttachmentPC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        // Nothing is read from the event; the current attachment list is fetched anew and passed
        // on with the true flag.
        List<AttachVo> attachVos = InvoiceService.getInstanceService().queryAttachments(plugin);
        InvoicePluginUtils.updateAttachments(plugin, plugin.getView(), true, attachVos);
    }

    @Override
    public void afterImportInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) throws Exception {
        IFormView view = plugin.getView();
        // Unlike PC, mobile return data is a raw message string, and InvoicePluginUtils pulls the
        // serial numbers out of it.
        String msg = (String) event.getReturnData();
        String billNo = "";
        // The billno lookup is guarded because the form model may lack that property; without it,
        // logs use an empty bill number.
        if (view.getModel().getProperty("billno") != null) {
            billNo = (String) view.getModel().getValue("billno");
        }
        String serialNosStr = InvoicePluginUtils.getOutSideInvoiceSerialNos(msg);
        if (!StringUtils.isBlank(serialNosStr)) {
            List<InvoiceVO> invoiceVOs = null;
            Map<String, String> queryInvoiceMap = plugin.getQueryInvoiceMap();
            // Invoice details stored on the plugin under "isquery" are used instead of a remote
            // query, and the map is then cleared so a later callback queries again.
            if (queryInvoiceMap != null && queryInvoiceMap.containsKey("isquery")) {
                invoiceVOs = JSONArray.parseArray(queryInvoiceMap.get("isquery"), InvoiceVO.class);
                plugin.getQueryInvoiceMap().clear();
            } else {
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, billNo, ResManager.loadKDString("采集发票序列号", "ImportInvoice_4", "fi-er-formplugin"), msg);
                QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(plugin, serialNosStr);
                // This query, unlike the PC paths, is made without the plugin's after-select
                // proxy.
                invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
                InvoiceLogUtils.insertBatchLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, billNo, InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO.getDesc(), invoiceVOs);
            }
            if (!CollectionUtils.isEmpty(invoiceVOs)) {
                plugin.executeProcess(invoiceVOs);
            }
        }
        // Attachments are fetched from the message even when no serial numbers were found.
        InvoicePluginUtils.getInvoiceAttachments(plugin, msg);
    }

    /**
     * Mobile edit, and mobile attachment deletion below, are no-ops for the outside cloud.
     */
    @Override
    public void afterEditInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {

    }

    @Override
    public void afterDeleteAttachmentMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {

    }

    /**
     * Only state "0" is treated as success, and any other state shows msg itself as the error; a
     * null map does nothing.
     */
    private void importInvoice(Map<String, String> m, AbstractImportInvoicePlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        if (m == null) {
            return;
        }
        if ("0".equals(m.get("state"))) {
            // In a dev environment with the PC simulator switch on, the map goes to the simulator
            // path and no real query is made.
            if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
                InvoicePluginUtils.executeDevInvoice(m, plugin);
                return;
            }
            String serialNosStr = m.get("msg");
            serialNosStr = StringUtils.defaultIfBlank(serialNosStr, "");
            // The set only decides whether there is anything to query; the query itself gets the
            // original comma-joined string, duplicates included.
            String[] serialNoArr = serialNosStr.split(",");
            Set<String> serialNos = Arrays.stream(serialNoArr).collect(Collectors.toSet());
            try {
                if (serialNos != null && !serialNos.isEmpty()) {
                    //单据编号
                    String billNo = "";
                    IDataEntityProperty billNoProp = model.getProperty("billno");
                    if (billNoProp != null) {
                        billNo = (String) model.getValue("billno");
                    }
                    List<InvoiceVO> invoiceVOs = null;
                    // An "isquery" value holds invoice details as a JSON array and skips both the
                    // remote query and its logging.
                    if (m.containsKey("isquery")) {
                        invoiceVOs = JSONArray.parseArray(m.get("isquery"), InvoiceVO.class);
                    } else {
                        QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(plugin, serialNosStr);
                        // The raw return map is logged before the query and the returned invoices
                        // after it, both under the bill number.
                        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, billNo, ResManager.loadKDString("采集发票序列号", "ImportInvoice_4", "fi-er-formplugin"), m.toString());
                        invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO, plugin.getAfterSelectInvoicePluginProxy());
                        InvoiceLogUtils.insertBatchLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, billNo, InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO.getDesc(), invoiceVOs);
                    }
                    if (!CollectionUtils.isEmpty(invoiceVOs)) {
                        plugin.executeProcess(invoiceVOs);
                    }
                } else {
                    view.showErrorNotification(ResManager.loadKDString("未选中发票", "AbstractImportInvoicePlugin_5", "fi-er-formplugin"));
                    log.info("未选中发票");
                }
            } catch (InvoiceCloudException e) {
                view.showErrorNotification(e.getMessage());
                log.error(e);
            } catch (Exception e) {
                throw new KDException(ThrowableHelper.toString(e));
            }
            log.info("【发票导入】AWS接收到pc端选择导入的发票数据:" + StringUtils.defaultIfBlank(serialNosStr, ""));
        } else {
            view.showErrorNotification(m.get("msg"));
        }
    }
}

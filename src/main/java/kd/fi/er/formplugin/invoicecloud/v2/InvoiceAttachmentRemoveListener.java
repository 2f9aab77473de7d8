/*
 * Deletes the matching rows of the bill's "invoiceattachinfo" entry and then saves the form when
 * files are removed from the panel whose callback key is "attachmentpanel". register adds a
 * listener only when a panel is given and the invoice-cloud setting to sync invoice attachments to
 * the bill is on. Each register call creates and adds a new listener. afterRemove collects the
 * matching row indexes for every removed file first, then deletes them in one call and invokes
 * save on the panel's view.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.AttachmentCountUtils;

/**
 * 附件面板删除附件时，联动删除关联的发票附件分录行
 */
public class InvoiceAttachmentRemoveListener implements UploadListener {

    private static final Log logger = LogFactory.getLog(InvoiceAttachmentRemoveListener.class);
    private static final String ATTACHMENT_PANEL = "attachmentpanel";
    private IDataModel dataModel;

    private AttachmentPanel attachmentPanel;

    public InvoiceAttachmentRemoveListener(AttachmentPanel attachmentPanel, IDataModel dataModel) {
        this.attachmentPanel = attachmentPanel;
        this.dataModel = dataModel;
    }

    @Deprecated
    public InvoiceAttachmentRemoveListener(IDataModel dataModel) {
        this.dataModel = dataModel;
    }


    /**
     * The sync setting is read each time register is called, so a listener is added only when the
     * setting is on at that moment.
     */
    public static void register(AttachmentPanel attachmentPanel, IDataModel dataModel) {
        boolean syncToBill = KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill();
        if( attachmentPanel != null && syncToBill) {
            InvoiceAttachmentRemoveListener listener = new InvoiceAttachmentRemoveListener(attachmentPanel, dataModel);
            listener.attachmentPanel = attachmentPanel;

            attachmentPanel.addUploadListener(listener);
        }
    }


    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        // Removals from any panel with a different callback key are ignored; the match is
        // case-insensitive.
        if (evt.getCallbackKey().equalsIgnoreCase(ATTACHMENT_PANEL)){

            if( dataModel.getProperty("invoiceattachinfo") == null){
                //单据没有【发票附件信息】分录时直接返回
                return;
            }

            // Every URL map of the event is read, so a multi-file removal cascades for each file.
            DynamicObjectCollection entries = dataModel.getEntryEntity("invoiceattachinfo");
            // A set is used so a row matched by more than one removed file is deleted once.
            // Indexes are only gathered during the scan, so row positions stay valid until the
            // single delete after the loop.
            Set<Integer> indexesToRemove = new HashSet<>(entries.size());
            for (Object urlObj : evt.getUrls()) {
            Map<Object, Object> urls = (Map<Object, Object>) urlObj;
            String uid = (String)urls.get("uid");
            // Only uids that start with the invoice-attachment prefix are followed to entry rows;
            // removals of other attachments never touch the entry.
            boolean isInvoiceAttach = uid.startsWith(AttachmentCountUtils.getAttachmentUidPrefix());
            if(isInvoiceAttach){
                String realAttachNo = AttachmentCountUtils.getRealAttachNo(uid);

                // Every row is compared, so all rows sharing the same attachno are removed, not
                // just the first.
                for(int i = 0; i < entries.size(); ++i){
                    DynamicObject entry = entries.get(i);
                    String entryAttachNo = entry.getString("attachno");
                    if(entryAttachNo.equals(realAttachNo)){
                        logger.info("附件面板删除附件序列号：" + uid + ", 联动删除发票附件分录行 index: " + i + ", entryAttachNo: " + entryAttachNo);
                        indexesToRemove.add(i);
                    }
                }
            }
            }
                // The model is changed and saved only when at least one row matched.
                if(indexesToRemove.size() > 0){
                    dataModel.deleteEntryRows("invoiceattachinfo", indexesToRemove.stream().mapToInt(Integer::intValue).toArray());
                    // Both flags let the save run through without stopping for warnings or asking
                    // the user anything.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ignorewarn", String.valueOf(true)); // 继续执行，忽略安全警告
                    option.setVariableValue("ignoreinteraction", String.valueOf(true)); // 操作不中断，忽略操作过程中产生的交互提示
                    IFormView view = attachmentPanel.getView();
                    // If the panel has no view, the rows are deleted from the model but no save
                    // runs.
                    if(view != null) {
                        // 触发表单的 save 操作
                        view.invokeOperation("save", option);
                    }
                }
        }
    }

}

/*
 * Removes invoice data imported under the older import mode from a bill when the bill is opened.
 * afterLoadData shows a confirm box with only an OK button when the bill status is A or D and the
 * invoicemerge entry still has rows. Its callback id "removeOldInvoice" leads into
 * confirmCallBack. There the bill is logged, the collected serial numbers are reset to unused in
 * the invoice cloud, and the subclass drops its invoice-linked expense rows through
 * deleteItemEntryWithInvoice. The three invoice entries are then emptied, the summary labels are
 * zeroed and the bill is saved.
 */
package kd.fi.er.formplugin.invoicecloud.v2.clearold;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractRemoveOldInvoicePlugin extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(AbstractRemoveOldInvoicePlugin.class);

    /**
     * Loads the localized notice for the confirm box, which tells the user that old imported
     * invoices and their expense details will be deleted and must be imported again if still
     * needed.
     */
    private static String getMSG() {
        return ResManager.loadKDString(
            "由于本次补丁对导入发票报销功能进行升级，升级后，历史暂存或审核不通过的报销单中导入的发票不能满足新模式下的发票管理需要，系统会删除这些发票与费用明细信息。若这些发票仍需要报销，请重新导入。",
            "AbstractRemoveOldInvoicePlugin_0", "fi-er-formplugin");
    }

    /**
     * 子类需要实现的方法: 删除单据中与发票关联的费用明细
     */
    public abstract void deleteItemEntryWithInvoice();

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Cleanup runs only for the callback id set in afterLoadData, and it is skipped when
        // isEnableXhInvoiceCloud is true; the pressed button is never checked, which matches the
        // OK-only box.
        String actionId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(actionId, "removeOldInvoice")
            && !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity(true);
            // 删除前先记录单据数据
            DynamicObjectCollection invoiceMergeEntry = dataEntity.getDynamicObjectCollection("invoicemerge");
            // The JSON of the entry and of the whole bill goes to the warn log before anything is
            // removed, so the removed rows can be traced after the save at the end.
            String invoiceMergeJson = SerializationUtils.toJsonString(invoiceMergeEntry);
            String billJson = SerializationUtils.toJsonString(dataEntity);
            log.warn("清除老版本发票信息, 删除前的单据数据是:" + billJson);
            log.warn("老版本上的发票序列号是:" + invoiceMergeJson);
            // 2.删除发票数据(重置为未使用状态)
            Set<String> serialNosFromInvoiceMerge = dataEntity.
                getDynamicObjectCollection("invoicemerge").stream().map(invoiceMerge -> {
                    return invoiceMerge.getString("serialno_merge");
                }).collect(Collectors.toSet());
            Set<String> serialNosFromInvoiceEntry = dataEntity.
                getDynamicObjectCollection("invoiceentry").stream().map(invoiceEntry -> {
                    return invoiceEntry.getString("serialno");
                }).collect(Collectors.toSet());
            log.warn("即将重置发票为未使用serialNosFromInvoiceMerge>>>"+ serialNosFromInvoiceMerge);
            log.warn("即将重置发票为未使用serialNosFromInvoiceEntry>>>"+ serialNosFromInvoiceEntry);
            // The cloud call happens only when at least one serial number was found; the local
            // deletions below run in every case.
            if (serialNosFromInvoiceMerge.size() > 0 || serialNosFromInvoiceEntry.size() > 0) {
                DynamicObject costCompanyDO = dataEntity.getDynamicObject("costcompany");

                String billno_forCache = APIHelper.getBillNoCachedInCloud(dataEntity);

                // Unites both sets: {"S1","S2"} from invoicemerge and {"S2","S3"} from
                // invoiceentry give the three numbers S1, S2 and S3, joined as "S1,S2,S3" in
                // HashSet order, which is not fixed.
                Set<String> allSerialNos = Sets.newHashSet(serialNosFromInvoiceMerge);
                allSerialNos.addAll(serialNosFromInvoiceEntry);

                String serialNosStr = StringUtils.join(allSerialNos, ",");
                log.warn("即将重置发票为未使用serialNosStr" + serialNosStr);
                // The invoice cloud config is looked up by the primary key of the cost company.
                InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
                try {
                    // Passes the bill number cached in the cloud and the bill's own billno, and
                    // marks every listed serial number as unused.
                    APIHelper.updateInvoiceStatus(config,
                        InvoiceStatusEnum.unused, billno_forCache, serialNosStr, dataEntity.getString("billno"));
                } catch (Exception e) { // 重置失败不阻断后续清理
                    log.info("升级数据过程中发生异常: " + serialNosStr);
                    log.error(e);
                }
            }

            // 3.删除与发票关联的费用明细
            deleteItemEntryWithInvoice();

            // 3.删除发票信息
            model.deleteEntryData("invoiceentry");
            // deleteItemEntryWithInvoice runs before these entries are cleared, so an
            // implementation can still read the invoice rows to find the expense lines tied to
            // them.
            model.deleteEntryData("invoicemerge");
            model.deleteEntryData("invoiceitementry");

            // 4.刷新统计信息(张数/金额)
            Label countLab = (Label) this.getControl("lbl_invoicecount");
            Label amountLab = (Label) this.getControl("lbl_totalamount");
            // Each label is null-checked because a form may not contain it; the values are set
            // directly because all invoice rows are now gone.
            if (countLab != null) {
                countLab.setText("0");
            }
            if (amountLab != null) {
                amountLab.setText("￥0.00");
            }

            // The save writes the cleanup to the bill; without it the deletions would stay only in
            // the open view.
            this.getView().invokeOperation("save");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        IDataModel model = this.getModel();
        // Status must be A or D and invoicemerge must have at least one row; other bills are left
        // untouched.
        String billStatus = (String) model.getValue("billstatus");
        // 老版本发票分录的行数
        int oldInvoiceCount = model.getEntryRowCount("invoicemerge");
        if (Arrays.asList("A", "D").contains(billStatus) && oldInvoiceCount > 0) {

            // The id must equal the one tested in confirmCallBack, or the cleanup never runs.
            ConfirmCallBackListener callBack = new ConfirmCallBackListener("removeOldInvoice", this);
            this.getView().showConfirm(
                ResManager.loadKDString("数据升级", "AbstractRemoveOldInvoicePlugin_1", "fi-er-formplugin"), getMSG(), MessageBoxOptions.OK,
                ConfirmTypes.Save, callBack);

        }
    }
}

/*
 * Starts invoice-cloud background processing for the current bill in two situations: after a
 * submit, delete, invalid, noapprive or audit operation completes successfully, and when the user
 * clicks the image-notify toolbar item. Both paths first check that invoice cloud is enabled for
 * the bill's company. They then queue a PrivatizationRunable on the thread service with the
 * current request context, passing true for operation-triggered runs and false for the manual
 * click.
 */
package kd.fi.er.formplugin.invoicecloud.privatization;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.privatization.task.PrivatizationRunable;

import org.apache.commons.lang3.StringUtils;

public class PrivatizationOfInvoicePlugin extends AbstractBillPlugIn {

    public static final String IMAGE_NOTIFY = "imagenotify";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册 单击事件接口
        this.addItemClickListeners(IMAGE_NOTIFY);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Any other operation key returns without work; keys are compared literally, so noapprive
        // must match the operation key exactly as spelled.
        if (StringUtils.equals("submit", key) || StringUtils.equals("delete", key) || StringUtils.equals("invalid", key) || StringUtils.equals("noapprive", key)
            || StringUtils.equals("audit", key)) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            // A missing or failed result skips the task, so a rejected submit or audit queues no
            // downstream processing.
            if (result == null || !result.isSuccess()) {
                return;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity();

            if (isEnabled(dataEntity)) {
                // Runs on the thread service so the operation response does not wait for the task;
                // RequestContext.get() is handed over along with it.
                ThreadService.execute(new PrivatizationRunable(dataEntity, key, true), TaskType.ER_INVOICE_TASK, RequestContext.get());
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equals(IMAGE_NOTIFY, key)) {

            // 判断发票云是否配置。
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (isEnabled(dataEntity)) {
                ThreadService.execute(new PrivatizationRunable(this.getModel().getDataEntity(), key, false), TaskType.ER_INVOICE_TASK, RequestContext.get());
            }

        }
    }

    /**
     * Checks the property definition, not its value: when the bill type has a costcompany field
     * but it is empty, the result is false and company is never consulted. Only types without a
     * costcompany field fall back to company, and in both branches the primary key must be a Long
     * for the cast.
     */
    private boolean isEnabled(DynamicObject dataEntity) {
        boolean invoiceIsEnabled = false;
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null) {
            DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
            if (costCompany != null) {
                invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) costCompany.getPkValue());
            }
        } else {
            DynamicObject company = dataEntity.getDynamicObject("company");
            if (company != null) {
                invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) company.getPkValue());
            }
        }
        return invoiceIsEnabled;
    }

}

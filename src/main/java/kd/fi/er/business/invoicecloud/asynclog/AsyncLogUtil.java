/*
 * Retries the invoice status updates recorded in the asynchronous log. Selected rows that are not
 * yet successful are loaded, and each row's invoices are marked reimbursed in the invoice cloud
 * through APIHelper. The outcome is then written back to the row. All rows are saved in one batch
 * after the loop.
 */
package kd.fi.er.business.invoicecloud.asynclog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 发票状态异步同步日志（er_invoiceasynclog）：单据入账后把发票在发票云中的状态更新为已报销，失败的记录可手工重新同步
 */
public class AsyncLogUtil {

    private static final Log log = LogFactory.getLog(AsyncLogUtil.class);

    public static final String LOG_ENTITY = "er_invoiceasynclog";

    /** 同步成功 */
    public static final String STATUS_SUCCESS = "1";

    private AsyncLogUtil() {
    }

    /**
     * 重新同步选中的未成功日志；返回 {成功数, 失败数}，没有未成功的日志时返回 null
     */
    public static int[] updateAsyncLog(Set<Long> logIds) {
        if (logIds == null || logIds.isEmpty()) {
            return null;
        }
        // Rows already marked successful are filtered out, so passing their ids has no effect and
        // they are not counted.
        QFilter filter = new QFilter("id", "in", logIds);
        filter.and("status", "<>", STATUS_SUCCESS);
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG_ENTITY,
                "id,bizobj,billid,billno,orgid,serialnos,status,errormsg,updatetime", new QFilter[] {filter});
        if (logs == null || logs.length == 0) {
            return null;
        }
        int success = 0;
        int fail = 0;
        List<DynamicObject> toSave = new ArrayList<>(logs.length);
        for (DynamicObject row : logs) {
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(row.getLong("orgid"));
            // The bill key is the business object name followed by the bill id, the same
            // concatenation getBillNoCachedInCloud builds from entity name and primary key.
            String billKey = row.getString("bizobj") + row.get("billid");
            try {
                // A missing configuration is thrown inside the try, so it is counted and recorded
                // like any other sync failure.
                if (config == null) {
                    throw new KDBizException("当前组织未启用发票云");
                }
                APIHelper.updateInvoiceStatus(config, InvoiceStatusEnum.reimbursed, billKey,
                        row.getString("serialnos"), row.getString("billno"));
                row.set("status", STATUS_SUCCESS);
                row.set("errormsg", "");
                success++;
            } catch (KDBizException e) {
                log.error("【发票状态同步】失败：" + row.getString("billno"), e);
                // On failure the status is left unchanged so the row can be retried; abbreviate
                // cuts the message to at most 1000 characters with an ellipsis.
                row.set("errormsg", StringUtils.abbreviate(e.getMessage(), 1000));
                fail++;
            }
            row.set("updatetime", new Date());
            toSave.add(row);
        }
        // Only KDBizException is caught, so any other exception leaves before this save and no row
        // is written.
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        // E.g. three pending rows where one organisation has no configuration give {2, 1}.
        return new int[] {success, fail};
    }
}

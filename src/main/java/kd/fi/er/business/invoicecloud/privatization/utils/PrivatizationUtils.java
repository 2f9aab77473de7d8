/*
 * Notifies the image system, through the invoice cloud imageNotify API, to pull a bill's invoices,
 * and keeps failed notifications in the er_invoiceimagenotifylog entity. buildReqParam and
 * querryBeans4Err produce ReqParamBean values. imageNotify turns each one into an ErrorInfoBean
 * without throwing business errors, and updateErrorInfo writes those results back. A bean carries
 * a logId only when it was rebuilt from the log, and that decides whether its result updates an
 * existing row or creates a new one.
 */
package kd.fi.er.business.invoicecloud.privatization.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceCloudClient;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.privatization.bean.ErrorInfoBean;
import kd.fi.er.business.invoicecloud.privatization.bean.ReqParamBean;

/**
 * 私有化部署：单据提交、审核等操作后通知影像系统拉取单据的发票；失败的通知记入影像通知错误日志（er_invoiceimagenotifylog），
 * 可在列表上重新通知
 */
public class PrivatizationUtils {

    private static final Log log = LogFactory.getLog(PrivatizationUtils.class);

    public static final String ERROR_LOG_ENTITY = "er_invoiceimagenotifylog";

    private static final String LOG_FIELDS = "id,billid,billno,entityname,operation,orgid,taxregnum,success,errormsg,executor,updatetime";

    private PrivatizationUtils() {
    }

    /**
     * 由单据构造通知参数
     */
    public static ReqParamBean buildReqParam(DynamicObject bill, String operation) {
        ReqParamBean bean = new ReqParamBean();
        Object pk = bill.getPkValue();
        // Only a Long primary key is kept; any other key type leaves billId null.
        bean.setBillId(pk instanceof Long ? (Long) pk : null);
        bean.setBillno(bill.containsProperty("billno") ? bill.getString("billno") : null);
        bean.setEntityName(bill.getDataEntityType().getName());
        bean.setOperation(operation);
        // costcompany is checked before company, and the first one whose value has a Long key
        // wins.
        for (String key : new String[] {"costcompany", "company"}) {
            if (bill.containsProperty(key) && bill.get(key) instanceof DynamicObject) {
                Object orgId = ((DynamicObject) bill.get(key)).getPkValue();
                if (orgId instanceof Long) {
                    bean.setOrgId((Long) orgId);
                    break;
                }
            }
        }
        // A bill with no such organization, or whose organization has no enabled config, gets a
        // null tax number.
        bean.setTaxRegNum(KingdeeInvoiceCloudConfig.getTaxRegNum(bean.getOrgId()));
        return bean;
    }

    /**
     * 错误日志中选中记录的通知参数
     */
    public static List<ReqParamBean> querryBeans4Err(List<Long> logIds) {
        List<ReqParamBean> beans = new ArrayList<>();
        // Null or empty ids return an empty list without a query.
        if (logIds == null || logIds.isEmpty()) {
            return beans;
        }
        // Ids with no row are skipped, so the list may be shorter than the input.
        DynamicObject[] logs = BusinessDataServiceHelper.load(ERROR_LOG_ENTITY, LOG_FIELDS,
                new QFilter[] {new QFilter("id", "in", logIds)});
        for (DynamicObject row : logs) {
            ReqParamBean bean = new ReqParamBean();
            bean.setLogId(row.getLong("id"));
            bean.setBillId(row.getLong("billid"));
            bean.setBillno(row.getString("billno"));
            bean.setEntityName(row.getString("entityname"));
            bean.setOperation(row.getString("operation"));
            bean.setOrgId(row.getLong("orgid"));
            bean.setTaxRegNum(row.getString("taxregnum"));
            beans.add(bean);
        }
        return beans;
    }

    /**
     * 通知影像系统拉取单据的发票
     */
    public static ErrorInfoBean imageNotify(ReqParamBean bean, String executor) {
        ErrorInfoBean result = new ErrorInfoBean();
        result.setReqParamBean(bean);
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(bean.getOrgId());
        // Covers both a missing organization and one without an enabled config; the result stays
        // unsuccessful and no remote call is made.
        if (config == null) {
            result.setMessage("当前组织未启用发票云");
            return result;
        }
        JSONObject body = new JSONObject(true);
        // The bean's own tax number takes precedence over the current config's.
        body.put("tin", StringUtils.defaultIfBlank(bean.getTaxRegNum(), config.getTaxRegnum()));
        body.put("billId", bean.getBillId());
        body.put("billNumber", bean.getBillno());
        body.put("entityName", bean.getEntityName());
        body.put("operation", bean.getOperation());
        body.put("executor", executor);
        try {
            InvoiceCloudClient.post("invoicecloud.api.imageNotify", config.getClientId(), config.getClientSecret(), body);
            result.setSuccess(true);
        } catch (KDBizException e) {
            log.error("【影像通知】失败：" + bean.getBillno(), e);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 记录通知结果：已有日志的更新结果，新的失败通知新增日志
     */
    public static void updateErrorInfo(List<ErrorInfoBean> results, String executor) {
        if (results == null || results.isEmpty()) {
            return;
        }
        // Log ids are gathered first so that all existing rows load in one query.
        List<Long> logIds = new ArrayList<>();
        for (ErrorInfoBean result : results) {
            if (result.getReqParamBean() != null && result.getReqParamBean().getLogId() != null) {
                logIds.add(result.getReqParamBean().getLogId());
            }
        }
        Map<Long, DynamicObject> logs = new HashMap<>();
        if (!logIds.isEmpty()) {
            for (DynamicObject row : BusinessDataServiceHelper.load(ERROR_LOG_ENTITY, LOG_FIELDS,
                    new QFilter[] {new QFilter("id", "in", logIds)})) {
                logs.put(row.getLong("id"), row);
            }
        }
        List<DynamicObject> toSave = new ArrayList<>();
        for (ErrorInfoBean result : results) {
            ReqParamBean bean = result.getReqParamBean();
            if (bean == null) {
                continue;
            }
            // A logId whose row no longer exists is handled like a fresh notification.
            DynamicObject row = bean.getLogId() == null ? null : logs.get(bean.getLogId());
            if (row == null) {
                // Successes without a log row are not recorded; only failures start a new log
                // entry.
                if (result.isSuccess()) {
                    continue;
                }
                row = BusinessDataServiceHelper.newDynamicObject(ERROR_LOG_ENTITY);
                row.set("billid", bean.getBillId());
                row.set("billno", bean.getBillno());
                row.set("entityname", bean.getEntityName());
                row.set("operation", bean.getOperation());
                row.set("orgid", bean.getOrgId());
                row.set("taxregnum", bean.getTaxRegNum());
            }
            // An existing row is overwritten with the latest outcome, so a successful retry flips
            // it to success and sets its errormsg to null.
            row.set("success", result.isSuccess());
            // abbreviate caps the message at 1000 characters, ending in "..." when cut; a null
            // message stays null.
            row.set("errormsg", StringUtils.abbreviate(result.getMessage(), 1000));
            row.set("executor", executor);
            row.set("updatetime", new Date());
            toSave.add(row);
        }
        // All rows are saved in one call, and only when there is at least one row to write.
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }
}

/*
 * Loads the enabled quick-reimbursement configurations visible to a company, orders them for
 * display and fetches the invoices a quick reimbursement has selected. getQuickConfigs queries
 * er_quickreimconfig with the enable filter, the base-data filter and an optional group filter,
 * and copies each row into a QuickConfigBo. getSortConfigs orders a copy of that list.
 * queryInvoice goes through APIHelper with the organisation's own configuration.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * 一键报销的业务事项配置（er_quickreimconfig）与发票查询
 */
public class QuickReimUtil {

    public static final String CONFIG_ENTITY = "er_quickreimconfig";

    /**
     * Field list for the query below; every field read in getQuickConfigs must be listed here.
     */
    private static final String CONFIG_FIELDS = "id,name,menuimg,createorg,createtime,invoiceplugin,group,bizitem,seq";

    private QuickReimUtil() {
    }

    /**
     * 公司可用的已启用业务事项；groupFilter 限定单据分组
     */
    public static List<QuickConfigBo> getQuickConfigs(Long companyId, boolean needMeg, IFormView view, QFilter groupFilter) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("enable", "=", "1"));
        // The base-data filter limits rows to configurations the company may use; when the
        // platform returns none, only the enable and group filters apply.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(CONFIG_ENTITY, companyId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        if (groupFilter != null) {
            filters.add(groupFilter);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(CONFIG_ENTITY, CONFIG_FIELDS,
                filters.toArray(new QFilter[0]));
        List<QuickConfigBo> configs = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            QuickConfigBo bo = new QuickConfigBo();
            bo.setId(row.getLong("id"));
            bo.setName(row.getString("name"));
            bo.setMenuImg(row.getString("menuimg"));
            bo.setCreateOrg(row.getLong("createorg"));
            bo.setCreateTime(row.getDate("createtime"));
            bo.setInvoicePlugin(row.getLong("invoiceplugin"));
            bo.setGroup(row.getLong("group"));
            bo.setBizItem(row.getLong("bizitem"));
            bo.setSeq(row.getInt("seq"));
            configs.add(bo);
        }
        // The tip appears only when asked for and a view is given, so silent callers just get an
        // empty list.
        if (configs.isEmpty() && needMeg && view != null) {
            view.showTipNotification(ResManager.loadKDString("当前公司没有可用的业务事项，请联系管理员配置。",
                    "QuickReimUtil_1", "fi-er-business", new Object[0]));
        }
        return configs;
    }

    /**
     * 按顺序号、创建时间排序
     */
    public static List<QuickConfigBo> getSortConfigs(List<QuickConfigBo> configs) {
        // Sorts a copy and leaves the caller's list untouched; a null seq, create time or id sorts
        // after every set value.
        List<QuickConfigBo> sorted = new ArrayList<>(configs);
        // E.g. seq 1 first, then seq 2 with the earlier time, then seq 2 with the later time, then
        // a null seq; equal seq and time fall back to id.
        sorted.sort(Comparator.comparing((QuickConfigBo config) -> config.getSeq() == null ? Integer.MAX_VALUE : config.getSeq())
                .thenComparing(config -> config.getCreateTime() == null ? new Date(Long.MAX_VALUE) : config.getCreateTime())
                .thenComparing(config -> config.getId() == null ? Long.MAX_VALUE : config.getId()));
        return sorted;
    }

    /**
     * 按发票序列号（逗号分隔）查询一键报销选中的发票
     */
    public static List<InvoiceVO> queryInvoice(String serialNoStr, InvoiceCloudCfgBO config, IFormView view) {
        // Blank serial text or no configuration returns an empty list without calling the invoice
        // cloud.
        if (StringUtils.isBlank(serialNoStr) || config == null) {
            return new ArrayList<>();
        }
        // No cost company is given, so the org id and tax number are set from the configuration
        // instead.
        QueryInvoiceDetailBO queryInvoiceDetailBO = QueryInvoiceDetailBO.buildQueryInvoiceDetailBO(null, serialNoStr);
        queryInvoiceDetailBO.setOrgId(config.getInvoiceOrgId());
        queryInvoiceDetailBO.setTaxRegNum(config.getTaxRegnum());
        queryInvoiceDetailBO.setView(view);
        try {
            return APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
        } catch (InvoiceCloudException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}

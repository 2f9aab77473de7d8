/*
 * Turns a platform query parameter into a QueryInvoiceDetailBO and passes it, with the plugin
 * proxy, to APIHelper.queryInvoiceDetailBySerialNo, returning the invoices it yields.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.extplugin.PluginProxy;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

/**
 * 平台发票云：按参数查询发票详情
 */
public class XhInvoiceServiceHelper {

    private XhInvoiceServiceHelper() {
    }

    public static List<InvoiceVO> queryInvoiceDetail(QueryInvoiceDetailParam param,
                                                     PluginProxy<AfterSelectInvoice> pluginProxy) throws InvoiceCloudException {
        QueryInvoiceDetailBO bo = new QueryInvoiceDetailBO();
        bo.setOrgId(param.getCompanyId());
        // A non-blank tax number in the parameter wins; otherwise it comes from the company's
        // enabled config, and it is null when there is none.
        bo.setTaxRegNum(StringUtils.isNotBlank(param.getTaxRegNum()) ? param.getTaxRegNum()
                : KingdeeInvoiceCloudConfig.getTaxRegNum(param.getCompanyId()));
        bo.setSerialNos(param.getSerialNos());
        // The bill id is used as the bill key.
        bo.setBxdKey(param.getBillId());
        return APIHelper.queryInvoiceDetailBySerialNo(bo, pluginProxy);
    }
}

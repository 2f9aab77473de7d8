/*
 * Posts a query for one serial number to the path configured under invoicecloud.api.queryDetail
 * and returns the reply text as received.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.invoicecloud.kingdee.InvoiceCloudClient;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 按发票序列号向发票云查询发票详情，返回应答原文（开发环境下直接导入测试发票时使用）
 */
public class QueryBySerialNoAction {

    private final String serialNo;

    public QueryBySerialNoAction(String serialNo) {
        this.serialNo = serialNo;
    }

    public String execute() {
        JSONObject body = new JSONObject(true);
        body.put("serialNos", Collections.singletonList(serialNo));
        // Uses the global credential settings rather than an organization's config, and does no
        // errcode check, so a reply with a failed errcode still returns normally.
        return InvoiceCloudClient.postForText("invoicecloud.api.queryDetail",
                KingdeeInvoiceCloudConfig.setting("invoicecloud.client.id"),
                KingdeeInvoiceCloudConfig.setting("invoicecloud.client.secret"), body);
    }
}

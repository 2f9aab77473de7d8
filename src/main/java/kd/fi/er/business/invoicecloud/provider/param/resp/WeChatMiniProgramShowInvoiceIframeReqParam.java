/*
 * Mini program view request; adds no fields to the mobile view request, and the mobile service
 * builds the same page for it.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;

/**
 * 移动端小程序查看发票的请求
 */
public class WeChatMiniProgramShowInvoiceIframeReqParam extends H5ShowInvoiceIframReqParam {

    private static final long serialVersionUID = 1L;
}

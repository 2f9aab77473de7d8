/*
 * Has the same fields as the single-bill mobile view request; only the type differs.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * 移动端 H5 查看全部发票的请求
 */
public class H5ShowAllInvoiceIframParam extends H5ShowInvoiceIframReqParam {

    private static final long serialVersionUID = 1L;
}

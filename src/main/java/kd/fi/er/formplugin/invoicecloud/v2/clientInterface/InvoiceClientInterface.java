package kd.fi.er.formplugin.invoicecloud.v2.clientInterface;

/**
 * <p>
 * 导入发票客户端交互接口</br>
 * 1. {@link InvoiceMobClientInterface}: 移动端 2. {@link InvoicePcClientInterface}: PC端
 */
public interface InvoiceClientInterface {

}

/*
 * A step takes no input and returns nothing, so all its data comes from state it holds.
 */
package kd.fi.er.business.invoicecloud.v2.service;

/**
 * 发票导入流程中的一个处理步骤，按加入流程的顺序依次执行，读写同一个导入上下文
 */
public interface IInvoiceService {

    void process();
}

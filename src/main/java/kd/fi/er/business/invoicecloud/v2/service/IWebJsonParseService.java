package kd.fi.er.business.invoicecloud.v2.service;

import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 解析发票云页面返回的数据
 */
public interface IWebJsonParseService {

    /**
     * 把发票云页面返回的 json 解析为发票
     */
    List<InvoiceVO> parse(String json);
}

/*
 * Implements the JSON parsing interface by passing the whole string to
 * InvoiceJsonParseUtils.parseInvoiceList and returning its list unchanged, adding no handling of
 * its own for empty or malformed input.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.util.List;

import kd.fi.er.business.invoicecloud.v2.service.IWebJsonParseService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * PC 端发票云页面返回数据的解析
 */
public class InvoiceCloudDeserializeServicePC implements IWebJsonParseService {

    @Override
    public List<InvoiceVO> parse(String json) {
        return InvoiceJsonParseUtils.parseInvoiceList(json);
    }
}

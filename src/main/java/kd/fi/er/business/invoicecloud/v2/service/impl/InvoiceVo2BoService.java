package kd.fi.er.business.invoicecloud.v2.service.impl;

public class InvoiceVo2BoService {

    public static class CopyInvoiceVOToInvoiceEntryBOServiceImpl {
    }
}

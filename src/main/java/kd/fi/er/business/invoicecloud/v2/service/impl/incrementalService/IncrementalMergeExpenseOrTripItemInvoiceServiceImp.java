package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

public class IncrementalMergeExpenseOrTripItemInvoiceServiceImp {
}

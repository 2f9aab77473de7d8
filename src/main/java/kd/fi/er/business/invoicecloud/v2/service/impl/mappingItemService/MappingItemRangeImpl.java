package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

public class MappingItemRangeImpl {
}

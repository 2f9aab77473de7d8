package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

public class CreateTripItemEntryServiceImpl {
}

package kd.fi.er.business.trip.context.data;

public class ExchangeRateDataObject {
}

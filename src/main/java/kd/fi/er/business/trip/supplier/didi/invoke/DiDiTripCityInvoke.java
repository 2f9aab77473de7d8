package kd.fi.er.business.trip.supplier.didi.invoke;

public class DiDiTripCityInvoke {
}

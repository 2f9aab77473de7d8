package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

public class TravelNoOneSync {
}

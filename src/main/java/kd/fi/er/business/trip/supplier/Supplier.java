package kd.fi.er.business.trip.supplier;

public enum Supplier {
}

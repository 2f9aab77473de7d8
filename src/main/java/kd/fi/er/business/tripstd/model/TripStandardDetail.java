package kd.fi.er.business.tripstd.model;

public class TripStandardDetail {
}

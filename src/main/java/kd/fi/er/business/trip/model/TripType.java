package kd.fi.er.business.trip.model;

public enum TripType {
}

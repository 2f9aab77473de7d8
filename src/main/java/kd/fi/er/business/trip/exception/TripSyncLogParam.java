package kd.fi.er.business.trip.exception;

public class TripSyncLogParam {
}

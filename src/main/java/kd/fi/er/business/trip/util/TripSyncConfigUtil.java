package kd.fi.er.business.trip.util;

public class TripSyncConfigUtil {
}

package kd.fi.er.business.trip.dailybiz;

public class TripNotReimbursedOrderUtil {
}

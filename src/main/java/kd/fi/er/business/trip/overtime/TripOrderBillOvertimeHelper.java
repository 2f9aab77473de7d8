package kd.fi.er.business.trip.overtime;

public class TripOrderBillOvertimeHelper {
}

package kd.fi.er.business.trip.util;

public class TripCheckingInvoiceImageInfoUtil {
}

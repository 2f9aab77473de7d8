package kd.fi.er.business.trip.supplier.meituan.utils;

public class MeiTuanTripUtil {
}

package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

public class ConvertUtil {
}

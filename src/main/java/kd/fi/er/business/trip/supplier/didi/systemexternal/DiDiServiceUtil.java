package kd.fi.er.business.trip.supplier.didi.systemexternal;

public class DiDiServiceUtil {
}

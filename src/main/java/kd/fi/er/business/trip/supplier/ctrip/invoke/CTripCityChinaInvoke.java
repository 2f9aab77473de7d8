package kd.fi.er.business.trip.supplier.ctrip.invoke;

public class CTripCityChinaInvoke {
}

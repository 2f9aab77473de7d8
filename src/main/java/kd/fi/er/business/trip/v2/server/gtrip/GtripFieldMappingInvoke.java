package kd.fi.er.business.trip.v2.server.gtrip;

public class GtripFieldMappingInvoke {
}

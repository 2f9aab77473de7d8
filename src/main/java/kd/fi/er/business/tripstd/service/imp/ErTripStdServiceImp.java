package kd.fi.er.business.tripstd.service.imp;

public class ErTripStdServiceImp {
}

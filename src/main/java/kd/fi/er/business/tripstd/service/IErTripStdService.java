package kd.fi.er.business.tripstd.service;

public interface IErTripStdService {
}

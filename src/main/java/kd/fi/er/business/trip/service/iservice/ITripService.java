package kd.fi.er.business.trip.service.iservice;

public interface ITripService {
}

package kd.fi.er.business.trip.service.factory;

public class TripServiceFactory {
}

package kd.fi.er.business.dao.factory;

public class ErTripReqBillDaoFactory {
}

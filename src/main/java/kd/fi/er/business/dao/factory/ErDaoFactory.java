package kd.fi.er.business.dao.factory;

public class ErDaoFactory {
}

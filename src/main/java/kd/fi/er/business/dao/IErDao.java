package kd.fi.er.business.dao;

public interface IErDao {
}

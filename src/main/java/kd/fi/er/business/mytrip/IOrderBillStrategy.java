package kd.fi.er.business.mytrip;

public interface IOrderBillStrategy {
}

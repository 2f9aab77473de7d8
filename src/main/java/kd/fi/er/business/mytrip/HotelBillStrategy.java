package kd.fi.er.business.mytrip;

public class HotelBillStrategy {
}

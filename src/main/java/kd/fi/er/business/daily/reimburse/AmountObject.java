package kd.fi.er.business.daily.reimburse;

public class AmountObject {
}

package kd.fi.er.business.pub;

public class CostestimateBillUtil {
}

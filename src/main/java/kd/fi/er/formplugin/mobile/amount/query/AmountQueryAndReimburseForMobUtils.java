package kd.fi.er.formplugin.mobile.amount.query;

public class AmountQueryAndReimburseForMobUtils {
}

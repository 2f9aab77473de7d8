package kd.fi.er.business.billingpool.util;

public class BillingPoolConfigUtils {
}

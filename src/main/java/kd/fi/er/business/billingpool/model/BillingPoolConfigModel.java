package kd.fi.er.business.billingpool.model;

public class BillingPoolConfigModel {
}

package kd.fi.er.business.reimamountctl.model;

public class QuotaAmountBO {
}

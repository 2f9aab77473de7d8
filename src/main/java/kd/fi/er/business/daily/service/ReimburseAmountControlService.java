package kd.fi.er.business.daily.service;

public class ReimburseAmountControlService {
}

package kd.fi.er.business.servicehelper.rule;

public class BillSettingRuleUtil {
}

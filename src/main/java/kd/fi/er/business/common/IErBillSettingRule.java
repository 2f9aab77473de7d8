package kd.fi.er.business.common;

public interface IErBillSettingRule {
}

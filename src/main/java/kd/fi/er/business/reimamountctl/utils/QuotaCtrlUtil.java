package kd.fi.er.business.reimamountctl.utils;

public class QuotaCtrlUtil {
}

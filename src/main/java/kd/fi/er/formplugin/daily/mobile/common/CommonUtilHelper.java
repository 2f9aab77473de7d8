package kd.fi.er.formplugin.daily.mobile.common;

public class CommonUtilHelper {
}

package kd.fi.er.formplugin.daily.mobile.util;

public class CommonModelControlUtil {
}

package kd.fi.er.formplugin.daily.web.util;

public class WriteOffMoneyUtils {
}

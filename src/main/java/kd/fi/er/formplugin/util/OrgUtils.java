package kd.fi.er.formplugin.util;

public class OrgUtils {
}

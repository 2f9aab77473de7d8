package kd.fi.er.business.task.datacheck.util;

public class ErDataCheckUtil {
}

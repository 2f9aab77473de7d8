package kd.fi.er.business.log;

public class OperationLogUtil {
}

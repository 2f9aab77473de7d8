package kd.fi.er.business.message;

public class ErMessageServiceHelper {
}

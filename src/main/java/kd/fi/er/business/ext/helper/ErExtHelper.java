package kd.fi.er.business.ext.helper;

public class ErExtHelper {
}

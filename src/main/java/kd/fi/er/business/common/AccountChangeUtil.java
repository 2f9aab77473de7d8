package kd.fi.er.business.common;

public class AccountChangeUtil {
}

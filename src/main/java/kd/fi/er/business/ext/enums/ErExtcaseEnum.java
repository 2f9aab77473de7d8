package kd.fi.er.business.ext.enums;

public class ErExtcaseEnum {
}

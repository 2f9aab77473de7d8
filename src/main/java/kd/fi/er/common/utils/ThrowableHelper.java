package kd.fi.er.common.utils;

public class ThrowableHelper {
}

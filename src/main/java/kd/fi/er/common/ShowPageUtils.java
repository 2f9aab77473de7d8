package kd.fi.er.common;

public class ShowPageUtils {
}

package kd.fi.er.formplugin.pool.mobile;

public class OpenFormUtil {
}

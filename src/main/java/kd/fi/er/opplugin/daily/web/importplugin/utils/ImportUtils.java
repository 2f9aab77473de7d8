package kd.fi.er.opplugin.daily.web.importplugin.utils;

public class ImportUtils {
}

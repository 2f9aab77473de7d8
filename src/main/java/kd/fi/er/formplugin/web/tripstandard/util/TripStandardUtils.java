package kd.fi.er.formplugin.web.tripstandard.util;

public class TripStandardUtils {
}

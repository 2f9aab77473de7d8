package kd.fi.er.business.license;

public class LicenseUtils {
}

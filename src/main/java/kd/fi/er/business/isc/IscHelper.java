package kd.fi.er.business.isc;

public class IscHelper {
}

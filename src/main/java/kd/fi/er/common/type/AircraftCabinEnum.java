package kd.fi.er.common.type;

public enum AircraftCabinEnum {
}

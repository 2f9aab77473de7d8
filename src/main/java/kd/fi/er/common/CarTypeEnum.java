package kd.fi.er.common;

public enum CarTypeEnum {
}

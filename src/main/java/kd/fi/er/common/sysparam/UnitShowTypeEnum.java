package kd.fi.er.common.sysparam;

public class UnitShowTypeEnum {
}

package kd.fi.er.common.type;

public class StandardTypeEnum {
}

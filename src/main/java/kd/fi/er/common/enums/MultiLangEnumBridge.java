package kd.fi.er.common.enums;

public class MultiLangEnumBridge {
}

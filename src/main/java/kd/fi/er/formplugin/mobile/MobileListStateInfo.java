package kd.fi.er.formplugin.mobile;

public class MobileListStateInfo {
}

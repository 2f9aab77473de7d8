package kd.fi.er.formplugin.daily.mobile.util.model;

public class KeyVisibleControl {
}

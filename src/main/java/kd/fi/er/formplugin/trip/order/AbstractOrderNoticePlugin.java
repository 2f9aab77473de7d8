package kd.fi.er.formplugin.trip.order;

public class AbstractOrderNoticePlugin {
}

package kd.fi.er.formplugin.trip.dailybiz;

public class AbsDeleteServiceFeeFormPlugin {
}

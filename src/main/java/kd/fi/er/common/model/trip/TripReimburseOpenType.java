package kd.fi.er.common.model.trip;

public class TripReimburseOpenType {
}

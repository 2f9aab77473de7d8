package kd.fi.er.business.tripstd.context;

public class StdPreCalContext {
}

package kd.fi.er.business.factory;

public class MultiAccFactory {
}

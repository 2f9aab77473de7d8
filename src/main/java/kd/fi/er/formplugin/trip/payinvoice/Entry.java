package kd.fi.er.formplugin.trip.payinvoice;

public class Entry<T, U> {
}

package kd.fi.er.business.trip.context;

public class OrderExpenseDetailContext {
}

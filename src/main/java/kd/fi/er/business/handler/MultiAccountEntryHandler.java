package kd.fi.er.business.handler;

public class MultiAccountEntryHandler {
}

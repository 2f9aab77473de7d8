package kd.fi.er.business.messagepublish;

public class ErMessagePublisher {
}

package kd.fi.er.business.expand;

public class ErExpandServiceFacade {
}

package kd.fi.er.business.utils.model;

public class ChangeField {
}

package kd.fi.er.formplugin.mob.costcompany;

public interface ICostCompanyProp {
}

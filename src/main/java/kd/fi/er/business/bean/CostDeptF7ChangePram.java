package kd.fi.er.business.bean;

public class CostDeptF7ChangePram {
}

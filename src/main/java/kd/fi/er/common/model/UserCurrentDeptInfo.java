package kd.fi.er.common.model;

public class UserCurrentDeptInfo {
}

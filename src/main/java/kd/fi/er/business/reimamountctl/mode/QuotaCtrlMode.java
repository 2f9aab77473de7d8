package kd.fi.er.business.reimamountctl.mode;

public class QuotaCtrlMode {
}

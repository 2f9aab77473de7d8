package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

public class BeforeProjectF7SelectListener {
}

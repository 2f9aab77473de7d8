package kd.fi.er.formplugin.web.tripstandard;

public class BeforeMulSeatgradeF7SelectListener {
}

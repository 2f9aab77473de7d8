package kd.fi.er.formplugin.daily;

public class ShowCompanyListPlugin {
}

package kd.fi.er.formplugin.web;

public class CoreBaseBillList {
}

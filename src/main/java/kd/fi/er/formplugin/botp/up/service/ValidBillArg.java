package kd.fi.er.formplugin.botp.up.service;

public class ValidBillArg {
}

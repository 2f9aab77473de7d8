package kd.fi.er.formplugin.pool;

public class BaseExpesePoolBillPlugin {
}

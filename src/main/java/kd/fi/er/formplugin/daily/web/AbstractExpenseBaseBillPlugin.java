package kd.fi.er.formplugin.daily.web;

public class AbstractExpenseBaseBillPlugin {
}

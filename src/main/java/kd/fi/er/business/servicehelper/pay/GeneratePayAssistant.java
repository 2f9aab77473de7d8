package kd.fi.er.business.servicehelper.pay;

public class GeneratePayAssistant {
}

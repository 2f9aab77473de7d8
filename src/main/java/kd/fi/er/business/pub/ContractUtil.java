package kd.fi.er.business.pub;

public class ContractUtil {
}

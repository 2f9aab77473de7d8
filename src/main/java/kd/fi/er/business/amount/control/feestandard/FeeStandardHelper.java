package kd.fi.er.business.amount.control.feestandard;

public class FeeStandardHelper {
}

package kd.fi.er.business.daily.reimburse.topublic;

public class PublicReimbursePayerAcctUtils {
}

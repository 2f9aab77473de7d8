package kd.fi.er.common.field.writeoffmoney;

public class PrePayContractWriteOffFields {
}

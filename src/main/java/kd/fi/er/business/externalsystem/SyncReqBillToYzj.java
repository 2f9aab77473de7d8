package kd.fi.er.business.externalsystem;

public class SyncReqBillToYzj {
}

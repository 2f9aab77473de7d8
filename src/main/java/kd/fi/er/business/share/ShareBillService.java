package kd.fi.er.business.share;

public class ShareBillService {
}

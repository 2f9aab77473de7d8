package kd.fi.er.formplugin.botp.tripbill;

public class AbstractTripBillToReimburseBotpPlugin {
}

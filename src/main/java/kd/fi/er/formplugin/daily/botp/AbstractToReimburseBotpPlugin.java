package kd.fi.er.formplugin.daily.botp;

public class AbstractToReimburseBotpPlugin {
}

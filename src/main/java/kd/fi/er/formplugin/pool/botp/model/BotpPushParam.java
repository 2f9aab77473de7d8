package kd.fi.er.formplugin.pool.botp.model;

public class BotpPushParam {
}

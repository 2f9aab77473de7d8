package kd.fi.er.business.pool.reim.util;

public class ReimBotpUtils {
}

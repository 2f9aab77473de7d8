package kd.bos.ext.fi.er.botp.plugin;

public class AbstractPubReimburseConvertPlugin {
}

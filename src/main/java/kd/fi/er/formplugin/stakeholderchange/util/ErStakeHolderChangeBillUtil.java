package kd.fi.er.formplugin.stakeholderchange.util;

public class ErStakeHolderChangeBillUtil {
}

/*
 * Supplies group code ESC_IFR, which the base class exempts, so these forms open without a license
 * check.
 */
package kd.fi.er.formplugin.license;

/**
 * ESC_IFR 特性分组许可校验处理类
 *
 */
public class ESC_IFR_GroupLicenseCheckFormPlugin extends GroupLicenseCheckFormPlugin {

    @Override
    String getGroupNumber() {
        return "ESC_IFR";
    }
}

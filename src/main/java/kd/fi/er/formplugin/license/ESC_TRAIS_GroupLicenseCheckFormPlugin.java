/*
 * Applies the feature-group license check to group ESC_TRAIS when its forms open.
 */
package kd.fi.er.formplugin.license;

/**
 * ESC_TRAIS 特性分组许可校验处理类
 *
 */
public class ESC_TRAIS_GroupLicenseCheckFormPlugin extends GroupLicenseCheckFormPlugin {

    @Override
    String getGroupNumber() {
        return "ESC_TRAIS";
    }
}

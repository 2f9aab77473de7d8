/*
 * Applies the feature-group license check to group ESC_ERS when its forms open.
 */
package kd.fi.er.formplugin.license;

/**
 * ESC_ERS 特性分组许可校验处理类
 *
 */
public class ESC_ERS_GroupLicenseCheckFormPlugin extends GroupLicenseCheckFormPlugin {

    @Override
    String getGroupNumber() {
        return "ESC_ERS";
    }
}

/*
 * Runs the shared ErChangeAccountConvertUtils.pushValidator before the row condition is built,
 * with no other filtering of its own.
 */
package kd.fi.er.formplugin.botp;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.fi.er.business.utils.ErChangeAccountConvertUtils;

public class ErChangeAccountBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {

        ErChangeAccountConvertUtils.pushValidator(this, e);
    }
}

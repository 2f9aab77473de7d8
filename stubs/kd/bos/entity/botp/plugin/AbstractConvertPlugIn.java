// Stand-in for the host platform: base of the convert plug-ins; the conversion runner calls its events in order.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

public class AbstractConvertPlugIn {

    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;
    private ConvertRuleElement rule;
    private ConvertOpType opType;

    /** Called by the conversion runner before the first event. */
    public void setContext(ConvertRuleElement rule, ConvertOpType opType, BillEntityType srcMainType,
            BillEntityType tgtMainType) {
        this.rule = rule;
        this.opType = opType;
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public ConvertOpType getOpType() {
        return opType;
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}

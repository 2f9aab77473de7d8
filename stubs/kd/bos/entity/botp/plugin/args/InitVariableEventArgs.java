// Stand-in for the host platform: the conversion is starting; the plug-in can set up its variables.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;

public class InitVariableEventArgs {

    private final ConvertRuleElement rule;
    private final ConvertOpType opType;

    public InitVariableEventArgs(ConvertRuleElement rule, ConvertOpType opType) {
        this.rule = rule;
        this.opType = opType;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public ConvertOpType getOpType() {
        return opType;
    }
}

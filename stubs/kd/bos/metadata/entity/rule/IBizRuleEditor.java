// Stand-in for the host platform.
package kd.bos.metadata.entity.rule;

public interface IBizRuleEditor {
}

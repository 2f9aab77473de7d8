// Stand-in for the host platform: a form that edits the configuration of a business rule (checked, then handed back).
package kd.bos.metadata.entity.rule;

public interface IBizRuleEditor {

    /** Whether the configuration being edited is valid (the editor shows why when it is not). */
    boolean checkConfig();

    /** The configuration the editor hands back. */
    String getOutConfig();
}

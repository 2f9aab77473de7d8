// Stand-in for the host platform: a conversion rule from a source entity to a target entity, with its field maps.
package kd.bos.entity.botp;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {

    private final String id;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final List<String> plugins;
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();

    public ConvertRuleElement(String id, String sourceEntityNumber, String targetEntityNumber, List<String> plugins) {
        this.id = id;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.plugins = plugins;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return new LocaleString(sourceEntityNumber + " -> " + targetEntityNumber);
    }

    /** A rule that the registry names is in use. */
    public boolean isEnabled() {
        return true;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    /** The convert plug-in classes of the rule. */
    public List<String> getPlugins() {
        return plugins;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}

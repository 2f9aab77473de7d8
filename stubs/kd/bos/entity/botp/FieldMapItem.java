// Stand-in for the host platform: one field map of a conversion rule (source field key to target field key).
package kd.bos.entity.botp;

public class FieldMapItem {

    private final String sourceFieldKey;
    private final String targetFieldKey;

    public FieldMapItem(String sourceFieldKey, String targetFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
        this.targetFieldKey = targetFieldKey;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }
}

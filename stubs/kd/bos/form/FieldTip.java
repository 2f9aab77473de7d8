// Stand-in for the host platform.
package kd.bos.form;

import java.util.List;

/** A tip shown beside a field. */
public class FieldTip {
    public enum FieldTipType {
        Info, Warning, Error
    }

    public enum FieldTipsLevel {
        Info, Warning, Error
    }

    public enum FieldTipsTypes {
        others, notNull, unique
    }

    private FieldTipsLevel level;
    private FieldTipsTypes type;
    private String fieldKey;
    private String tip;
    private List<Integer> rows;
    private boolean success;

    public FieldTip() {
    }

    public FieldTip(FieldTipType tipType, String fieldKey, String tip) {
        this.level = FieldTipsLevel.valueOf(tipType.name());
        this.type = FieldTipsTypes.others;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public FieldTipsLevel getLevel() {
        return level;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }

    public FieldTipsTypes getType() {
        return type;
    }

    public void setType(FieldTipsTypes type) {
        this.type = type;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public List<Integer> getRows() {
        return rows;
    }

    public void setRows(List<Integer> rows) {
        this.rows = rows;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return fieldKey + ": " + tip;
    }
}

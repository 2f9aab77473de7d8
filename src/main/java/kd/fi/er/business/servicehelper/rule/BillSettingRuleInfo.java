package kd.fi.er.business.servicehelper.rule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The setting rule of a bill for one reimbursement type: the title the bill shows, and per
 * field its own name, whether it is hidden, required or locked, and the condition that locks it.
 */
public class BillSettingRuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** one field of the rule */
    public static class FieldRule implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Either "entry.field" or "field". It is also the key in fieldRules.
         */
        private final String fieldNumber;
        private final String fieldType;
        private final String name;
        private final boolean hidden;
        private final boolean mustInput;
        private final boolean lock;
        private final String lockConditionJson;

        public FieldRule(String fieldNumber, String fieldType, String name, boolean hidden, boolean mustInput, boolean lock,
            String lockConditionJson) {
            this.fieldNumber = fieldNumber;
            this.fieldType = fieldType;
            this.name = name;
            this.hidden = hidden;
            this.mustInput = mustInput;
            this.lock = lock;
            this.lockConditionJson = lockConditionJson;
        }

        /** as the rule names it: entry.field or field */
        public String getFieldNumber() {
            return fieldNumber;
        }

        /** "entry" or "field" */
        public String getFieldType() {
            return fieldType;
        }

        public String getName() {
            return name;
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean isMustInput() {
            return mustInput;
        }

        public boolean isLock() {
            return lock;
        }

        public String getLockConditionJson() {
            return lockConditionJson;
        }
    }

    private String formTitle;
    /**
     * A second rule with the same field number replaces the first, yet keeps the position the
     * first one had.
     */
    private final Map<String, FieldRule> fieldRules = new LinkedHashMap<>();

    public String getFormTitle() {
        return formTitle;
    }

    public void setFormTitle(String formTitle) {
        this.formTitle = formTitle;
    }

    public void addFieldRule(FieldRule rule) {
        fieldRules.put(rule.getFieldNumber(), rule);
    }

    public List<FieldRule> getFieldRules() {
        // The copy means that changing the returned list leaves this rule untouched.
        return new ArrayList<>(fieldRules.values());
    }
}

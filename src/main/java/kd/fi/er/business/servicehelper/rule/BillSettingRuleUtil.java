/*
 * Finds the setting rule that matches a bill's entity and its business item or reimbursement type,
 * then applies it to a form view: caption, field names, hidden, required and locked fields. Lock
 * conditions are stored as serialized FilterCondition JSON. conditionHolds turns each filter row
 * into a T or F token, with its brackets and and/or connectors, and a recursive-descent parser
 * (parseOr over parseAnd over parseTerm) evaluates them with "and" binding tighter than "or".
 * Callers first get a BillSettingRuleInfo and then pass it to the set methods, which do nothing
 * when it is null.
 */
package kd.fi.er.business.servicehelper.rule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.invoicecloud.mergerule.CompareTypeEnum;

/**
 * Bill setting rules (er_reimbursetype_setting, as its setting form saves them): per bill (its
 * setting group, er_setting_group, named by the bill's entity) and reimbursement type (business
 * item or type), the title of the bill and what its fields look like and allow.
 */
public class BillSettingRuleUtil {

    private static final String ENTITY_RULE = "er_reimbursetype_setting";

    /**
     * The rule of the bill in the model, by its business item or its reimbursement type; null
     * when there is none.
     */
    public static BillSettingRuleInfo getBillSettingRuleInfo(IDataModel model) {
        String entityName = model.getDataEntityType().getName();
        QFilter filter = new QFilter("group.number", "=", entityName);
        // Checking getProperty first means getValue is never called for a field this bill's entity
        // lacks.
        Object bizItem = model.getProperty("bizitem") == null ? null : model.getValue("bizitem");
        Object reimburseType = model.getProperty("reimbursetype") == null ? null : model.getValue("reimbursetype");
        // The business item wins over the reimbursement type; with neither, or only a blank type,
        // no query is made and null is returned.
        if (bizItem != null) {
            filter = filter.and(new QFilter("bizitem", "=", ErCommonUtils.getPk(bizItem)));
        } else if (reimburseType != null && StringUtils.isNotBlank(reimburseType.toString())) {
            filter = filter.and(new QFilter("reimbursetype", "=", reimburseType.toString()));
        } else {
            return null;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ENTITY_RULE,
            "id,name,entryentity.fieldnumber,entryentity.fieldtype,entryentity.diyname,entryentity.hidden,"
                + "entryentity.mustinput,entryentity.lock,entryentity.lockconditionjson",
            new QFilter[]{filter});
        if (rule == null) {
            return null;
        }
        BillSettingRuleInfo info = new BillSettingRuleInfo();
        info.setFormTitle(rule.getString("name"));
        for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
            String fieldNumber = row.getString("fieldnumber");
            // Rows without a field number are skipped. A repeated field number replaces the
            // earlier rule but keeps its first position, since LinkedHashMap.put on an existing
            // key does not reorder.
            if (StringUtils.isBlank(fieldNumber)) {
                continue;
            }
            info.addFieldRule(new BillSettingRuleInfo.FieldRule(fieldNumber, row.getString("fieldtype"),
                row.getString("diyname"), row.getBoolean("hidden"), row.getBoolean("mustinput"), row.getBoolean("lock"),
                row.getString("lockconditionjson")));
        }
        return info;
    }

    /** the field key that a rule's field number (entry.field or field) stands for */
    public static String getRealFieldName(String fieldNumber) {
        if (fieldNumber == null) {
            return null;
        }
        // The last dot is used, so "expenseentryentity.expenseamount" gives "expenseamount",
        // "a.b.c" gives "c", and a name with no dot is returned as is.
        int dot = fieldNumber.lastIndexOf('.');
        return dot < 0 ? fieldNumber : fieldNumber.substring(dot + 1);
    }

    public static void setFormTitleForPC(BillSettingRuleInfo ruleInfo, IFormView view) {
        if (ruleInfo != null && StringUtils.isNotBlank(ruleInfo.getFormTitle())) {
            view.getFormShowParameter().setCaption(ruleInfo.getFormTitle());
        }
    }

    public static void setFormTitleForMob(BillSettingRuleInfo ruleInfo, IFormView view) {
        // Mobile forms get the same caption handling as PC forms.
        setFormTitleForPC(ruleInfo, view);
    }

    /** the fields show the names the rule gives them */
    public static void setFieldNameForPC(BillSettingRuleInfo ruleInfo, IFormView view) {
        if (ruleInfo == null) {
            return;
        }
        for (BillSettingRuleInfo.FieldRule rule : ruleInfo.getFieldRules()) {
            if (StringUtils.isBlank(rule.getName())) {
                continue;
            }
            // The control metadata becomes {"name": {"zh_CN": name}}, so only the zh_CN text of
            // the field name is replaced.
            Map<String, Object> name = new HashMap<>();
            name.put("zh_CN", rule.getName());
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("name", name);
            view.updateControlMetadata(getRealFieldName(rule.getFieldNumber()), metadata);
        }
    }

    public static void setFieldNameForMob(BillSettingRuleInfo ruleInfo, IFormView view) {
        setFieldNameForPC(ruleInfo, view);
    }

    public static void setFieldHidden(BillSettingRuleInfo ruleInfo, IFormView view) {
        if (ruleInfo == null) {
            return;
        }
        for (BillSettingRuleInfo.FieldRule rule : ruleInfo.getFieldRules()) {
            if (rule.isHidden()) {
                // Rules only ever hide; a rule that is not hidden does not make a field visible.
                view.setVisible(Boolean.FALSE, getRealFieldName(rule.getFieldNumber()));
            }
        }
    }

    public static void setFieldMustInput(BillSettingRuleInfo ruleInfo, IFormView view) {
        if (ruleInfo == null) {
            return;
        }
        for (BillSettingRuleInfo.FieldRule rule : ruleInfo.getFieldRules()) {
            // Hidden fields are not made required, and only controls that are FieldEdit instances
            // can be marked required.
            if (rule.isMustInput() && !rule.isHidden()) {
                Object control = view.getControl(getRealFieldName(rule.getFieldNumber()));
                if (control instanceof FieldEdit) {
                    ((FieldEdit) control).setMustInput(true);
                }
            }
        }
    }

    /**
     * Locks the fields the rule locks: always, or on the rows (or header) where the lock
     * condition holds.
     */
    public static void setFieldLock(BillSettingRuleInfo ruleInfo, IFormView view) {
        if (ruleInfo == null) {
            return;
        }
        IDataModel model = view.getModel();
        for (BillSettingRuleInfo.FieldRule rule : ruleInfo.getFieldRules()) {
            String field = getRealFieldName(rule.getFieldNumber());
            // A fixed lock disables the field outright, and any lock condition on the same rule is
            // not evaluated.
            if (rule.isLock()) {
                view.setEnable(Boolean.FALSE, field);
                continue;
            }
            if (StringUtils.isBlank(rule.getLockConditionJson())) {
                continue;
            }
            // entryOf cuts at the first dot while getRealFieldName cuts at the last, so
            // "tripentry.entryentity.x" gives entry "tripentry" and field "x". A field with no dot
            // is a header field, evaluated with row -1.
            String entryName = entryOf(rule.getFieldNumber());
            if (entryName == null) {
                view.setEnable(!conditionHolds(rule.getLockConditionJson(), model, -1), field);
            } else {
                int rowCount = model.getEntryRowCount(entryName);
                for (int row = 0; row < rowCount; row++) {
                    // Enable is the negation of the condition: a row where the condition holds is
                    // locked, and every other row is unlocked.
                    view.setEnable(!conditionHolds(rule.getLockConditionJson(), model, row), row, field);
                }
            }
        }
    }

    /**
     * A changed field can lock or unlock the fields whose lock condition names it.
     */
    public static void setFieldLockByExprWhenPropertyChange(BillSettingRuleInfo ruleInfo, IFormView view, String propName,
        int rowIndex) {
        if (ruleInfo == null) {
            return;
        }
        IDataModel model = view.getModel();
        for (BillSettingRuleInfo.FieldRule rule : ruleInfo.getFieldRules()) {
            // Fixed locks never change, so they are skipped. The condition JSON is parsed on each
            // call to see whether it mentions the changed field.
            if (rule.isLock() || StringUtils.isBlank(rule.getLockConditionJson())
                || !conditionFields(rule.getLockConditionJson()).contains(propName)) {
                continue;
            }
            String field = getRealFieldName(rule.getFieldNumber());
            String entryName = entryOf(rule.getFieldNumber());
            if (entryName == null) {
                view.setEnable(!conditionHolds(rule.getLockConditionJson(), model, -1), field);
            } else if (rowIndex < 0) {
                int rowCount = model.getEntryRowCount(entryName);
                for (int row = 0; row < rowCount; row++) {
                    view.setEnable(!conditionHolds(rule.getLockConditionJson(), model, row), row, field);
                }
            } else {
                // Only the changed row is re-evaluated.
                view.setEnable(!conditionHolds(rule.getLockConditionJson(), model, rowIndex), rowIndex, field);
            }
        }
    }

    private static String entryOf(String fieldNumber) {
        int dot = fieldNumber.indexOf('.');
        return dot < 0 ? null : fieldNumber.substring(0, dot);
    }

    private static List<String> conditionFields(String conditionJson) {
        List<String> fields = new ArrayList<>();
        FilterCondition condition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        // Field names are reduced to their bare key, so propName must be a bare key to match.
        for (SimpleFilterRow row : condition.getFilterRow()) {
            fields.add(getRealFieldName(row.getFieldName()));
        }
        return fields;
    }

    /**
     * Whether the lock condition (filter rows joined by and/or, with brackets) holds for a row of
     * the bill (-1: the header).
     */
    private static boolean conditionHolds(String conditionJson, IDataModel model, int rowIndex) {
        FilterCondition condition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        List<String> tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            // Each '(' character adds its own token, so "((" opens two groups; other characters in
            // the bracket text are ignored.
            for (char c : StringUtils.defaultString(row.getLeftBracket()).toCharArray()) {
                if (c == '(') {
                    tokens.add("(");
                }
            }
            tokens.add(rowHolds(row, model, rowIndex) ? "T" : "F");
            for (char c : StringUtils.defaultString(row.getRightBracket()).toCharArray()) {
                if (c == ')') {
                    tokens.add(")");
                }
            }
            if (i < rows.size() - 1) {
                // Logic "1" means or, and anything else means and; the last row's logic is never
                // read. Rows A (logic "0"), B (logic "1") and C give A & B | C, evaluated as (A
                // and B) or C.
                tokens.add("1".equals(row.getLogic()) ? "|" : "&");
            }
        }
        // A condition with no filter rows is false, so the field stays enabled.
        if (tokens.isEmpty()) {
            return false;
        }
        // The one-element array is a cursor shared by the recursive parse calls, which advance it
        // in place.
        int[] pos = {0};
        return parseOr(tokens, pos);
    }

    private static boolean parseOr(List<String> tokens, int[] pos) {
        boolean value = parseAnd(tokens, pos);
        // Each "|" takes another and-group, so or joins the results of parseAnd.
        while (pos[0] < tokens.size() && "|".equals(tokens.get(pos[0]))) {
            pos[0]++;
            boolean right = parseAnd(tokens, pos);
            value = value || right;
        }
        return value;
    }

    private static boolean parseAnd(List<String> tokens, int[] pos) {
        boolean value = parseTerm(tokens, pos);
        // "&" is consumed here, below or, which gives and the higher precedence.
        while (pos[0] < tokens.size() && "&".equals(tokens.get(pos[0]))) {
            pos[0]++;
            boolean right = parseTerm(tokens, pos);
            value = value && right;
        }
        return value;
    }

    private static boolean parseTerm(List<String> tokens, int[] pos) {
        // Running out of tokens, for example after a trailing connector, yields false.
        if (pos[0] >= tokens.size()) {
            return false;
        }
        String token = tokens.get(pos[0]++);
        if ("(".equals(token)) {
            boolean value = parseOr(tokens, pos);
            // A missing ')' is tolerated, and parsing stops at any token that is not a connector,
            // so tokens after that point do not affect the result.
            if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
                pos[0]++;
            }
            return value;
        }
        // Only "T" is true; any other token met where a value is expected, such as ")" or a
        // connector, counts as false.
        return "T".equals(token);
    }

    private static String text(Object value) {
        // Values are turned into text so that references, numbers and plain values all compare as
        // strings; null becomes "".
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? "" : pk.toString();
        }
        if (value instanceof BigDecimal) {
            // 100.00 becomes "100", which matches an expected "100"; toPlainString avoids "1E+2".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    private static boolean rowHolds(SimpleFilterRow row, IDataModel model, int rowIndex) {
        String field = getRealFieldName(row.getFieldName());
        // A condition on a field the bill does not have never holds.
        if (model.getProperty(field) == null) {
            return false;
        }
        // Row -1 reads the header value; otherwise the value is read from the given entry row.
        String actual = text(rowIndex < 0 ? model.getValue(field) : model.getValue(field, rowIndex));
        List<String> expected = new ArrayList<>();
        for (FilterValue value : row.getValue()) {
            expected.add(text(value.getValue()));
        }
        // Most compare types use only the first expected value; IN and NOTIN check against all of
        // them. No values at all compare as "".
        String first = expected.isEmpty() ? "" : expected.get(0);
        // An unrecognised compare type makes the row false.
        CompareTypeEnum compare = CompareTypeEnum.of(row.getCompareType());
        if (compare == null) {
            return false;
        }
        switch (compare) {
            case EQUAL:
                return actual.equals(first);
            case NOTEQUAL:
                return !actual.equals(first);
            case IN:
                return expected.contains(actual);
            case NOTIN:
                return !expected.contains(actual);
            case ISNULL:
                // Null, empty text and a reference whose key is null all count as empty here.
                return actual.isEmpty();
            case ISNOTNULL:
                return !actual.isEmpty();
            case LIKE:
                // LIKE is a plain substring test, with no wildcard handling.
                return actual.contains(first);
            case NOTLIKE:
                return !actual.contains(first);
            case LEFTLIKE:
                return actual.startsWith(first);
            case RIGHTLIKE:
                return actual.endsWith(first);
            case GREATER:
                return compareNumbers(actual, first) > 0;
            case LESS:
                return compareNumbers(actual, first) < 0;
            case GREATEROREQUAL:
                return compareNumbers(actual, first) >= 0;
            case LESSOREQUAL:
                return compareNumbers(actual, first) <= 0;
            default:
                return false;
        }
    }

    private static int compareNumbers(String actual, String expected) {
        try {
            // Empty text counts as 0, so "" against "5" compares 0 with 5 and gives a negative
            // result.
            return new BigDecimal(actual.isEmpty() ? "0" : actual).compareTo(new BigDecimal(expected.isEmpty() ? "0" : expected));
        } catch (NumberFormatException e) {
            // If either side is not a number, plain string order is used, so "10" against "9x" is
            // negative.
            return actual.compareTo(expected);
        }
    }
}

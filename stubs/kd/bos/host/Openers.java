// Stand-in for the host platform: how the start opens a form that a user reaches only from another form.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * The file {@code er-openers.txt} holds one line a form that a user does not open alone:
 * <pre>
 * FORMID [parent=PARENTFORMID] [row=ENTRYKEY] [callback=ACTIONID] [NAME=VALUE ...]
 * </pre>
 * parent: the form that shows it (the start opens that one first and the form as its child);
 * row: the parent's entry whose current row the form edits (the parent gets a row when it has none; a row of it
 * clicked opens the form when no plug-in shows one);
 * callback: the action the parent's plug-ins hear when the form closes (the form's own id, as the parent shows it, when the form stands in for another);
 * NAME=VALUE: the custom parameters its opener gives it, a value in JSON (as a show parameter carries it) or plain text;
 * NAME=@parent gives the key of the parent's record (its new data saved, as the record a user picks there).
 */
final class Openers {

    private static final String FILE = "er-openers.txt";
    private static final String PARENT = "parent";
    private static final String ROW = "row";
    private static final String CALLBACK = "callback";
    private static final String PARENT_KEY = "@parent";
    private static Map<String, Map<String, String>> lines;

    private Openers() {
    }

    private static synchronized Map<String, Map<String, String>> lines() {
        if (lines == null) {
            lines = new HashMap<>();
            for (String[] words : Registry.lines(FILE)) {
                Map<String, String> values = new LinkedHashMap<>();
                for (int i = 1; i < words.length; i++) {
                    int eq = words[i].indexOf('=');
                    values.put(words[i].substring(0, eq), words[i].substring(eq + 1));
                }
                lines.put(words[0], values);
            }
        }
        return lines;
    }

    /** The form that shows the form, or null when a user opens it alone. */
    static String parent(String formId) {
        Map<String, String> values = lines().get(formId);
        return values == null ? null : values.get(PARENT);
    }

    /** The parent's entry whose current row the form edits, or null. */
    static String row(String formId) {
        Map<String, String> values = lines().get(formId);
        return values == null ? null : values.get(ROW);
    }

    /** The form that a form shows on a row of its entry (parent=FORMID row=ENTRY), or null. */
    static String rowPage(String parent, String entry) {
        for (Map.Entry<String, Map<String, String>> e : lines().entrySet()) {
            if (parent.equals(e.getValue().get(PARENT)) && entry.equals(e.getValue().get(ROW))) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The action the parent hears when the form closes, or null. */
    static String callback(String formId) {
        Map<String, String> values = lines().get(formId);
        return values == null ? null : values.get(CALLBACK);
    }

    /** The custom parameters that take the key of the parent's record. */
    static List<String> parentKeys(String formId) {
        List<String> names = new ArrayList<>();
        Map<String, String> values = lines().get(formId);
        if (values != null) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (PARENT_KEY.equals(e.getValue())) {
                    names.add(e.getKey());
                }
            }
        }
        return names;
    }

    /** A value as it reaches a form through its show parameter (JSON: a small number is an Integer); else the text. */
    private static Object value(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** The custom parameters the form's opener gives it. */
    static Map<String, Object> params(String formId) {
        Map<String, String> values = lines().get(formId);
        if (values == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> params = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (!PARENT.equals(e.getKey()) && !ROW.equals(e.getKey()) && !CALLBACK.equals(e.getKey()) && !PARENT_KEY.equals(e.getValue())) {
                params.put(e.getKey(), value(e.getValue()));
            }
        }
        return params;
    }
}

// Stand-in for the host platform: edits the expression text of a formula editor form (insert at the cursor, backspace).
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {

    private static final String CURSOR = "formulaedit_cursor_";

    /** Inserts text at the cursor of the expression field and moves the cursor after it. */
    public static void insertExpression(IFormView view, String ctrlKey, String fieldKey, String text) {
        String value = value(view, fieldKey);
        int cursor = cursor(view, fieldKey, value);
        String inserted = text == null ? "" : text;
        view.getModel().setValue(fieldKey, value.substring(0, cursor) + inserted + value.substring(cursor));
        setCursorIndex(view, fieldKey, cursor + inserted.length());
    }

    /** Removes the character before the cursor of the expression field. */
    public static void backSpaceExpression(IFormView view, String ctrlKey, String fieldKey) {
        String value = value(view, fieldKey);
        int cursor = cursor(view, fieldKey, value);
        if (cursor == 0) {
            return;
        }
        view.getModel().setValue(fieldKey, value.substring(0, cursor - 1) + value.substring(cursor));
        setCursorIndex(view, fieldKey, cursor - 1);
    }

    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        view.getPageCache().put(CURSOR + fieldKey, String.valueOf(index));
    }

    private static String value(IFormView view, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        return value == null ? "" : value.toString();
    }

    /** The cursor index kept for the field (the end of the text when none is kept). */
    private static int cursor(IFormView view, String fieldKey, String value) {
        String kept = view.getPageCache().get(CURSOR + fieldKey);
        int index = kept == null ? value.length() : Integer.parseInt(kept);
        return Math.max(0, Math.min(index, value.length()));
    }
}

// Stand-in for the host platform: a grid over an entry of the form's data.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickListener;

/** A grid: the rows selected, the row and field in focus, and its row-click and hyperlink listeners. */
public class AbstractGrid extends Control {
    /** The row and field in focus. */
    public static class GridState {
        private int focusRow = -1;
        private String focusField;

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public String getFocusField() {
            return focusField;
        }

        public void setFocusField(String focusField) {
            this.focusField = focusField;
        }
    }

    private int[] selectRows = new int[0];
    private final GridState entryState = new GridState();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<PagerClickListener> pagerListeners = new ArrayList<>();

    public AbstractGrid() {
    }

    public AbstractGrid(String key) {
        super(key);
    }

    @Override
    public String getEntryKey() {
        return super.getEntryKey() != null ? super.getEntryKey() : key;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows) {
        selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
    }

    /** Selects rows and puts the focus on one; the model's current row follows the focus. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        Arrays.sort(selectRows);
        entryState.setFocusRow(focusRow);
        if (getModel() != null && focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), focusRow);
        }
        putProperty("selectRows", Arrays.toString(selectRows));
    }

    public void clearEntryState() {
        selectRows = new int[0];
        entryState.setFocusRow(-1);
        putProperty("selectRows", Arrays.toString(selectRows));
    }

    public GridState getEntryState() {
        return entryState;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addPagerClickListener(PagerClickListener listener) {
        pagerListeners.add(listener);
    }

    /** The user clicks a row (on no field's cell): it becomes the selection and focus, then the listeners hear it. */
    public void rowClick(int row) {
        rowClick(row, "");
    }

    /** The user clicks a row on the cell of a field: the row becomes the selection and focus, the field the focused one. */
    public void rowClick(int row, String fieldName) {
        entryState.setFocusField(fieldName);
        selectRows(row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    /** The user double-clicks a row. */
    public void rowDoubleClick(int row) {
        selectRows(row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowDoubleClick(e);
        }
    }

    /** The user clicks a hyperlink cell. */
    public void hyperLinkClick(String fieldName, int row) {
        entryState.setFocusField(fieldName);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
    }
}

// Stand-in for the host platform: receives the rows of a sheet as the Excel reader reads them.
package kd.bos.impt;

import java.util.Map;
import java.util.TreeMap;

public abstract class SheetHandler {

    /** One row of a sheet: its 0-based number and the text of its cells by 0-based column. */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data = new TreeMap<>();

        public ParsedRow(int rowNum) {
            this.rowNum = rowNum;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public String get(int column) {
            return data.get(column);
        }

        public void put(int column, String value) {
            data.put(column, value);
        }

        /** Whether no cell of the row holds text. */
        public boolean isEmpty() {
            for (String value : data.values()) {
                if (value != null && !value.trim().isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return rowNum + ":" + data;
        }
    }

    public abstract void handleRow(ParsedRow row);
}

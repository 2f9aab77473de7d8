// Stand-in for the host platform: the log of an import: messages by row and the count of failed rows.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();
    private int failed;
    private int succeeded;

    /** Logs a message for the row that starts at this index of the sheet. */
    public ImportLogger log(Integer rowIndex, String message) {
        messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    /** Counts one more failed row. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    /** Counts one more imported row. */
    public ImportLogger success() {
        succeeded++;
        return this;
    }

    public int getFailed() {
        return failed;
    }

    public int getSucceeded() {
        return succeeded;
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }
}

// Stand-in for the host platform.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** A bill read from an import file: its values and the row where it starts. */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}

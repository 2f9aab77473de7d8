// Stand-in for the host platform.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows an entry grid shows. */
public class EntryData {
    private final DynamicObject[] dataEntitys;
    private final int startIndex;

    public EntryData(DynamicObject[] dataEntitys, int startIndex) {
        this.dataEntitys = dataEntitys;
        this.startIndex = startIndex;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public int getStartIndex() {
        return startIndex;
    }
}

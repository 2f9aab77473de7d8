package kd.fi.er.formplugin.pool.botp.model;

import java.io.Serializable;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * A draw of expense records into a bill: what is drawn into what, the records the bill already
 * holds (the picker leaves them out), and the records picked.
 */
public class BotpDrawParam implements Serializable {

    /**
     * Fixed version id: serialized copies still read after compatible field changes; incompatible
     * changes need a new id.
     */
    private static final long serialVersionUID = 1L;

    private String sourceEntityNumber;
    private String targetEntityNumber;
    /**
     * Null until set; the getter returns the set itself, not a copy.
     */
    private Set<Long> srcSelectedRecordId;
    /**
     * Serializing this parameter also serializes this collection, so its contents must be
     * serializable too.
     */
    private ListSelectedRowCollection selectedRowsColl;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public Set<Long> getSrcSelectedRecordId() {
        return srcSelectedRecordId;
    }

    public void setSrcSelectedRecordId(Set<Long> srcSelectedRecordId) {
        this.srcSelectedRecordId = srcSelectedRecordId;
    }

    public ListSelectedRowCollection getSelectedRowsColl() {
        return selectedRowsColl;
    }

    public void setSelectedRowsColl(ListSelectedRowCollection selectedRowsColl) {
        this.selectedRowsColl = selectedRowsColl;
    }
}

// Stand-in for the host platform: one conversion link, a row (id) and the row it came from (sId).
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }

    @Override
    public String toString() {
        return "BFRow[" + id + " <- " + sId + "]";
    }
}

// Stand-in for the host platform: a common filter column on a base-data field (its items are base-data records).
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}

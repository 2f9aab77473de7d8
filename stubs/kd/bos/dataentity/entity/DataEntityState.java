// Stand-in for the host platform: the state flags of a data entity.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;
    private boolean pushChanged;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}

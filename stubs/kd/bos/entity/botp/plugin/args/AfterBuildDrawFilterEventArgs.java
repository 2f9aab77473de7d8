// Stand-in for the host platform: a draw is selecting source rows for a target bill; a plug-in sets its own filter.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AfterBuildDrawFilterEventArgs {

    private final DynamicObject targetDataEntity;
    private QFilter plugFilter;

    public AfterBuildDrawFilterEventArgs(DynamicObject targetDataEntity) {
        this.targetDataEntity = targetDataEntity;
    }

    /** The target bill that the rows are drawn into (null when the draw has none). */
    public DynamicObject getTargetDataEntity() {
        return targetDataEntity;
    }

    public QFilter getPlugFilter() {
        return plugFilter;
    }

    public void setPlugFilter(QFilter plugFilter) {
        this.plugFilter = plugFilter;
    }
}

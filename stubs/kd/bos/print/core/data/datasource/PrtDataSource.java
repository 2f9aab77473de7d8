// Stand-in for the host platform: a data source of a print template (its name and the fields the template reads).
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

public class PrtDataSource {

    private final String dsName;
    private final List<String> queryField = new ArrayList<>();

    public PrtDataSource(String dsName, List<String> queryField) {
        this.dsName = dsName;
        if (queryField != null) {
            this.queryField.addAll(queryField);
        }
    }

    public String getDsName() {
        return dsName;
    }

    public List<String> getQueryField() {
        return queryField;
    }
}

// Stand-in for the host platform: a workflow data source of a print template (for example the approval lines of a bill).
package kd.bos.print.core.data.datasource;

import java.util.List;

public class WorkflowDataSource extends PrtDataSource {

    private final String formId;
    private final String businessKey;

    public WorkflowDataSource(String dsName, List<String> queryField, String formId, String businessKey) {
        super(dsName, queryField);
        this.formId = formId;
        this.businessKey = businessKey;
    }

    /** The form id of the printed bill. */
    public String getFormId() {
        return formId;
    }

    /** The primary key of the printed bill. */
    public String getBusinessKey() {
        return businessKey;
    }
}

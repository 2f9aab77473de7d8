// Stand-in for the host platform: what to draw (source entity, selected source rows) into the target bill of a page.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class DrawArgs {

    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private String targetPageId;
    private String appId;
    private boolean buildConvReport;
    private final List<ListSelectedRow> selectedRows = new ArrayList<>();

    public DrawArgs() {
    }

    public DrawArgs(String sourceEntityNumber, String targetEntityNumber, String ruleId,
            List<ListSelectedRow> selectedRows, String targetPageId) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.ruleId = ruleId;
        this.targetPageId = targetPageId;
        if (selectedRows != null) {
            this.selectedRows.addAll(selectedRows);
        }
    }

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

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getTargetPageId() {
        return targetPageId;
    }

    public void setTargetPageId(String targetPageId) {
        this.targetPageId = targetPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isBuildConvReport() {
        return buildConvReport;
    }

    public void setBuildConvReport(boolean buildConvReport) {
        this.buildConvReport = buildConvReport;
    }

    /** The selected source rows; callers add to it. */
    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }
}

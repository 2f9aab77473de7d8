// Stand-in for the host platform: where the workflow of a bill stands (current node, its participants, process status).
package kd.bos.workflow.api;

public class BizProcessStatus {

    private String businessKey;
    private String currentNodeName;
    private String participantName;
    private String processStatus;
    private String processStatusName;

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    /** The names of the users who must act on the current node. */
    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }

    /** The process status code ("2": the process has ended). */
    public String getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }

    public String getProcessStatusName() {
        return processStatusName;
    }

    public void setProcessStatusName(String processStatusName) {
        this.processStatusName = processStatusName;
    }
}

// Stand-in for the host platform: the approval-record control of a bill form; it shows the approval records it is given.
package kd.bos.workflow.component;

import kd.bos.form.control.Control;

public class ApprovalRecord extends Control {

    private Object arData;

    public ApprovalRecord() {
    }

    public ApprovalRecord(String key) {
        super(key);
    }

    /** The approval records shown (null: none; the control reads them again when the view updates it). */
    public Object getArData() {
        return arData;
    }

    public void setArData(Object arData) {
        this.arData = arData;
    }
}

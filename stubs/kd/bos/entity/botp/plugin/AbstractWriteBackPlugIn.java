// Stand-in for the host platform: base of the write-back plug-ins; the write-back runner calls its events when a target bill is saved.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.LinkSetItemElement;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;

public class AbstractWriteBackPlugIn {

    private String opType;
    private MainEntityType targetSubMainType;
    private MainEntityType srcSubMainType;
    private LinkSetItemElement currLinkSetItem;

    /** Called by the write-back runner before the first event. */
    public void setContext(String opType, MainEntityType targetSubMainType, MainEntityType srcSubMainType) {
        this.opType = opType;
        this.targetSubMainType = targetSubMainType;
        this.srcSubMainType = srcSubMainType;
    }

    /** The operation key of the target bill's operation (save, submit, audit, delete, ...). */
    public String getOpType() {
        return opType;
    }

    public MainEntityType getTargetSubMainType() {
        return targetSubMainType;
    }

    public MainEntityType getSrcSubMainType() {
        return srcSubMainType;
    }

    /** The link being written back (which target entity rows link to which source entity rows). */
    public LinkSetItemElement getCurrLinkSetItem() {
        return currLinkSetItem;
    }

    /** Called by the write-back runner for each link it writes back. */
    public void setCurrLinkSetItem(LinkSetItemElement currLinkSetItem) {
        this.currLinkSetItem = currLinkSetItem;
    }

    public void preparePropertys(PreparePropertysEventArgs e) {
    }

    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }

    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
    }

    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
}

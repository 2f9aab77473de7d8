// Stand-in for the host platform.
package kd.bos.form.control.events;

/** A toolbar item is about to be clicked (the source is the toolbar); a plug-in may cancel. */
public class BeforeItemClickEvent extends ItemClickEvent {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

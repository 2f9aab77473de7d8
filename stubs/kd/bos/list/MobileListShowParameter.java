// Stand-in for the host platform.
package kd.bos.list;

import kd.bos.bill.MobileFormPosition;

/** Show parameter of a mobile list. */
public class MobileListShowParameter extends ListShowParameter {
    private static final long serialVersionUID = 1L;
    private MobileFormPosition position = MobileFormPosition.Default;

    public MobileFormPosition getPosition() {
        return position;
    }

    public void setPosition(MobileFormPosition position) {
        this.position = position;
    }
}

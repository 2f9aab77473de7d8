// Stand-in for the host platform.
package kd.bos.form;

import kd.bos.bill.MobileFormPosition;

/** Show parameter of a mobile form. */
public class MobileFormShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private MobileFormPosition position = MobileFormPosition.Default;

    public MobileFormPosition getPosition() {
        return position;
    }

    public void setPosition(MobileFormPosition position) {
        this.position = position;
    }
}

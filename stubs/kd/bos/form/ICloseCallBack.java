// Stand-in for the host platform.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

/** Told when a child form closes. */
public interface ICloseCallBack {
    default void closedCallBack(ClosedCallBackEvent e) {
    }
}

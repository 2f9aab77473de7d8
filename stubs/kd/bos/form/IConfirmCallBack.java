// Stand-in for the host platform.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

/** Told when a prompt is answered. */
public interface IConfirmCallBack {
    default void confirmCallBack(MessageBoxClosedEvent e) {
    }
}

// Stand-in for the host platform.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Hears clicks on an attachment's operations. */
public interface AttachmentOperaClickListener {
    default void attachmentOperaClick(EventObject e) {
    }
}

/*
 * Wraps either a ClosedCallBackEvent or a CustomEventArgs so that callers can read an action id
 * and a return payload in one way; any other wrapped type yields an empty string from both
 * accessors.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service.model;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;

public class InvoiceEvent<T> {

    private T event;

    public InvoiceEvent(T event) {
        this.event = event;
    }

    public T getEvent() {
        return event;
    }

    public String getActionId() {
        if(event instanceof ClosedCallBackEvent){
            return ((ClosedCallBackEvent)event).getActionId();
        }
        else if(event instanceof CustomEventArgs) {
            // For custom events, the event key serves as the action id.
            return ((CustomEventArgs) event).getKey();
        }
        return "";
    }

    public Object getReturnData() {
        if(event instanceof ClosedCallBackEvent){
            return ((ClosedCallBackEvent)event).getReturnData();
        }
        else if(event instanceof CustomEventArgs) {
            return ((CustomEventArgs) event).getEventArgs();
        }
        // An unknown event type gives an empty string, not null, so null checks by callers do not
        // detect it.
        return "";
    }
}

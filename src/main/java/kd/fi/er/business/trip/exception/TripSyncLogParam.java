package kd.fi.er.business.trip.exception;

/**
 * What one call to a travel supplier did: the trace it belongs to, the supplier, the function
 * called, the address, what was sent and what came back.
 */
public class TripSyncLogParam {

    /**
     * The trace, supplier and function are fixed when the object is made; the address and both
     * payloads are set later, once known.
     */
    private String traceid;
    private String server;
    private String invokename;
    private String requesturl;
    private String requestparam;
    private String responseparam;
    /**
     * A call counts as successful unless setSuccess(false) is called.
     */
    private boolean success = true;

    public TripSyncLogParam(String traceid, String server, String invokename) {
        this.traceid = traceid;
        this.server = server;
        this.invokename = invokename;
    }

    public void setRequesturl(String requesturl) {
        this.requesturl = requesturl;
    }

    public void setRequestparam(String requestparam) {
        this.requestparam = requestparam;
    }

    public void setResponseparam(String responseparam) {
        this.responseparam = responseparam;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

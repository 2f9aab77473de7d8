package kd.fi.er.common.exception.invoice;

/**
 * A failure of the invoice cloud: an answer it refused or could not give.
 */
public class InvoiceCloudException extends RuntimeException {

    /**
     * This exception is unchecked, so methods throw it without declaring it.
     */
    private static final long serialVersionUID = 1L;

    public InvoiceCloudException(String message) {
        super(message);
    }

    public InvoiceCloudException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the host platform: the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg != null && args != null && args.length > 0) {
            try {
                return String.format(msg, args);
            } catch (java.util.IllegalFormatException e) {
                return msg;
            }
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}

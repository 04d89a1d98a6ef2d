package so.kernel.core.exceptions;

/**
 * The server cannot be reached for now; a later call may succeed.
 */
public class ServerTemporaryOutException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The cause may be null, as with any Exception.
     */
    public ServerTemporaryOutException(String message, Throwable cause) {

        super(message, cause);
    }
}

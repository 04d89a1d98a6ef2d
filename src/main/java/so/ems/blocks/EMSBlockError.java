package so.ems.blocks;

/**
 * The answer to a request that failed.
 */
public class EMSBlockError extends EMSBlockObject<String> {

    public EMSBlockError() {

        this(null);
    }

    /**
     * The message may be null. The queue makes its own error blocks when the channel closes.
     */
    public EMSBlockError(String errorMessage) {

        super(ERROR, errorMessage);
    }

    public String getErrorMessage() {

        return getObject();
    }
}

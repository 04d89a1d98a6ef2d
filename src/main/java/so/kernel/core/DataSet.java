package so.kernel.core;

import java.io.Serializable;

/**
 * The content carried by a {@link KernelEvent} between the client and the server.
 */
public class DataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object content;

    /**
     * Sets the content when it can travel with the data set, that is when it is null or
     * serializable; returns whether it was set.
     */
    public boolean tryToSetContent(Object content) {

        // A refused content leaves the previous one in place, so a false result changes nothing.
        if (content != null && !(content instanceof Serializable)) {
            return false;
        }

        this.content = content;

        return true;
    }

    public Object getContent() {

        return content;
    }
}

package so.ems.transporter;

import java.io.Serializable;
import java.util.List;

/**
 * What the client tells the server when it asks for a channel: who it is, whether this is its
 * first channel, and the internal ids of its live transactions.
 */
public class EMSTransportInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;

    /**
     * False until set, so a new instance reads as a repeated connection.
     */
    private boolean firstConnection;

    /**
     * A raw list, kept as given: the setter does not copy it, so later changes by the caller show
     * here.
     */
    private List transactionIds;

    public String getUserId() {

        return userId;
    }

    public void setUserId(String userId) {

        this.userId = userId;
    }

    public boolean isFirstConnection() {

        return firstConnection;
    }

    public void setFirstConnection(boolean firstConnection) {

        this.firstConnection = firstConnection;
    }

    public List getTransactionIds() {

        return transactionIds;
    }

    public void setTransactionIds(List transactionIds) {

        this.transactionIds = transactionIds;
    }
}

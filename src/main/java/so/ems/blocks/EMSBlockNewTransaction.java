/*
 * Holds the object the server keeps for a transaction, plus the reuse flag that selects opening or
 * checking.
 */
package so.ems.blocks;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Opens the transaction of its header on the server, or with reuse checks that the server still
 * holds it.
 */
public class EMSBlockNewTransaction extends EMSBlock {

    private Object transaction;

    private boolean reuse;

    public EMSBlockNewTransaction() {

        super(NEW_TRANSACTION);
    }

    public EMSBlockNewTransaction(Object transaction, boolean reuse) {

        this();
        this.transaction = transaction;
        this.reuse = reuse;
    }

    public Object getTransaction() {

        return transaction;
    }

    public boolean isReuse() {

        return reuse;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {

        // The object is Java-serialized, so it must be Serializable. The reuse flag follows it,
        // and readBody reads both back in this same order.
        writeObject(out, transaction);
        out.writeBoolean(reuse);
    }

    @Override
    protected void readBody(DataInputStream in) throws IOException {

        transaction = readObject(in);
        reuse = in.readBoolean();
    }
}

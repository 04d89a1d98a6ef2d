package so.ems.blocks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import so.util.IOUtil;

/**
 * A block of the EMS protocol. On the wire: the header (type word, then transaction id, as
 * {@link IOUtil#writeLen}), the block id, then the body of the block's type. The id pairs a
 * reply with its request, and the blocks of one transfer with each other. A request with no body
 * (free transaction, resume, digest algorithms) is a plain block of its type.
 */
public class EMSBlock {

    /**
     * Each type is one bit, so the isXxxBlock tests still match when flag bits are set in the type
     * word.
     */
    public static final int RESERVE_MEDIA_ID = 0x1;
    public static final int LOAD_MEDIA_INFO = 0x2;
    public static final int LOAD_MEDIA_INFO_RESULT = 0x4;
    public static final int LOAD_RESOURCE = 0x8;
    public static final int SAVE_RESOURCE = 0x10;
    public static final int SAVE_RESOURCE_RESULT = 0x20;
    public static final int COPY_RESOURCE = 0x40;
    public static final int COPY_RESOURCE_RESULT = 0x80;
    public static final int DATA = 0x100;
    public static final int DONE = 0x200;
    public static final int NEW_TRANSACTION = 0x400;
    public static final int FREE_TRANSACTION = 0x800;
    public static final int RESUME = 0x1000;
    public static final int ERROR = 0x2000;
    public static final int NEXT = 0x4000;
    public static final int SAVE_RESOURCE_DONE = 0x8000;
    public static final int AVAILABLE_ALGORITHMS = 0x10000;
    public static final int AVAILABLE_ALGORITHMS_RESULT = 0x20000;
    public static final int PING = 0x100000;

    /**
     * Flags of data and next blocks, in bits that no reader takes for a type.
     */
    public static final int LAST = 0x200000;
    public static final int STOPPED = 0x400000;
    public static final int CLOSED = 0x800000;

    /**
     * Mutable and protected: subclasses OR their flags in, and write sends the word whole.
     */
    protected int type;

    private int id;

    private int transactionId;

    public EMSBlock(int type) {

        this.type = type;
    }

    public int getId() {

        return id;
    }

    public void setId(int id) {

        this.id = id;
    }

    public int getType() {

        return type;
    }

    public int getTransactionId() {

        return transactionId;
    }

    public void setTransactionId(int transactionId) {

        this.transactionId = transactionId;
    }

    public boolean isErrorBlock() {

        // Tests the bit alone, so an error type carrying flags still counts.
        return (type & ERROR) != 0;
    }

    public boolean isDataBlock() {

        return (type & DATA) != 0;
    }

    public boolean isNextBlock() {

        return (type & NEXT) != 0;
    }

    public boolean isSaveResourceResultBlock() {

        return (type & SAVE_RESOURCE_RESULT) != 0;
    }

    public boolean isSaveResourceDoneBlock() {

        return (type & SAVE_RESOURCE_DONE) != 0;
    }

    /**
     * Writes the whole block and flushes, since a block reaches the wire only on flush.
     */
    public void write(DataOutputStream out) throws IOException {

        // The order must stay type, transaction id, block id, body; read starts at the id because
        // the caller has already read the first two.
        IOUtil.writeLen(out, type);
        IOUtil.writeLen(out, transactionId);
        out.writeInt(id);
        writeBody(out);
        out.flush();
    }

    /**
     * Reads what follows the header, which the caller has read to choose the block's class.
     */
    public void read(DataInputStream in) throws IOException {

        // The transaction id is not set here; whoever read the header has to set it.
        id = in.readInt();
        readBody(in);
    }

    /**
     * Called after the block was written. A block keeps all it holds, flags included, so that
     * the same block can be sent again (the uploader sends itself again after a reconnect).
     */
    public void reuse() {
    }

    protected void writeBody(DataOutputStream out) throws IOException {
    }

    protected void readBody(DataInputStream in) throws IOException {
    }

    /**
     * Writes an object as its length and its Java serialization.
     */
    protected static void writeObject(DataOutputStream out, Object object) throws IOException {

        // Serialized into a buffer first so that its length can go ahead of it. Closing the object
        // stream flushes it into the buffer before size() is read.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream objectOut = new ObjectOutputStream(bytes);
        objectOut.writeObject(object);
        objectOut.close();

        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }

    protected static Object readObject(DataInputStream in) throws IOException {

        // The length read sizes the array; a negative one throws NegativeArraySizeException.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);

        ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(bytes));

        try {

            return objectIn.readObject();

        } catch (ClassNotFoundException ex) {

            // Wrapped so that callers handle only IOException.
            throw new IOException("Unknown class in an EMS block.", ex);
        }
    }
}

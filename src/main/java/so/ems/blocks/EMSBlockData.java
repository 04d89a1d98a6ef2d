package so.ems.blocks;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A piece of a resource in transfer. Serials count the pieces of a transfer from 1; the last,
 * stopped and closed flags are bits of the type word. Only the first length bytes of the data go
 * on the wire, and reading gives an array of exactly that many bytes.
 */
public class EMSBlockData extends EMSBlock {

    private byte[] data;

    private int length;

    private int serial;

    public EMSBlockData() {

        this(DATA);
    }

    /**
     * A block of the type word read from the wire, flags included.
     */
    public EMSBlockData(int type) {

        super(type);
    }

    public byte[] getData() {

        return data;
    }

    public void setData(byte[] data) {

        this.data = data;
    }

    public int getLength() {

        return length;
    }

    public void setLength(int length) {

        this.length = length;
    }

    public int getSerial() {

        return serial;
    }

    public void setSerial(int serial) {

        this.serial = serial;
    }

    public boolean isLast() {

        return (type & LAST) != 0;
    }

    public void setLast() {

        type |= LAST;
    }

    /**
     * Since a sent block keeps its flags for resending, a sender has to clear the ones it no
     * longer wants.
     */
    public void clearLast() {

        type &= ~LAST;
    }

    public boolean isStopped() {

        return (type & STOPPED) != 0;
    }

    public void setStopped() {

        type |= STOPPED;
    }

    public void clearStopped() {

        type &= ~STOPPED;
    }

    public boolean isClosed() {

        return (type & CLOSED) != 0;
    }

    public void setClosed() {

        type |= CLOSED;
    }

    public void clearClosed() {

        type &= ~CLOSED;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {

        out.writeInt(serial);
        out.writeInt(length);

        // A length of 0 sends no bytes, so the data may then be null.
        if (length > 0) {
            out.write(data, 0, length);
        }
    }

    @Override
    protected void readBody(DataInputStream in) throws IOException {

        // Same order as writeBody: serial, length, data.
        serial = in.readInt();
        length = in.readInt();
        data = new byte[length];
        in.readFully(data);
    }
}

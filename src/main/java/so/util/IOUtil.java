package so.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The words of a block header on the wire.
 */
public final class IOUtil {

    private IOUtil() {
    }

    public static void writeLen(DataOutputStream out, int value) throws IOException {

        // Four bytes, high byte first; readLen must read them back in the same order.
        out.writeInt(value);
    }

    public static int readLen(DataInputStream in) throws IOException {

        // Throws EOFException when fewer than four bytes are left.
        return in.readInt();
    }
}

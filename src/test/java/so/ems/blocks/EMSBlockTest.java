/*
 * Writes a data block to memory and reads it back the way a reader would: the two header words
 * first, then the body.
 */
package so.ems.blocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import so.util.IOUtil;

public class EMSBlockTest {

    @Test
    public void aDataBlockSendsOnlyItsLengthAndKeepsItsFlags() throws Exception {

        EMSBlockData sent = new EMSBlockData();
        sent.setId(9);
        sent.setTransactionId(4);
        sent.setData(new byte[] {1, 2, 3, 4, 5, 6});
        sent.setLength(3);
        sent.setSerial(12);
        sent.setLast();
        sent.setStopped();
        sent.setClosed();
        // Closed is set and then cleared, so only last and stopped must survive the trip.
        sent.clearClosed();

        DataInputStream in = send(sent);
        // The first header word goes to the EMSBlockData constructor, and the second must be 4.
        EMSBlockData read = new EMSBlockData(IOUtil.readLen(in));
        assertEquals(4, IOUtil.readLen(in));
        read.read(in);

        // A -1 shows the stream is used up: only the three counted bytes were written, not all
        // six.
        assertEquals(-1, in.read());
        assertTrue(read.isDataBlock() && read.isLast() && read.isStopped());
        assertFalse(read.isClosed() || read.isErrorBlock() || read.isNextBlock());
        assertEquals(9, read.getId());
        assertEquals(12, read.getSerial());
        assertArrayEquals(new byte[] {1, 2, 3}, read.getData());
    }

    /**
     * Writes the block into a byte array and returns a stream over those bytes.
     */
    private static DataInputStream send(EMSBlock block) throws Exception {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        block.write(new DataOutputStream(bytes));

        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}

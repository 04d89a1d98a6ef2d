package so.ems.cshared.transporter.def;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import so.ems.CountDownLatchReset;
import so.ems.cshared.transporter.EMSClientTransporter;
import so.ems.transporter.EMSSocket;

/**
 * A channel that could not be started does not report itself working, so that the transporter
 * sends nothing on it and connects again.
 */
public class EMSClientChannelTest {

    @Test
    public void aChannelThatFailsToStartIsNotWorking() throws Exception {

        // A channel that is rejected before it ever gets a socket must not report itself working.
        EMSClientChannel rejected = new EMSClientChannel(EMSClientTransporter.getInstance(), new CountDownLatchReset(1));
        rejected.reject();
        assertFalse(rejected.isChannelWorking());

        // the peer drops the connection during the listener id exchange
        final AtomicBoolean closed = new AtomicBoolean();
        EMSClientChannel dropped = new EMSClientChannel(EMSClientTransporter.getInstance(), new CountDownLatchReset(1));
        dropped.start(new EMSSocket() {

            public void setSoTimeout(int timeout) {
            }

            public InputStream getInputStream() {
                // An empty stream ends at the first read, as a peer that closed the connection
                // would.
                return new ByteArrayInputStream(new byte[0]);
            }

            public OutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }

            public void close() {
                closed.set(true);
            }
        });

        assertFalse(dropped.isChannelWorking());
        // The failed start must also close the socket it was given.
        assertTrue(closed.get());
    }
}

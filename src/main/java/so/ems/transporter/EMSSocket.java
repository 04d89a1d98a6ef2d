package so.ems.transporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection that the platform hands to an {@link EMSChannel}.
 */
public interface EMSSocket {

    /**
     * Bounds how long a read on the input stream may block.
     */
    public void setSoTimeout(int timeout) throws IOException;

    public InputStream getInputStream() throws IOException;

    public OutputStream getOutputStream() throws IOException;

    public void close() throws IOException;
}

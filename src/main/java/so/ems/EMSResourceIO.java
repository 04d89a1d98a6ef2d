package so.ems;

import java.io.IOException;

/**
 * A running transfer of a resource, which can be paused, canceled and resumed.
 */
public interface EMSResourceIO {

    /**
     * Bytes moved so far, as an int; resume() returns the same kind of count.
     */
    public int getTransportedBytes();

    /**
     * Pauses the transfer; {@link #resume()} goes on from where it stopped.
     */
    public void stop();

    /**
     * Cancels the transfer; {@link #resume()} starts it again from the first byte.
     */
    public void close();

    /**
     * Goes on after {@link #stop()} or {@link #close()}; returns the bytes already transported.
     */
    public int resume() throws IOException;

    public void destroy();
}

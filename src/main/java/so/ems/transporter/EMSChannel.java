package so.ems.transporter;

/**
 * The block channel to the EMS server, which the platform starts on a socket it opened.
 */
public interface EMSChannel {

    /**
     * Runs the channel on the socket; returns when the channel ends.
     */
    public void start(EMSSocket socket);

    /**
     * Told when the platform could not open the socket.
     */
    public void reject();
}

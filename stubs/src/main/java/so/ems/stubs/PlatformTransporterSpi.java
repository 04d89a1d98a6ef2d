package so.ems.stubs;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.RemoteException;

import so.ems.cshared.transporter.EMSClientTransporterSpi;
import so.ems.transporter.EMSChannel;
import so.ems.transporter.EMSSocket;
import so.ems.transporter.EMSTransportInfo;
import so.kernel.core.KernelEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.util.ThreadPool;

/**
 * STAND-IN for the platform's transporter hook, which does not exist here. It talks to the
 * stand-in {@link EMSStandInServer} on this machine: the user id comes from the system property
 * {@value #USER_PROPERTY} (unset when not given), the server's port from {@value #PORT_PROPERTY}.
 */
public class PlatformTransporterSpi implements EMSClientTransporterSpi {

    public static final String USER_PROPERTY = "so.ems.user";

    public static final String PORT_PROPERTY = "so.ems.server.port";

    @Override
    public EMSTransportInfo getEMSTransportInfo() {

        EMSTransportInfo info = new EMSTransportInfo();
        info.setUserId(System.getProperty(USER_PROPERTY));

        return info;
    }

    /**
     * Opens the channel's socket, shows the server the ticket of the channel request, and runs the
     * channel on a thread of its own.
     */
    @Override
    public void startChannel(final EMSChannel channel, final Object serverChannelInfo) {

        ThreadPool.startThread(Thread.NORM_PRIORITY, new Runnable() {

            @Override
            public void run() {

                Socket socket;

                try {

                    socket = connect();
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeByte(EMSStandInServer.CHANNEL);
                    out.writeInt((Integer) serverChannelInfo);
                    out.flush();

                } catch (IOException ex) {

                    channel.reject();
                    return;
                }

                channel.start(new SocketAdapter(socket));
            }
        });
    }

    @Override
    public KernelEvent applyClientEvent(String binderName, KernelEvent event) throws RemoteException,
            ServerTemporaryOutException {

        Socket socket;

        try {

            socket = connect();

        } catch (IOException ex) {

            throw new ServerTemporaryOutException("The EMS server can not be reached.", ex);
        }

        try {

            OutputStream out = socket.getOutputStream();
            out.write(EMSStandInServer.EVENT);
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(event);
            objectOut.flush();

            return (KernelEvent) new ObjectInputStream(socket.getInputStream()).readObject();

        } catch (IOException | ClassNotFoundException ex) {

            throw new RemoteException("The EMS server did not answer the event.", ex);

        } finally {

            close(socket);
        }
    }

    private static Socket connect() throws IOException {

        return new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger(PORT_PROPERTY, 0));
    }

    private static void close(Socket socket) {

        try {
            socket.close();
        } catch (IOException ex) {
            // already gone
        }
    }

    /**
     * The platform's socket as the channel sees it.
     */
    private static class SocketAdapter implements EMSSocket {

        private final Socket socket;

        SocketAdapter(Socket socket) {

            this.socket = socket;
        }

        @Override
        public void setSoTimeout(int timeout) throws IOException {

            socket.setSoTimeout(timeout);
        }

        @Override
        public InputStream getInputStream() throws IOException {

            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {

            return socket.getOutputStream();
        }

        @Override
        public void close() throws IOException {

            socket.close();
        }
    }
}

package so.ems.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import so.ems.EMSDigitSignature;
import so.ems.EMSResourceInfo;
import so.ems.blocks.EMSBlock;
import so.ems.blocks.EMSBlockAvailableDigAlgorithmsResult;
import so.ems.blocks.EMSBlockCopyResource;
import so.ems.blocks.EMSBlockCopyResourceResult;
import so.ems.blocks.EMSBlockData;
import so.ems.blocks.EMSBlockDone;
import so.ems.blocks.EMSBlockError;
import so.ems.blocks.EMSBlockLoadMediaInfo;
import so.ems.blocks.EMSBlockLoadMediaInfoResult;
import so.ems.blocks.EMSBlockLoadResource;
import so.ems.blocks.EMSBlockNewTransaction;
import so.ems.blocks.EMSBlockNext;
import so.ems.blocks.EMSBlockPing;
import so.ems.blocks.EMSBlockReserveMediaID;
import so.ems.blocks.EMSBlockSaveResource;
import so.ems.blocks.EMSBlockSaveResourceDone;
import so.ems.blocks.EMSBlockSaveResourceResult;
import so.ems.impl.MultimediaInfoImpl;
import so.ems.transporter.EMSTransportInfo;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.util.IOUtil;
import so.util.ThreadPool;

/**
 * STAND-IN for the EMS server, which does not exist here. It listens on a free loopback port and
 * keeps its media, resources, transactions and transfers in memory. A connection starts with one
 * byte: {@link #EVENT} for a kernel event (the channel request, answered with a ticket), or
 * {@link #CHANNEL} and that ticket for the block channel of the requesting user.
 */
public class EMSStandInServer implements Closeable {

    static final int EVENT = 'E';

    static final int CHANNEL = 'C';

    /**
     * The kind of kernel event that asks for a channel.
     */
    private static final int CHANNEL_REQUEST = 1;

    private static final int CHUNK = 10240;

    private static final int FLAGS = EMSBlock.LAST | EMSBlock.STOPPED | EMSBlock.CLOSED;

    private final ServerSocket serverSocket;

    private final Set<Socket> connections = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());

    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    private final Map<Integer, Session> tickets = new ConcurrentHashMap<Integer, Session>();

    /**
     * The resources of each media, and the content of each resource, by the text of their ids.
     */
    private final Map<String, List<EMSResourceInfo>> media = new ConcurrentHashMap<String, List<EMSResourceInfo>>();

    private final Map<String, byte[]> contents = new ConcurrentHashMap<String, byte[]>();

    private final AtomicInteger lastId = new AtomicInteger();

    public EMSStandInServer() throws IOException {

        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

        ThreadPool.startThread(Thread.NORM_PRIORITY, new Runnable() {

            @Override
            public void run() {

                accept();
            }
        });
    }

    public int getPort() {

        return serverSocket.getLocalPort();
    }

    /**
     * Closes every open connection, as a network failure would; all that the server holds stays.
     */
    public void dropConnections() {

        for (Socket socket : connections) {
            try {
                socket.close();
            } catch (IOException ex) {
                // already closed
            }
        }
    }

    @Override
    public void close() throws IOException {

        serverSocket.close();
        dropConnections();
    }

    private void accept() {

        while (!serverSocket.isClosed()) {

            try {

                final Socket socket = serverSocket.accept();
                // a block is written whole and answered at once: no waiting to fill segments
                socket.setTcpNoDelay(true);
                connections.add(socket);

                ThreadPool.startThread(Thread.NORM_PRIORITY, new Runnable() {

                    @Override
                    public void run() {

                        serve(socket);
                    }
                });

            } catch (IOException ex) {

                return;
            }
        }
    }

    private void serve(Socket socket) {

        try {

            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            if (in.readByte() == EVENT) {

                ObjectOutputStream objectOut = new ObjectOutputStream(out);
                objectOut.writeObject(answer((KernelEvent) new ObjectInputStream(in).readObject()));
                objectOut.flush();

            } else {

                Session session = tickets.remove(in.readInt());

                if (session != null) {
                    serveChannel(session, in, out);
                }
            }

        } catch (IOException | ClassNotFoundException ex) {
            // the connection ended
        } finally {

            connections.remove(socket);

            try {
                socket.close();
            } catch (IOException ex) {
                // already closed
            }
        }
    }

    /**
     * Answers a channel request with a ticket for the user's session. A first connection starts a
     * new session; a later one keeps the transactions that the client still has.
     */
    private KernelEvent answer(KernelEvent event) {

        DataSet answer = new DataSet();
        Object content = event.getCurrentDataSet().getContent();

        if (event.getType() == CHANNEL_REQUEST && content instanceof EMSTransportInfo) {

            EMSTransportInfo info = (EMSTransportInfo) content;
            Session session = sessions.get(info.getUserId());

            if (session == null || info.isFirstConnection()) {
                session = new Session();
                sessions.put(info.getUserId(), session);
            } else {
                session.transactions.keySet().retainAll(info.getTransactionIds());
            }

            int ticket = lastId.incrementAndGet();
            tickets.put(ticket, session);
            answer.tryToSetContent(ticket);
        }

        return new KernelEvent(answer, event.getType());
    }

    private void serveChannel(Session session, DataInputStream in, DataOutputStream out) throws IOException {

        // the client's listener ids, ended by -1; those that the server holds no upload for go back
        List<Integer> unknown = new ArrayList<Integer>();

        for (int id = in.readInt(); id != -1; id = in.readInt()) {
            if (!session.uploads.containsKey(id)) {
                unknown.add(id);
            }
        }

        for (int id : unknown) {
            out.writeInt(id);
        }

        out.writeInt(-1);
        out.flush();

        while (true) {

            int type = IOUtil.readLen(in);
            int transactionId = IOUtil.readLen(in);

            EMSBlock block = newBlock(type);
            block.setTransactionId(transactionId);
            block.read(in);

            EMSBlock reply = answer(session, block);

            if (reply != null) {
                reply.setId(block.getId());
                reply.setTransactionId(transactionId);
                reply.write(out);
            }
        }
    }

    private static EMSBlock newBlock(int type) {

        switch (type & ~FLAGS) {
            case EMSBlock.RESERVE_MEDIA_ID:
                return new EMSBlockReserveMediaID();
            case EMSBlock.LOAD_MEDIA_INFO:
                return new EMSBlockLoadMediaInfo();
            case EMSBlock.LOAD_RESOURCE:
                return new EMSBlockLoadResource();
            case EMSBlock.SAVE_RESOURCE:
                return new EMSBlockSaveResource();
            case EMSBlock.COPY_RESOURCE:
                return new EMSBlockCopyResource();
            case EMSBlock.NEW_TRANSACTION:
                return new EMSBlockNewTransaction();
            case EMSBlock.DATA:
                return new EMSBlockData(type);
            case EMSBlock.NEXT:
                EMSBlockNext next = new EMSBlockNext();
                if ((type & EMSBlock.STOPPED) != 0) {
                    next.setStopped();
                }
                if ((type & EMSBlock.CLOSED) != 0) {
                    next.setClosed();
                }
                return next;
            default:
                return new EMSBlock(type);
        }
    }

    /**
     * The reply to a block, or null when none is due (a paused or canceled upload, a resumed one).
     */
    private EMSBlock answer(Session session, EMSBlock block) {

        int id = block.getId();
        int transactionId = block.getTransactionId();

        switch (block.getType() & ~FLAGS) {
            case EMSBlock.PING:
                return new EMSBlockPing();
            case EMSBlock.NEW_TRANSACTION:
                EMSBlockNewTransaction newTransaction = (EMSBlockNewTransaction) block;
                if (newTransaction.isReuse() && !session.transactions.containsKey(transactionId)) {
                    return new EMSBlockError("Unknown transaction " + transactionId + ".");
                }
                session.transactions.put(transactionId, newTransaction.getTransaction());
                return new EMSBlockDone();
            case EMSBlock.FREE_TRANSACTION:
                session.transactions.remove(transactionId);
                return new EMSBlockDone();
            case EMSBlock.RESERVE_MEDIA_ID:
                Integer mediaId = lastId.incrementAndGet();
                media.put(mediaId.toString(), new CopyOnWriteArrayList<EMSResourceInfo>());
                return new EMSBlockReserveMediaID(mediaId);
            case EMSBlock.LOAD_MEDIA_INFO:
                Number loadedId = ((EMSBlockLoadMediaInfo) block).getMediaId();
                List<EMSResourceInfo> resources = media.get(String.valueOf(loadedId));
                return resources == null ? unknown("media", loadedId)
                        : new EMSBlockLoadMediaInfoResult(new MultimediaInfoImpl(loadedId, resources));
            case EMSBlock.AVAILABLE_ALGORITHMS:
                return new EMSBlockAvailableDigAlgorithmsResult(new ArrayList<String>(Security.getAlgorithms("MessageDigest")));
            case EMSBlock.SAVE_RESOURCE:
                return startUpload(session, id, ((EMSBlockSaveResource) block).getResourceInfo());
            case EMSBlock.DATA:
                Upload upload = session.uploads.get(id);
                return upload == null ? unknown("upload", id) : upload.take(session, id, (EMSBlockData) block);
            case EMSBlock.LOAD_RESOURCE:
                EMSResourceInfo info = ((EMSBlockLoadResource) block).getResourceInfo();
                byte[] content = contents.get(key(info.getMediaId(), info.getResourceId()));
                if (content == null) {
                    return unknown("resource", info);
                }
                Download download = new Download(content);
                session.downloads.put(id, download);
                return download.chunk(session, id);
            case EMSBlock.NEXT:
                Download next = session.downloads.get(id);
                return next == null ? unknown("download", id) : next.answer(session, id, (EMSBlockNext) block);
            case EMSBlock.RESUME:
                if (session.uploads.containsKey(id)) {
                    return null;
                }
                Download resumed = session.downloads.get(id);
                return resumed == null ? unknown("transfer", id) : resumed.chunk(session, id);
            case EMSBlock.COPY_RESOURCE:
                return copy((EMSBlockCopyResource) block);
            default:
                return new EMSBlockError("Unknown block type " + block.getType() + ".");
        }
    }

    private EMSBlock startUpload(Session session, int id, EMSResourceInfo info) {

        if (!media.containsKey(String.valueOf(info.getMediaId()))) {
            return unknown("media", info.getMediaId());
        }

        try {
            MessageDigest.getInstance(info.getDigestAlgorithm());
        } catch (NoSuchAlgorithmException ex) {
            return unknown("digest algorithm", info.getDigestAlgorithm());
        }

        Upload upload = new Upload(new EMSResourceInfo(info.getMediaId(), lastId.incrementAndGet(), info.getName(),
                info.getDigestAlgorithm()));
        session.uploads.put(id, upload);

        return new EMSBlockSaveResourceResult(upload.info.getResourceId(), false, null);
    }

    private EMSBlock copy(EMSBlockCopyResource block) {

        EMSResourceInfo info = block.getResourceInfo();
        byte[] content = contents.get(key(block.getOldMediaId(), info.getResourceId()));

        if (content == null) {
            return unknown("resource", info.getResourceId() + " of media " + block.getOldMediaId());
        }

        if (!media.containsKey(String.valueOf(info.getMediaId()))) {
            return unknown("media", info.getMediaId());
        }

        EMSResourceInfo copy = new EMSResourceInfo(info.getMediaId(), lastId.incrementAndGet(), info.getName(),
                info.getDigestAlgorithm());
        store(copy, content);

        return new EMSBlockCopyResourceResult(copy.getResourceId());
    }

    private void store(EMSResourceInfo info, byte[] content) {

        contents.put(key(info.getMediaId(), info.getResourceId()), content);
        media.get(String.valueOf(info.getMediaId())).add(info);
    }

    private static String key(Object mediaId, Object resourceId) {

        return mediaId + "/" + resourceId;
    }

    private static EMSBlockError unknown(String what, Object which) {

        return new EMSBlockError("Unknown " + what + " " + which + ".");
    }

    /**
     * What the server holds for one user: transactions by id, transfers by block id.
     */
    private static class Session {

        final Map<Integer, Object> transactions = Collections.synchronizedMap(new HashMap<Integer, Object>());

        final Map<Integer, Upload> uploads = new ConcurrentHashMap<Integer, Upload>();

        final Map<Integer, Download> downloads = new ConcurrentHashMap<Integer, Download>();
    }

    private class Upload {

        final EMSResourceInfo info;

        final ByteArrayOutputStream content = new ByteArrayOutputStream();

        int serial = 0;

        Upload(EMSResourceInfo info) {

            this.info = info;
        }

        /**
         * Appends a data block unless its serial came before, and asks for the next one; a paused
         * or canceled upload waits for resume, and the last block saves the resource.
         */
        EMSBlock take(Session session, int id, EMSBlockData block) {

            if (block.getSerial() == serial + 1) {
                content.write(block.getData(), 0, block.getLength());
                serial++;
            }

            if (block.isClosed()) {
                content.reset();
                serial = 0;
                return null;
            }

            if (block.isStopped()) {
                return null;
            }

            if (!block.isLast()) {
                return new EMSBlockNext();
            }

            session.uploads.remove(id);
            byte[] bytes = content.toByteArray();
            store(info, bytes);

            try {
                String algorithm = info.getDigestAlgorithm();
                return new EMSBlockSaveResourceDone(new EMSDigitSignature(algorithm,
                        MessageDigest.getInstance(algorithm).digest(bytes)));
            } catch (NoSuchAlgorithmException ex) {
                return new EMSBlockError(ex.getMessage());
            }
        }
    }

    private static class Download {

        final byte[] content;

        int position = 0;

        int serial = 0;

        Download(byte[] content) {

            this.content = content;
        }

        /**
         * A closed next starts the download over and is answered by an empty closed block; a
         * stopped one by an empty stopped block. Both repeat the last serial and wait for resume.
         */
        EMSBlock answer(Session session, int id, EMSBlockNext next) {

            if (next.isClosed() || next.isStopped()) {

                if (next.isClosed()) {
                    position = 0;
                }

                EMSBlockData block = new EMSBlockData(EMSBlock.DATA | (next.isClosed() ? EMSBlock.CLOSED : EMSBlock.STOPPED));
                block.setSerial(serial);
                return block;
            }

            return chunk(session, id);
        }

        EMSBlock chunk(Session session, int id) {

            int length = Math.min(CHUNK, content.length - position);
            EMSBlockData block = new EMSBlockData();
            block.setData(Arrays.copyOfRange(content, position, position + length));
            block.setLength(length);
            block.setSerial(++serial);
            position += length;

            if (position == content.length) {
                block.setLast();
                session.downloads.remove(id);
            }

            return block;
        }
    }
}

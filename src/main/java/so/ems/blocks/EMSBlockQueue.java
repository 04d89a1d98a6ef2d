package so.ems.blocks;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The blocks of a channel: those waiting to be written, and those read, each handed to the
 * listener registered under its id or kept for the caller waiting for the reply with that id.
 */
public class EMSBlockQueue {

    private final LinkedList<EMSBlock> output = new LinkedList<EMSBlock>();

    /**
     * One block per id: a second reply under the same id replaces one not yet taken.
     */
    private final Map<Integer, EMSBlock> input = new HashMap<Integer, EMSBlock>();

    /**
     * Concurrent because putInputBlock and the notify methods read it without the queue's lock.
     */
    private final Map<Integer, EMSBlockListener> listeners = new ConcurrentHashMap<Integer, EMSBlockListener>();

    /**
     * Set while the channel is closed: nothing is queued to be sent, and no reply can come.
     */
    private boolean freed = false;

    /**
     * Counts the closes, so that a thread that waited through one ends even when the queue is
     * reused before it wakes: its request went out on the closed connection.
     */
    private int closes = 0;

    public synchronized void putOutputBlock(EMSBlock block) {

        // While freed, blocks are dropped without a word.
        if (!freed) {
            output.add(block);
            notifyAll();
        }
    }

    /**
     * The next block to write, waiting for one; throws once the queue is freed, so that the writer
     * of a closed channel ends.
     */
    public synchronized EMSBlock getOutputBlock() throws IOException {

        // Taken before waiting, so that a close followed by reuse still ends this wait.
        int closesBefore = closes;

        while (output.isEmpty() && !freed && closes == closesBefore) {

            try {

                wait();

            } catch (InterruptedException ex) {

                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for a block to send.", ex);
            }
        }

        if (freed || closes != closesBefore) {
            throw new IOException("The channel is closed.");
        }

        // Blocks leave in the order they were queued.
        return output.removeFirst();
    }

    public void putInputBlock(EMSBlock block) {

        // Looked up outside the lock, so newBlock runs without holding the queue and may call back
        // into it.
        EMSBlockListener listener = listeners.get(block.getId());

        if (listener != null) {

            listener.newBlock(block);

        } else {

            synchronized (this) {
                input.put(block.getId(), block);
                notifyAll();
            }
        }
    }

    /**
     * The reply with the id, waiting for it; an error block when the channel is or gets closed
     * before it comes.
     */
    public synchronized EMSBlock getInputBlock(int id) {

        int closesBefore = closes;

        while (!input.containsKey(id) && !freed && closes == closesBefore) {

            try {

                wait();

            } catch (InterruptedException ex) {

                Thread.currentThread().interrupt();
                return error(id, "Interrupted while waiting for the reply.");
            }
        }

        // The error carries the id asked for, so the caller treats it as the reply.
        if (freed || closes != closesBefore) {
            return error(id, "The connection to the server is lost.");
        }

        // Removed, so each reply is taken once.
        return input.remove(id);
    }

    public void registerBlockListener(int id, EMSBlockListener listener) {

        listeners.put(id, listener);
    }

    public void removeBlockListener(int id) {

        listeners.remove(id);
    }

    public EMSBlockListener getBlockListener(int id) {

        return listeners.get(id);
    }

    public Set<Integer> getBlockListenersIDs() {

        // A sorted copy, so listeners added or removed later do not change it while the caller
        // walks it.
        return new TreeSet<Integer>(listeners.keySet());
    }

    public void notifyBlockListenerForLostConnection() {

        // The map's iterator tolerates a listener removing itself during the loop.
        for (EMSBlockListener listener : listeners.values()) {
            listener.connectionLost();
        }
    }

    public void notifyBlockListenerForRegainedConnection() {

        for (EMSBlockListener listener : listeners.values()) {
            listener.connectionRegained();
        }
    }

    /**
     * The channel closed: drops what waits to be sent and the replies nobody took, answers every
     * waiting caller with an error and wakes the writer. Listeners stay for the reconnect.
     */
    public synchronized void free() {

        freed = true;
        closes++;
        output.clear();
        input.clear();
        notifyAll();
    }

    /**
     * Makes a freed queue work again for a new connection.
     */
    public synchronized void reuse() {

        // The close count stays as it is, so threads that waited through the close still end.
        freed = false;
    }

    private static EMSBlock error(int id, String message) {

        EMSBlockError block = new EMSBlockError(message);
        block.setId(id);

        return block;
    }
}

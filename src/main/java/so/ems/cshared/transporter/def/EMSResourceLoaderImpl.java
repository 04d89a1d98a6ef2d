/*
 * Receives a resource as a stream of numbered data blocks and writes it to a temporary file. The
 * block queue calls newBlock for each reply. Each data block whose serial follows the last one
 * written is appended, and a next-block request goes back on the queue unless the transfer is
 * finished or a pause or cancel has been confirmed, so the peer sends one block per request.
 * stop() and close() only set flags that travel on the next request; the peer's stopped or closed
 * reply then closes the stream, and resume() reopens it and sends a resume block.
 */
package so.ems.cshared.transporter.def;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.blocks.EMSBlock;
import so.ems.blocks.EMSBlockData;
import so.ems.blocks.EMSBlockError;
import so.ems.blocks.EMSBlockFactory;
import so.ems.blocks.EMSBlockListener;
import so.ems.blocks.EMSBlockNext;
import so.ems.blocks.EMSBlockQueue;
import so.ems.cshared.transporter.EMSResourceLoader;
import so.ems.cshared.transporter.EMSResourceTransporterListener;
import so.ems.cshared.transporter.EMSUserActivity;
import so.util.DebugOutput;

public class EMSResourceLoaderImpl implements EMSResourceLoader, EMSBlockListener {
    /**
     * Info messages are logged only when the level parsed from the so.ems.transport.logLevel
     * system property is 20 or more.
     */
    static int logLevel = DebugOutput.parseLevel(getLogLevel());

    private static String getLogLevel() {
        return System.getProperty("so.ems.transport.logLevel");
    }
    private List<EMSResourceTransporterListener> listeners = new ArrayList<EMSResourceTransporterListener>(1);
    private File tempFile;
    private FileOutputStream fos;
    private boolean isStopped = false;
    private boolean isClosed = false;
    private boolean firstBlockLoaded = false;
    private boolean finished = false;
    private String error;
    private long startedTime = System.currentTimeMillis();
    private long currentTime = System.currentTimeMillis();
    /**
     * Bytes accepted since the start or since the last confirmed cancel; it feeds the average
     * speed and the value resume() returns.
     */
    private int transportedBytes = 0;
    private int currentlyTransportedBytes = 0;
    private double currentSpeed = 0;
    private int speedMeasureCount = 0;
    /**
     * Serial of the last block written; starting at 0 means the first block accepted must have
     * serial 1.
     */
    private int lastSerial = 0;
    private int blockID;
    private int transactionId;
    private EMSBlockQueue queue;

    protected EMSResourceLoaderImpl(EMSBlockQueue queue, int blockID, int transactionId) throws IOException {
        this.blockID = blockID;
        this.transactionId = transactionId;
        this.queue = queue;
        // The name carries the block ID, and deleteOnExit means the file returned by
        // getResourceFile() does not outlive the JVM unless it is copied.
        tempFile = File.createTempFile("Resource" + blockID, ".so");
        fos = new FileOutputStream(tempFile);
        tempFile.deleteOnExit();
    }

    public File getResourceFile() {
        return tempFile;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The elapsed time keeps its fraction of a second. Only within the first millisecond is the
     * divisor 0, giving Infinity, or NaN when no bytes have arrived. 2500 ms and 5000 bytes give
     * 5000 / 2.5 = 2000.0 bytes per second.
     */
    public double getAverageSpeed() {
        long currentTime = System.currentTimeMillis();
        double delay = currentTime - startedTime;
        delay = delay / 1000;

        return transportedBytes / delay;
    }

    public double getCurrentSpeed() {
        return currentSpeed;
    }

    public String getError() {
        return error;
    }

    public void addListener(EMSResourceTransporterListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EMSResourceTransporterListener listener) {
        listeners.remove(listener);
    }

    public int getTransportedBytes() {
        return transportedBytes;
    }

    /**
     * Only sets a flag; the pause reaches the peer with the next request, and writing goes on
     * until the peer's stopped reply closes the stream.
     */
    public void stop() {
        if (logLevel >= 20) {
            EMSClientChannel.log(EMSResourceLoaderImpl.class.getName(), Level.INFO, "Resourse Loader. Transfer paused.");
        }
        isStopped = true;
    }

    /**
     * Like stop(), but marks the request as a cancel; the peer's closed reply resets the counters
     * through cleanStatus.
     */
    public void close() {
        if (logLevel >= 20) {
            EMSClientChannel.log(EMSResourceLoaderImpl.class.getName(), Level.INFO, "Resourse Loader. Transfer canceled.");
        }
        isClosed = true;
    }

    /**
     * Throws unless stop() or close() came first, and returns the byte count, which a confirmed
     * cancel has reset to 0.
     */
    public int resume() throws IOException {
        if (logLevel >= 20) {
            EMSClientChannel.log(EMSResourceLoaderImpl.class.getName(), Level.INFO, "Resourse Loader. Transfer resumed.");
        }
        if (!isStopped && !isClosed) {
            throw new IllegalStateException("Method resume() should be invoked if the stop() or close() methods "
                    + "have been invoked before that!");
        }
        // Before the reply to the stop or cancel has come, the stream is still open: a pause goes
        // on writing to it, a cancel closes it.
        if (fos != null && isClosed) {
            fos.close();
        }
        // a paused transfer appends to the temp file, a canceled one starts it over
        if (fos == null || isClosed) {
            fos = new FileOutputStream(tempFile, isStopped);
        }
        EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createResumeBlock(blockID, transactionId);
        // the flags are cleared before the resume block goes out, so the first answer is not
        // taken for part of the pause or cancel
        isStopped = false;
        isClosed = false;
        queue.putOutputBlock(block);
        return transportedBytes;
    }

    public void destroy() {
    }

    /**
     * Closes the stream, unregisters from the queue and releases the block ID; on the last block
     * this runs before listeners hear of the finish, so the file is already closed when they do.
     */
    public void free() {
        if (logLevel >= 20) {
            EMSClientChannel.log(EMSResourceLoaderImpl.class.getName(), Level.INFO, "Resourse Loader. Transfer freed.");
        }
        try {
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            fireError("Can not close temp file.", e);
            Logger.getLogger(EMSResourceLoaderImpl.class.getName()).log(Level.FINE, "", e);
        }
        queue.removeBlockListener(blockID);
        EMSBlockFactory.getEMSBlockFactory().freeID(blockID);
    }

    public void newBlock(EMSBlock block) {
        // Every block counts toward the ten-block speed sample, error blocks included.
        speedMeasureCount++;
        if (block.isErrorBlock()) {
            fireError(((EMSBlockError) block).getErrorMessage(), null);
            free();
        } else if (block.isDataBlock()) {
            try {
                EMSBlockData dataBlock = (EMSBlockData) block;
                int blockSerial = dataBlock.getSerial();
                // A repeated or out-of-order block is neither written nor counted, but the code
                // below still runs for it, so a next request still goes out. Example: with
                // lastSerial 3, serial 4 is written and a second serial 4 is skipped.
                if (blockSerial - 1 == lastSerial) {
                    if (dataBlock.getData() != null) {
                        fos.write(dataBlock.getData());
                        fos.flush();
                    }
                    lastSerial = blockSerial;
                    transportedBytes += dataBlock.getLength();
                    currentlyTransportedBytes += dataBlock.getLength();
                }
                if (dataBlock.isLast()) {
                    free();
                    fireFinnish();
                } else if (speedMeasureCount == 10) {
                    speedMeasureCount = 0;
                    long currentTime = System.currentTimeMillis();
                    double delay = currentTime - this.currentTime;
                    delay = delay / 1000;
                    if (delay > 1) {
                        currentSpeed = currentlyTransportedBytes / delay;
                        this.currentTime = currentTime;
                        currentlyTransportedBytes = 0;

                        userActivity();
                    }
                    if (!dataBlock.isClosed()) {
                        fireIOActivity();
                    }
                }
                // The first block after the start or a reset notifies listeners at once rather
                // than waiting for ten blocks.
                if (!firstBlockLoaded) {
                    fireIOActivity();
                    firstBlockLoaded = true;
                }
                // Because of the &&, cleanStatus runs only for a closed reply; it always returns
                // true, and its effect is to zero the counters and notify listeners before the
                // stream is closed.
                if (dataBlock.isStopped() || (dataBlock.isClosed() && cleanStatus())) {
                    // a reply that comes after resume() leaves the resumed stream open
                    if (fos != null && (isStopped || isClosed)) {
                        fos.close();
                        fos = null;
                    }
                } else if (!dataBlock.isLast()) {
                    // The request carries any pending pause or cancel flag, which is how the peer
                    // learns of stop() or close().
                    EMSBlockNext nextBlock = (EMSBlockNext) EMSBlockFactory.getEMSBlockFactory().createNextBlock(blockID, transactionId);
                    if (isStopped) {
                        nextBlock.setStopped();
                    }
                    if (isClosed) {
                        nextBlock.setClosed();
                    }
                    queue.putOutputBlock(nextBlock);
                }
            } catch (IOException e) {
                fireError("Can not read data block.", e);
                Logger.getLogger(EMSResourceLoaderImpl.class.getName()).log(Level.WARNING, "", e);
            }
        } else {
            Logger.getLogger(EMSResourceLoaderImpl.class.getName()).log(Level.WARNING, "Wrong type = " + block.getType());
        }
    }

    private void userActivity() {
        EMSUserActivity.userActivity();
    }

    /**
     * Only reports the error; connectionRegained does nothing, so no request is re-sent after a
     * reconnect.
     */
    public void connectionLost() {
        fireError("Connection lost.", null);
    }

    public void connectionRegained() {
    }

    /**
     * Stores the message for getError() and passes only the cause to each listener.
     */
    private void fireError(String error, Throwable e) {
        this.error = error;
        for (EMSResourceTransporterListener listener : listeners) {
            listener.error(this, e);
        }
    }

    private void fireFinnish() {
        finished = true;
        for (EMSResourceTransporterListener listener : listeners) {
            listener.finished(this);
        }
    }

    private void fireIOActivity() {
        for (EMSResourceTransporterListener listener : listeners) {
            listener.ioActivity(this);
        }

    }

    private boolean cleanStatus() {
        transportedBytes = 0;
        currentlyTransportedBytes = 0;
        currentSpeed = 0;
        speedMeasureCount = 0;
        firstBlockLoaded = false;
        fireIOActivity();
        return true;
    }
}

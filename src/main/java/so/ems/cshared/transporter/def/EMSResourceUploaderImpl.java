/*
 * Uploads a file as a sequence of data blocks, using the uploader object itself as the outgoing
 * block, refilled for each chunk. Each next() call reads up to 10240 bytes, stamps the serial,
 * marks any pending pause or cancel, and puts this object on the queue; the peer's next-block
 * replies and not-yet-uploaded save results drive the following call. A save-done reply or an
 * uploaded save result frees the uploader and reports the finish; an error reply frees it too.
 * After a lost connection, connectionRegained reopens the file, skips the bytes already counted
 * and re-sends the current block.
 */
package so.ems.cshared.transporter.def;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.EMSDigitSignature;
import so.ems.blocks.EMSBlock;
import so.ems.blocks.EMSBlockData;
import so.ems.blocks.EMSBlockError;
import so.ems.blocks.EMSBlockFactory;
import so.ems.blocks.EMSBlockListener;
import so.ems.blocks.EMSBlockQueue;
import so.ems.blocks.EMSBlockSaveResourceDone;
import so.ems.blocks.EMSBlockSaveResourceResult;
import so.ems.cshared.transporter.EMSResourceTransporterListener;
import so.ems.cshared.transporter.EMSResourceUploader;
import so.ems.cshared.transporter.EMSUserActivity;
import so.util.DebugOutput;

public class EMSResourceUploaderImpl extends EMSBlockData implements EMSResourceUploader, EMSBlockListener {
    static int logLevel = DebugOutput.parseLevel(getLogLevel());

    private static String getLogLevel() {
        return System.getProperty("so.ems.transport.logLevel");
    }
    private List<EMSResourceTransporterListener> listeners = new ArrayList<EMSResourceTransporterListener>(1);
    private Number resourceID;
    private EMSDigitSignature signature;
    private String error;
    private boolean finished = false;
    private long startedTime = System.currentTimeMillis();
    private long currentTime = System.currentTimeMillis();
    private int transportedBytes = 0;
    private int currentlyTransportedBytes = 0;
    private double currentSpeed = 0;
    private int speedMeasureCount = 0;
    private int serial = 0;
    private boolean stop = false;
    private boolean close = false;
    private ConnectionState connectionState;
    private File file;
    private InputStream is;
    private EMSBlockQueue queue;
    private int blockID;
    private int transactionId;
    /**
     * One buffer serves every chunk; the same array goes to setData each time and is refilled by
     * the following read.
     */
    private byte[] data = new byte[10240];
    /**
     * True while more chunks may be read; next() clears it after sending the last block, so later
     * calls do nothing until resume().
     */
    private boolean reuse = true;

    /**
     * The block ID and transaction ID are set once on this block, so every chunk sent carries
     * them.
     */
    protected EMSResourceUploaderImpl(File file, EMSBlockQueue queue, int blockID, int transactionId) throws FileNotFoundException {
        this.file = file;
        this.queue = queue;
        this.blockID = blockID;
        this.transactionId = transactionId;
        setId(blockID);
        setTransactionId(transactionId);
        is = new FileInputStream(file);
        connectionState = ConnectionState.CONNECTED;
    }

    public Number getResourceId() {
        return resourceID;
    }

    public EMSDigitSignature getSignature() {
        return signature;
    }

    public boolean isFinished() {
        return finished;
    }

    public double getAverageSpeed() {
        long currentTime = System.currentTimeMillis();
        double delay = currentTime - startedTime;
        delay = delay / 1000;

        // The elapsed time keeps its fraction of a second; only within the first millisecond is it
        // zero, giving Infinity or NaN.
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

    public void stop() {
        stop = true;
    }

    public void close() {
        close = true;
    }

    /**
     * Throws unless stop() or close() came first. It clears the pause, cancel and last marks on
     * this block so the next chunk goes out unmarked. While disconnected nothing is sent here;
     * connectionRegained reopens the file and sends this block later.
     */
    public int resume() throws IOException {
        if (!stop && !close) {
            throw new IllegalStateException("Method resume() should be invoked if the stop() or close() methods "
                    + "have been invoked before that!");
        }
        reuse = true;
        stop = false;
        close = false;
        clearClosed();
        clearStopped();
        clearLast();
        if (connectionState == ConnectionState.CONNECTED) {
            // the stream that a stop not yet taken by next(), or a reconnect, left open
            closeUploadedFile(null);
            is = new FileInputStream(file);
            // Reopens at transportedBytes, which a cancel has reset to 0, so a paused upload
            // continues and a canceled one starts over.
            skip(is);
            EMSBlock block = EMSBlockFactory.getEMSBlockFactory().createResumeBlock(blockID, transactionId);
            queue.putOutputBlock(block);
            next();
        }
        return transportedBytes;
    }

    public void destroy() {
    }

    public void newBlock(EMSBlock block) {
        // The resource ID is kept whether or not the upload is complete; a result that is not yet
        // uploaded asks for the next chunk.
        if (block.isSaveResourceResultBlock()) {
            EMSBlockSaveResourceResult saveBlock = (EMSBlockSaveResourceResult) block;
            resourceID = saveBlock.getResourceID();
            if (saveBlock.isUploaded()) {
                signature = saveBlock.getSignature();
                free();
                // fireFinnish does not set finished, so both finishing paths set it before calling
                // it.
                finished = true;
                fireFinnish();
            } else {
                next();
                fireIOActivity();
            }
        } else if (block.isSaveResourceDoneBlock()) {
            signature = ((EMSBlockSaveResourceDone) block).getSignature();
            free();
            finished = true;
            fireFinnish();
        } else if (block.isNextBlock()) {
            next();
        } else if (block.isErrorBlock()) {
            fireError(((EMSBlockError) block).getErrorMessage(), null);
            free();
        }
    }

    public void next() {
        if (!reuse) {
            return;
        }
        speedMeasureCount++;
        serial++;
        try {
            // read returns -1 only once the file is exhausted, so the last block always carries no
            // data. Example: a 25000-byte file goes out as 10240, 10240 and 4520 bytes with
            // serials 1 to 3, then as an empty last block with serial 4.
            int length = is.read(data);

            if (length == -1) {
                setLast();
                length = 0;
            }
            setData(data);
            setLength(length);
            setSerial(serial);
            transportedBytes += length;
            currentlyTransportedBytes += length;
        } catch (IOException e) {
            fireError("Error while reading file that must be uploaded", e);
            Logger.getLogger(EMSResourceUploaderImpl.class.getName()).log(Level.WARNING, "", e);
            return;
        }
        // Every tenth chunk listeners are notified, but currentSpeed changes only when more than a
        // second has passed since the previous sample.
        if (speedMeasureCount == 10) {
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
            fireIOActivity();
        }
        // A pause marks the outgoing block and closes the file; resume() reopens it and skips what
        // was sent.
        if (stop) {
            setStopped();
            closeUploadedFile(null);
        }
        // A cancel also resets the counters and the serial, so a later resume() rereads the file
        // from the start with serial 1.
        if (close) {
            setClosed();
            closeUploadedFile(null);
            transportedBytes = 0;
            currentlyTransportedBytes = 0;
            currentSpeed = 0;
            speedMeasureCount = 0;
            serial = 0;
            fireIOActivity();
        }
        // this object itself is the data block being sent
        queue.putOutputBlock(this);
        // After the last block, reuse is false, so further next-block replies send nothing.
        reuse = !isLast();
    }

    private void userActivity() {
        EMSUserActivity.userActivity();
    }

    /**
     * Closes the file, reporting a close failure, then unregisters from the queue, releases the
     * block ID and drops the buffer.
     */
    public void free() {
        closeUploadedFile("Can not close temp file.");
        queue.removeBlockListener(blockID);
        EMSBlockFactory.getEMSBlockFactory().freeID(blockID);
        data = null;
    }

    /**
     * Closes the stream without reporting close errors; the counters keep the position that
     * connectionRegained resumes from.
     */
    public void connectionLost() {
        connectionState = ConnectionState.DISCONNECTED;
        closeUploadedFile(null);
        fireError("Connection lost.", null);
        if (logLevel >= 20) {
            EMSClientChannel.log(EMSResourceUploaderImpl.class.getName(), Level.INFO, "Connection Lost. Stop file upload!");
        }
    }

    public void connectionRegained() {
        connectionState = ConnectionState.CONNECTED;
        if (logLevel >= 20) {
            EMSClientChannel.log(EMSResourceUploaderImpl.class.getName(), Level.INFO, "Connection regained. Resume file upload!");
        }
        try {
            restoreUploadedFile();
            // The block re-sent is the one last prepared by next(); its bytes are already counted
            // in transportedBytes, so the reopened file continues after it.
            queue.putOutputBlock(this);
        } catch (IOException ex) {
            fireError("Can not resume the file upload.", ex);
        }
    }

    /**
     * A close failure reaches listeners only when a message is given; free() gives one, while the
     * pause, cancel and reconnect paths pass null.
     */
    private void closeUploadedFile(String errorMessage) {
        try {
            is.close();
        } catch (IOException e) {
            if (errorMessage != null) {
                fireError(errorMessage, e);
            }
            Logger.getLogger(EMSResourceUploaderImpl.class.getName()).log(Level.FINE, "", e);
        }
    }

    private void restoreUploadedFile() throws IOException {
        is = new FileInputStream(file);
        skip(is);
    }

    // skips the bytes that have already been transported
    private void skip(InputStream is) throws IOException {
        // skip may move fewer bytes than asked, so the loop repeats until transportedBytes have
        // been passed; a return of zero adds nothing and the loop asks again.
        int generalySkipedBytesCount = 0;
        while (generalySkipedBytesCount < transportedBytes) {
            long skipedBytesCount = is.skip(transportedBytes - generalySkipedBytesCount);
            if (skipedBytesCount > 0) {
                generalySkipedBytesCount += (int) skipedBytesCount;
            }
        }
    }

    /**
     * Keeps the message for getError() and passes only the cause to each listener.
     */
    private void fireError(String error, Throwable e) {
        this.error = error;
        for (EMSResourceTransporterListener listener : listeners) {
            listener.error(this, e);
        }
    }

    private void fireFinnish() {
        for (EMSResourceTransporterListener listener : listeners) {
            listener.finished(this);
        }
    }

    private void fireIOActivity() {
        for (EMSResourceTransporterListener listener : listeners) {
            listener.ioActivity(this);
        }
    }
}

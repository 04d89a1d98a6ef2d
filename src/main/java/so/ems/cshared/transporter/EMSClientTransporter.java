/*
 * Keeps one process-wide transport channel to the server for as long as at least one client
 * transaction is held. getTransaction opens the channel when the transaction map is empty, starts
 * a ConnectionHandler thread, then builds or returns the transaction for the id. Freeing the last
 * transaction closes the channel and stops that handler. The handler waits on this object's
 * monitor until setConnected(false) marks the connection broken, then reopens the channel and
 * rechecks the transactions, waiting 20 seconds between failed attempts. The lock is held while
 * opening, closing and reconnecting; the monitor only covers isConnected.
 */
package so.ems.cshared.transporter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.CountDownLatchReset;
import so.ems.VTId;
import so.ems.blocks.EMSBlockQueue;
import so.ems.cshared.transporter.def.EMSClientChannel;
import so.ems.cshared.transporter.def.EMSClientTransactionImpl;
import so.ems.transporter.EMSTransportInfo;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.util.DebugOutput;
import so.util.ThreadPool;
import so.util.concurrent.Builder;
import so.util.concurrent.LazyConcurrentSkipListMap;
import so.util.concurrent.LazyMap;

public final class EMSClientTransporter {

    /**
     * Read once at class load from the system property; each info message below is logged only
     * when it is at least 20.
     */
    static int logLevel = DebugOutput.parseLevel(getLogLevel());

    private static String getLogLevel() {

        return System.getProperty("so.ems.transport.logLevel");
    }

    private final Lock lock = new ReentrantLock();

    /**
     * The first provider ServiceLoader finds; when none is plugged in, initializing this class
     * fails with the IllegalStateException.
     */
    private static final EMSClientTransporterSpi TRANSPORTER_SPI = createSpi();

    private static EMSClientTransporterSpi createSpi() {

        ServiceLoader<EMSClientTransporterSpi> serviceLoader = ServiceLoader.load(EMSClientTransporterSpi.class);

        Iterator<EMSClientTransporterSpi> iterator = serviceLoader.iterator();

        if (iterator.hasNext()) {

            return iterator.next();

        } else {

            throw new IllegalStateException("EMSClientTransactionSpi is not plugged into the system. Can not continue.");
        }
    }

    private static final EMSClientTransporter transporter = new EMSClientTransporter();

    /**
     * Transactions by id, built on first request as EMSClientTransactionImpl. An empty map is what
     * marks the transport channel as closed, and each insert or removal that can empty it runs
     * under lock.
     */
    private final LazyMap<VTId, EMSClientTransaction> transactions = new LazyConcurrentSkipListMap<VTId, EMSClientTransaction>(new Builder<VTId, EMSClientTransaction>() {

        @Override
        public EMSClientTransaction make(final VTId id) throws RemoteException, ServerTemporaryOutException {

            return new EMSClientTransactionImpl(id) {

                @Override
                public void freeTransaction() {

                    // Holding the lock keeps the removal and a possible channel close atomic with
                    // respect to getTransaction deciding whether to open the channel.
                    lock.lock();

                    try {

                        super.freeTransaction();

                        EMSClientTransporter.this.freeTransaction(getID(), this);

                    } finally {

                        lock.unlock();

                        // This is logged after unlocking, so the count may already include
                        // transactions added by other threads.
                        if (logLevel >= 20) {
                            EMSClientChannel.log(EMSClientTransporter.class.getName(), Level.INFO, "Remove EMS Transaction. Count = " + transactions.size());
                        }
                    }
                }
            };
        }
    });

    /**
     * Handed to each new channel; initialize restarts it before starting the channel and then
     * waits on it for up to 30 seconds.
     */
    private CountDownLatchReset countDownLatch = new CountDownLatchReset(1);

    /**
     * Null while no transport is open; freeTransport clears it, so the next open builds a new
     * channel and reports a first connection to the server.
     */
    private EMSClientChannel channel;

    /**
     * The flag of the current ConnectionHandler; freeTransport sets it, and each channel that is
     * opened again gets a new one.
     */
    private AtomicBoolean stop = new AtomicBoolean(false);

    /**
     * setConnected changes it and wakes the handler waiting in isConnected(AtomicBoolean); false
     * makes that handler reconnect.
     */
    private boolean isConnected = true;

    private EMSClientTransporter() {
    }

    public static EMSClientTransporter getInstance() {

        return transporter;
    }

    public EMSBlockQueue getEMSChannelQueue() {

        return channel.getChannelQueue();
    }

    /**
     * Callers here hold lock; once the removal leaves the map empty, the transport is closed and
     * the current handler stopped.
     */
    void freeTransaction(VTId id, EMSClientTransaction emsClientTransaction) {

        transactions.remove(id, emsClientTransaction);

        // the transport channel is closed as soon as no transaction uses it
        boolean transportChannelNotNeeded = transactions.isEmpty();

        if (transportChannelNotNeeded) {

            freeTransport();
        }
    }

    /**
     * Returns the transaction for id, opening the transport first when none is held. A failure to
     * open propagates as thrown; a recorded build failure is rethrown with its own type, and other
     * checked throwables are wrapped in RemoteException.
     */
    public EMSClientTransaction getTransaction(VTId id) throws RemoteException,
            ServerTemporaryOutException {

        EMSClientTransaction rval;

        lock.lock();
        try {

            boolean transportChannelClosed = transactions.isEmpty();

            if (transportChannelClosed) {
                // A new flag for the new ConnectionHandler: a handler of the closed channel keeps
                // the flag that freeTransport set, and ends.
                stop = new AtomicBoolean(false);
                // Set before initialize, and a failing initialize sets it back to false.
                isConnected = true;

                // If this throws, the method leaves before the handler is started, so no reconnect
                // runs for this open.
                initialize(id.getBinderName());

                // start handler for restoring connection
                ThreadPool.startThread(Thread.NORM_PRIORITY, new ConnectionHandler(id.getBinderName(), stop));
            }

            // Builds the transaction when absent; the code below treats a null result as a failed
            // build.
            rval = transactions.getAndCreateIfAbsent(id);

            // a first transaction that the server refused leaves no transaction to close the channel
            if (transactions.isEmpty()) {

                freeTransport();
            }

        } finally {

            lock.unlock();
        }

        // Example: the build recorded a ServerTemporaryOutException, so the map stayed empty, the
        // transport was closed above, and that exception is rethrown here, outside the lock.
        if (rval == null) {

            Throwable ex = transactions.getExceptionAndClear(id);

            if (ex instanceof RemoteException) {
                throw (RemoteException) ex;
            } else if (ex instanceof ServerTemporaryOutException) {
                throw (ServerTemporaryOutException) ex;
            } else if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else if (ex instanceof Error) {
                throw (Error) ex;
            } else if (ex != null) {
                throw new RemoteException("Internal Error", ex);
            }

            // A null result with no recorded exception leads to a fresh attempt, which repeats the
            // open-if-empty check.
            rval = getTransaction(id);
        }

        return rval;
    }

    /**
     * Callers hold lock. It requests a server channel, starts it through the provider and checks
     * that it works. Any other outcome marks the connection broken and throws.
     */
    private void initialize(String binderName) throws RemoteException, ServerTemporaryOutException {

        boolean firstConnection = false;

        // A new channel object tells the server this is a first connection; an existing one, as
        // during a reconnect, is reused instead.
        if (channel == null) {

            channel = new EMSClientChannel(this, countDownLatch);

            firstConnection = true;

        } else {

            channel.reuseChannel();
        }

        // A null answer from the server goes straight to the failure path.
        Object serverChannelRequestResult = requestServerChannel(binderName, firstConnection);

        if (serverChannelRequestResult != null) {

            // Restarted before startChannel, so a count-down made while starting cannot fall
            // before the reset and be lost.
            countDownLatch.restart();

            TRANSPORTER_SPI.startChannel(channel, serverChannelRequestResult);

            // The result of await is not checked: after a timeout, isChannelWorking alone decides.
            countDownLatch.await(30, TimeUnit.SECONDS);

            /** now check if the connection is established and running */
            if (channel.isChannelWorking()) {

                if (logLevel >= 20) {
                    EMSClientChannel.log(EMSClientTransporter.class.getName(), Level.INFO, "EMS Transport Chanel Opened.");
                }

                return; // can continue
            }
        }

        // Wakes a waiting ConnectionHandler, which then retries. In the getTransaction path, no
        // handler for the new flag has started yet.
        setConnected(false);

        throw new RemoteException("EMS server channel request fail!");
    }

    private Object requestServerChannel(String binderName, boolean firstConnection) throws RemoteException,
            ServerTemporaryOutException {

        EMSTransportInfo emsTransportInfo = TRANSPORTER_SPI.getEMSTransportInfo();

        // Checked before any request, so without a user the open fails without contacting the
        // server.
        if (emsTransportInfo.getUserId() == null) {
            throw new RemoteException("User is not set. Can't initialize connection to the server.");
        }

        emsTransportInfo.setFirstConnection(firstConnection);
        // Internal ids of the transactions still held; the list is empty when getTransaction opens
        // the channel, because it does so only on an empty map.
        emsTransportInfo.setTransactionIds(getTransactionIds());

        DataSet dataSet = new DataSet();
        dataSet.tryToSetContent(emsTransportInfo);

        KernelEvent requestEvent = new KernelEvent(dataSet, 1);

        KernelEvent responseEvent = TRANSPORTER_SPI.applyClientEvent(binderName, requestEvent);

        // This content is passed on to startChannel; null means the request failed.
        return responseEvent.getCurrentDataSet().getContent();
    }

    /**
     * stop is set before setConnected(false), so the handler that notifyAll wakes sees the flag
     * and exits instead of reconnecting.
     */
    private void freeTransport() {

        // Logs only for the first close of a flag; a second call before the next open stays
        // silent.
        if (logLevel >= 20 && !stop.get()) {
            EMSClientChannel.log(EMSClientTransporter.class.getName(), Level.INFO, "EMS Transport Channel Stopped.");
        }

        stop.set(true);

        if (channel != null) {

            channel.stop();
            // Cleared so that the next open builds a new channel with firstConnection true.
            channel = null;
        }

        setConnected(false);
    }

    /**
     * notifyAll wakes every thread blocked in isConnected(AtomicBoolean), and each then rechecks
     * its own stop flag.
     */
    public synchronized void setConnected(boolean isConnected) {

        this.isConnected = isConnected;

        notifyAll();
    }

    public synchronized void checkConnection() throws RemoteException {

        if (!isConnected) {

            throw new RemoteException("There is no connection to the server.");
        }
    }

    /**
     * Blocks while connected and returns once the connection is marked broken, then false, or once
     * the handler with this flag is stopped.
     */
    private synchronized boolean isConnected(AtomicBoolean stop) {

        while (isConnected && !stop.get()) { //wait connection broke

            try {

                wait();

            } catch (InterruptedException ex) {

                // An interrupt is only logged; the loop keeps waiting until the connection breaks
                // or stop is set.
                Logger.getLogger(EMSClientTransporter.class.getName()).log(Level.FINE, "", ex);
            }
        }

        return isConnected;
    }

    /**
     * One is started per channel open, and each watches only the stop flag it was given.
     */
    private class ConnectionHandler implements Runnable {

        private String binderName;

        private AtomicBoolean stop;

        ConnectionHandler(String binderName, AtomicBoolean stop) {

            this.binderName = binderName;
            this.stop = stop;
        }

        @Override
        public void run() {

            while (!stop.get()) {

                // isConnected blocks here; false while stop is still clear means the connection
                // was marked broken.
                if (!isConnected(stop) && !stop.get()) { //connection broken

                    try {

                        //try to reconnect
                        if (logLevel >= 20) {
                            EMSClientChannel.log(EMSClientTransporter.class.getName(), Level.INFO, "EMS Connection Handler try to restore connection.");
                        }

                        tryToReconnect(binderName);

                        // Marks the connection working again, so the next isConnected call blocks.
                        setConnected(true);

                        if (logLevel >= 20) {
                            EMSClientChannel.log(EMSClientTransporter.class.getName(), Level.INFO, "EMS Connection Handler restore connection.");
                        }

                    } catch (RemoteException remoteExc) {

                        //do nothing, call for the next attempt
                        sleep();

                    } catch (ServerTemporaryOutException serverTempOutExc) {

                        //do nothing, call for the next attempt
                        sleep();
                    }
                }
            }

            if (logLevel >= 20) {
                EMSClientChannel.log(EMSClientTransporter.class.getName(), Level.INFO, "EMS Connection Handler stopped.");
            }
        }

        /**
         * Runs under lock, so it cannot interleave with getTransaction or with a transaction being
         * freed.
         */
        private void tryToReconnect(String binderName) throws RemoteException, ServerTemporaryOutException {

            lock.lock();

            try {

                // the last transaction may have been freed while this handler waited for the lock
                if (stop.get()) {
                    // Reuses the failure path: run sleeps, then sees stop and exits.
                    throw new RemoteException("The transport channel is closed.");
                }

                initialize(binderName);

                // Transactions the server no longer accepts after reconnect are dropped from the
                // map without notifying them; when none is left, the channel is closed.
                checkTransactions();

            } finally {

                lock.unlock();
            }
        }

        /**
         * Calls checkTransaction on each held transaction after the channel is reopened.
         */
        private void checkTransactions() {

            Iterator<EMSClientTransaction> itr = transactions.values().iterator();

            while (itr.hasNext()) {
                EMSClientTransaction transaction = itr.next();

                try {

                    transaction.checkTransaction();

                } catch (RemoteException ex) {

                    freeTransaction(transaction.getID(), transaction);
                }
            }
        }

        /**
         * A pause of 20000 ms, or 20 seconds, between reconnect attempts; an interrupt only cuts
         * it short.
         */
        private void sleep() {

            try {

                Thread.sleep(20000);

            } catch (InterruptedException ex) {

                //do nothing
            }
        }
    }

    /**
     * Collects the internal id of each held transaction for the transport info sent with a channel
     * request.
     */
    private List<Integer> getTransactionIds() {
        List<Integer> result = new ArrayList<Integer>();
        for (EMSClientTransaction emsClientTransaction : transactions.values()) {
            result.add(emsClientTransaction.getInternalTransactionID());
        }
        return result;
    }

}

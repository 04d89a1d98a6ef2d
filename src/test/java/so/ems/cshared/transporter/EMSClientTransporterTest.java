package so.ems.cshared.transporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;
import so.ems.VTId;
import so.ems.cshared.transporter.def.EMSClientChannel;
import so.ems.impl.ViewVTId;
import so.ems.stubs.EMSStandInServer;
import so.ems.stubs.PlatformTransporterSpi;
import so.ems.stubs.PlatformUserActivitySpi;

/**
 * The jobs of the transporter, run as a caller runs them against the stand-in EMS server. One
 * transaction stays open through the class, so that the shared channel stays open too.
 */
public class EMSClientTransporterTest {

    private static EMSStandInServer server;

    private static EMSClientTransaction keeper;

    @BeforeClass
    public static void startServer() throws Exception {

        server = new EMSStandInServer();
        // Both properties are set before keeper opens the first channel, so that channel finds
        // this server and this user.
        System.setProperty(PlatformTransporterSpi.PORT_PROPERTY, String.valueOf(server.getPort()));
        System.setProperty(PlatformTransporterSpi.USER_PROPERTY, "test-user");
        keeper = open("keeper");
    }

    @AfterClass
    public static void stopServer() throws Exception {

        // Frees keeper so the channel closes before the server goes away.
        closeChannel();
        server.close();
    }

    @Test
    public void openingATransactionNeedsAUser() throws Exception {

        // Closes the channel so that open() starts from no channel while the user property is
        // cleared.
        closeChannel();
        System.clearProperty(PlatformTransporterSpi.USER_PROPERTY);

        try {
            open("no user");
            fail("opened without a user");
        } catch (RemoteException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("User is not set"));
        } finally {
            // Restored in finally, so later tests have a user even when an assertion above fails.
            System.setProperty(PlatformTransporterSpi.USER_PROPERTY, "test-user");
        }

        // keeper is reopened and checked, because the class needs one open transaction.
        keeper = open("keeper");
        keeper.checkTransaction();
    }

    @Test
    public void reservesANewMediaIdEachTime() throws Exception {

        Number first = keeper.reserveMediaId();

        assertNotEquals(first, keeper.reserveMediaId());
        // A freshly reserved media id lists no resources.
        assertEquals(0, keeper.loadMediaInfo(first).getResourceCount());
    }

    @Test
    public void uploadSignsTheResourceAndListsItInTheMediaInfo() throws Exception {

        Number mediaId = keeper.reserveMediaId();
        File file = file(300000);

        EMSResourceUploader uploader = save(mediaId, "upload", "SHA-256", file);
        // Blocks until the finished callback, for up to 30 seconds; the digest is then compared
        // with one computed locally over the same file.
        record(uploader).awaitFinished();

        assertEquals("SHA-256", uploader.getSignature().getAlgorithm());
        assertArrayEquals(digest("SHA-256", file), uploader.getSignature().getDigest());

        MultimediaInfo info = keeper.loadMediaInfo(mediaId);
        assertEquals(1, info.getResourceCount());
        // The saved resource is listed under the id the uploader reports and under the name it was
        // saved with.
        assertEquals(uploader.getResourceId(), info.getResourceInfo(0).getResourceId());
        assertEquals("upload", info.getResourceInfo(0).getName());
    }

    @Test
    public void uploadIsPausedCanceledAndResumed() throws Exception {

        Number mediaId = keeper.reserveMediaId();
        File file = file(1000000);

        EMSResourceUploader uploader = save(mediaId, "paused", "MD5", file);
        Recorder<EMSResourceUploader> recorder = record(uploader);

        // The signature still covers the whole file after the pause, the cancel and the restart.
        pauseCancelAndResume(uploader, recorder);
        assertArrayEquals(digest("MD5", file), uploader.getSignature().getDigest());
    }

    @Test
    public void downloadIsPausedCanceledAndResumedToTheSameBytes() throws Exception {

        Number mediaId = keeper.reserveMediaId();
        File file = file(500000);
        EMSResourceInfo resource = upload(mediaId, file);

        EMSResourceLoader loader = keeper.loadResource(keeper.loadMediaInfo(mediaId), resource);
        Recorder<EMSResourceLoader> recorder = record(loader);

        pauseCancelAndResume(loader, recorder);
        // The downloaded file must equal the uploaded one byte for byte after the pause and the
        // restart.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(loader.getResourceFile().toPath()));
    }

    @Test
    public void downloadOfAnUnknownResourceEndsInAnError() throws Exception {

        Number mediaId = keeper.reserveMediaId();

        // Resource id -5 names a resource the server does not hold.
        EMSResourceLoader loader = keeper.loadResource(keeper.loadMediaInfo(mediaId),
                new EMSResourceInfo(mediaId, -5, "missing", "SHA-256"));
        Recorder<EMSResourceLoader> recorder = record(loader);

        // The error may come before record() adds the listener, so an error that is already set
        // counts as well as the callback, which gets 10 seconds.
        assertTrue(loader.getError() != null || recorder.failed.await(10, TimeUnit.SECONDS));
        assertTrue(loader.getError(), loader.getError().startsWith("Unknown resource"));
        // A failed download is not reported as finished.
        assertFalse(loader.isFinished());
    }

    @Test
    public void copyGivesANewResourceWithTheSameContent() throws Exception {

        Number mediaId = keeper.reserveMediaId();
        File file = file(50000);
        EMSResourceInfo resource = upload(mediaId, file);

        // Copies the uploaded resource under the name copy; the server answers with a new resource
        // id.
        Number copyId = keeper.copyResource(String.valueOf(mediaId),
                new EMSResourceInfo(mediaId, resource.getResourceId(), "copy", "SHA-256"));
        assertNotEquals(resource.getResourceId(), copyId);

        MultimediaInfo info = keeper.loadMediaInfo(mediaId);
        assertEquals(2, info.getResourceCount());
        // Index 1 is taken to be the copy, listed after the original.
        EMSResourceLoader loader = keeper.loadResource(info, info.getResourceInfo(1));
        record(loader).awaitFinished();
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(loader.getResourceFile().toPath()));

        try {
            // Copying an unknown resource fails at once with a RemoteException rather than through
            // a listener.
            keeper.copyResource(String.valueOf(mediaId), new EMSResourceInfo(mediaId, -5, "missing", "SHA-256"));
            fail("copied an unknown resource");
        } catch (RemoteException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Unknown resource"));
        }
    }

    @Test
    public void listsTheDigestAlgorithms() throws Exception {

        List<String> algorithms = keeper.getAvailableDigitAlgorithms();

        assertTrue(algorithms.toString(), algorithms.contains("SHA-256") && algorithms.contains("MD5"));
    }

    @Test
    public void viewModeAsksTheServerNoMediaId() throws Exception {

        EMSClientTransaction view = EMSClientTransporter.getInstance().getTransaction(new ViewVTId("test", "view"));

        try {
            // A plain VTId with the same binder and name gives a different transaction from the
            // ViewVTId.
            assertNotSame(view, open("view"));

            Number mediaId = view.reserveMediaId();
            // View mode returns -1 instead of asking the server for a media id.
            assertEquals(-1, mediaId.intValue());

            MultimediaInfo info = view.loadMediaInfo(mediaId);
            assertEquals(0, info.getResourceCount());
            // The media info for -1 is empty, and its iterator has no element.
            assertFalse(info.getResources().hasNext());

            try {
                // Saving in view mode throws IllegalStateException.
                view.saveResource(info, new EMSResourceInfo(mediaId, null, "view", "SHA-256"), file(10));
                fail("saved in view mode");
            } catch (IllegalStateException ex) {
                // refused
            }
        } finally {
            // Both transactions are freed, which leaves keeper as the only open one.
            view.freeTransaction();
            open("view").freeTransaction();
        }
    }

    @Test
    public void freeingTheLastTransactionClosesTheChannel() throws Exception {

        EMSClientTransaction transaction = open("freed");
        // keeper still holds the channel open, so the next call reaches the server, which no
        // longer knows the freed transaction.
        transaction.freeTransaction();

        try {
            transaction.checkTransaction();
            fail("the server still holds a freed transaction");
        } catch (RemoteException ex) {
            // freed on the server
        }

        // Now keeper, the last transaction, is freed, and the channel must close.
        closeChannel();

        try {
            EMSClientTransporter.getInstance().checkConnection();
            fail("the channel stayed open");
        } catch (RemoteException ex) {
            // closed
        }

        keeper = open("keeper");
        // A positive media id shows that a new channel opened for the reopened keeper.
        assertTrue(keeper.reserveMediaId().intValue() > 0);
    }

    @Test
    public void reconnectsAfterALostConnectionAndTheUploadGoesOn() throws Exception {

        Number mediaId = keeper.reserveMediaId();
        File file = file(5000000);

        EMSResourceUploader uploader = save(mediaId, "reconnect", "SHA-256", file);
        Recorder<EMSResourceUploader> recorder = record(uploader);
        // The drop waits for the first I/O callback, so the upload has already started.
        assertTrue(recorder.active.await(10, TimeUnit.SECONDS));

        server.dropConnections();

        recorder.awaitFinished();
        // Exactly one error, the lost connection, is reported, and the upload still ends with the
        // right digest.
        assertEquals("[Connection lost.]", recorder.errors.toString());
        assertArrayEquals(digest("SHA-256", file), uploader.getSignature().getDigest());

        // the transaction was checked again on the new channel and kept
        assertSame(keeper, open("keeper"));
        keeper.reserveMediaId();

        // the pinger of the lost connection ends once its sleep is over; one pings the new one
        Thread.sleep(EMSClientChannel.PING_INTERVAL + 2000);
        // Counts live threads whose name ends with EMSClientChannel$Ping; ThreadPool.startThread
        // names a thread after its task's class, which gives such a name for a nested Ping class.
        int pingers = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().endsWith("EMSClientChannel$Ping")) {
                pingers++;
            }
        }
        assertEquals(1, pingers);
    }

    @Test
    public void pingsKeepAnIdleChannelOpen() throws Exception {

        Number mediaId = keeper.reserveMediaId();
        File file = file(100000);

        EMSResourceUploader uploader = save(mediaId, "idle", "SHA-256", file);
        Recorder<EMSResourceUploader> recorder = record(uploader);
        // Stopped right after the start, so the channel stays idle while the test sleeps.
        uploader.stop();

        // longer than the read timeout: without pings the channel would be closed and reopened
        Thread.sleep(EMSClientChannel.SO_TIMEOUT + 2000);
        // No error means the channel was not lost while it was idle.
        assertTrue(recorder.errors.toString(), recorder.errors.isEmpty());

        uploader.resume();
        recorder.awaitFinished();
        assertArrayEquals(digest("SHA-256", file), uploader.getSignature().getDigest());
    }

    @Test
    public void userActivityReachesThePlatformDuringATransfer() throws Exception {

        // Counts down on the first record logged to the platform user activity logger.
        final CountDownLatch activity = new CountDownLatch(1);
        Handler handler = new Handler() {

            public void publish(LogRecord record) {
                activity.countDown();
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // held here: a logger that nothing holds may be collected with its handler
        Logger logger = Logger.getLogger(PlatformUserActivitySpi.class.getName());
        logger.addHandler(handler);

        try {
            Number mediaId = keeper.reserveMediaId();
            EMSResourceUploader uploader = save(mediaId, "activity", "SHA-256", file(1000000));
            Recorder<EMSResourceUploader> recorder = record(uploader);

            // activity is measured at most once a second
            uploader.stop();
            // Sleeps 1,100 ms, just over that second, before the transfer resumes.
            Thread.sleep(1100);
            uploader.resume();

            recorder.awaitFinished();
            // At least one activity record was logged during the transfer.
            assertEquals(0, activity.getCount());
        } finally {
            // Removed so that later tests log to this logger without the handler.
            logger.removeHandler(handler);
        }
    }

    /**
     * Gets the transaction for binder test and the given name; while it is open, the same name
     * gives the same object, as the reconnect test checks.
     */
    private static EMSClientTransaction open(String name) throws Exception {

        return EMSClientTransporter.getInstance().getTransaction(new VTId("test", name));
    }

    /**
     * Frees the keeper, the last transaction, and gives the connection handler of the closed
     * channel time to end before another channel opens.
     */
    private static void closeChannel() throws InterruptedException {

        keeper.freeTransaction();
        Thread.sleep(200);
    }

    private static EMSResourceUploader save(Number mediaId, String name, String algorithm, File file) throws Exception {

        // A null resource id asks for a new resource; the uploader then reports the id the server
        // gave.
        return keeper.saveResource(keeper.loadMediaInfo(mediaId), new EMSResourceInfo(mediaId, null, name, algorithm), file);
    }

    private static EMSResourceInfo upload(Number mediaId, File file) throws Exception {

        // Uploads under the file's name with SHA-256, waits for the end, and describes the saved
        // resource by the id the server gave.
        EMSResourceUploader uploader = save(mediaId, file.getName(), "SHA-256", file);
        record(uploader).awaitFinished();

        return new EMSResourceInfo(mediaId, uploader.getResourceId(), file.getName(), "SHA-256");
    }

    private static File file(int size) throws Exception {

        byte[] content = new byte[size];
        // Seeded with the size, so a file of a given size has the same bytes in every run.
        new Random(size).nextBytes(content);

        File file = File.createTempFile("ems-test", ".bin");
        // The file is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), content);

        return file;
    }

    private static byte[] digest(String algorithm, File file) throws Exception {

        // Reads the whole file into memory to digest it.
        return MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file.toPath()));
    }

    /**
     * Pauses the transfer, resumes it, cancels it and resumes it again, to the end.
     */
    private static <T extends EMSResourceTransporter<T>> void pauseCancelAndResume(T transfer, Recorder<T> recorder)
            throws Exception {

        transfer.stop();
        // Returns once no byte has moved for half a second, so isFinished() is checked on a paused
        // transfer.
        awaitIdle(transfer);
        assertFalse(transfer.isFinished());

        transfer.resume();
        // close() cancels the running transfer, and its byte counter drops to 0.
        transfer.close();
        awaitCanceled(transfer);

        // Resuming after the cancel restarts the transfer and runs it to the end.
        transfer.resume();
        recorder.awaitFinished();
    }

    /**
     * Waits until the transfer has moved no byte for half a second: it has paused.
     */
    private static void awaitIdle(EMSResourceTransporter<?> transfer) throws InterruptedException {

        int bytes;

        do {
            // For example, a count of 40960 before the sleep and 40960 after it ends the loop,
            // while 40960 and then 81920 goes round again.
            bytes = transfer.getTransportedBytes();
            Thread.sleep(500);
        } while (bytes != transfer.getTransportedBytes());
    }

    /**
     * Waits until a canceled transfer counts no byte: it starts over on resume. The counter is reset
     * before the closed block is written, and an uploader is itself that block, so a caller also lets
     * the writer send it before resume() refills it.
     */
    private static void awaitCanceled(EMSResourceTransporter<?> transfer) throws InterruptedException {

        // Polls every 10 ms, up to 1000 times, which is about 10 seconds, before the assertion.
        for (int i = 0; i < 1000 && transfer.getTransportedBytes() != 0; i++) {
            Thread.sleep(10);
        }

        assertEquals(0, transfer.getTransportedBytes());
        Thread.sleep(500);
    }

    private static <T extends EMSResourceTransporter<T>> Recorder<T> record(T transfer) {

        Recorder<T> recorder = new Recorder<T>(transfer);
        // The listener is added after the transfer has started, so early events can be missed;
        // awaitFinished and the unknown-resource test check the state as well.
        transfer.addListener(recorder);

        return recorder;
    }

    /**
     * Records what a transfer tells its listeners.
     */
    private static class Recorder<T extends EMSResourceTransporter<T>> implements EMSResourceTransporterListener<T> {

        final T transfer;

        final CountDownLatch finished = new CountDownLatch(1);

        final CountDownLatch active = new CountDownLatch(1);

        final CountDownLatch failed = new CountDownLatch(1);

        /**
         * A copy-on-write list, so the test can read it while callbacks add to it.
         */
        final List<String> errors = new CopyOnWriteArrayList<String>();

        Recorder(T transfer) {

            this.transfer = transfer;
        }

        public void finished(T transporter) {

            finished.countDown();
        }

        public void ioActivity(T transporter) {

            active.countDown();
        }

        public void error(T transporter, Throwable error) {

            // Keeps the transfer's error text, not the Throwable, so tests compare messages such
            // as Connection lost.
            errors.add(transporter.getError());
            failed.countDown();
        }

        void awaitFinished() throws InterruptedException {

            // isFinished() covers a transfer that finished before the listener was added;
            // otherwise this waits up to 30 seconds.
            assertTrue("the transfer did not finish: " + errors,
                    transfer.isFinished() || finished.await(30, TimeUnit.SECONDS));
        }
    }
}

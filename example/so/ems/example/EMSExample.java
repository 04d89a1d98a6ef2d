package so.ems.example;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;
import so.ems.VTId;
import so.ems.cshared.transporter.EMSClientTransaction;
import so.ems.cshared.transporter.EMSClientTransporter;
import so.ems.cshared.transporter.EMSResourceLoader;
import so.ems.cshared.transporter.EMSResourceTransporter;
import so.ems.cshared.transporter.EMSResourceTransporterListener;
import so.ems.cshared.transporter.EMSResourceUploader;
import so.ems.impl.ViewVTId;
import so.ems.stubs.EMSStandInServer;
import so.ems.stubs.PlatformTransporterSpi;

/**
 * Stores the files named on the command line in an EMS media and reads them back, through the
 * stand-in EMS server of stubs/ on a free loopback port.
 */
public class EMSExample {

    public static void main(String[] args) throws Exception {

        if (args.length == 0) {
            System.err.println("Usage: EMSExample FILE...");
            System.exit(2);
        }

        EMSStandInServer server = new EMSStandInServer();
        System.setProperty(PlatformTransporterSpi.PORT_PROPERTY, String.valueOf(server.getPort()));
        System.setProperty(PlatformTransporterSpi.USER_PROPERTY, "example-user");

        EMSClientTransaction transaction = EMSClientTransporter.getInstance().getTransaction(new VTId("example", "store"));
        System.out.println("Opened transaction " + transaction.getID());

        Number mediaId = transaction.reserveMediaId();
        System.out.println("Reserved media id " + mediaId);
        System.out.println("Digest algorithms: " + transaction.getAvailableDigitAlgorithms());

        MultimediaInfo mediaInfo = transaction.loadMediaInfo(mediaId);

        for (String name : args) {
            File file = new File(name);
            // The resource id is left null here; the id is read from the uploader once the upload
            // has ended.
            EMSResourceUploader uploader = transaction.saveResource(mediaInfo,
                    new EMSResourceInfo(mediaId, null, file.getName(), "SHA-256"), file);
            // The signature and resource id are read only after await returns. await also returns
            // on an error or after 60 seconds.
            await(uploader);
            byte[] digest = uploader.getSignature().getDigest();
            System.out.println("Uploaded " + file + ": resource id " + uploader.getResourceId() + ", "
                    + uploader.getSignature().getAlgorithm() + " "
                    + String.format("%0" + 2 * digest.length + "x", new BigInteger(1, digest)));
        }

        // Reloaded because the info from the first load was taken before any upload.
        mediaInfo = transaction.loadMediaInfo(mediaId);
        System.out.println("Media " + mediaId + " holds " + mediaInfo.getResourceCount() + " resources");

        for (int i = 0; i < args.length; i++) {
            // Resource i is paired with args[i], so the comparison holds only when the media lists
            // its resources in upload order.
            EMSResourceInfo resource = mediaInfo.getResourceInfo(i);
            EMSResourceLoader loader = transaction.loadResource(mediaInfo, resource);
            await(loader);
            byte[] loaded = Files.readAllBytes(loader.getResourceFile().toPath());
            System.out.println("Downloaded " + resource + ": " + loaded.length + " bytes, "
                    + (Arrays.equals(loaded, Files.readAllBytes(new File(args[i]).toPath())) ? "the same as"
                            : "NOT the same as") + " " + args[i]);
        }

        EMSResourceInfo first = mediaInfo.getResourceInfo(0);
        // Old and target media are the same id, so the copy lands in the same media. After two
        // uploads the count printed next becomes 3.
        Number copyId = transaction.copyResource(String.valueOf(mediaId),
                new EMSResourceInfo(mediaId, first.getResourceId(), first.getName() + " (copy)", "SHA-256"));
        System.out.println("Copied " + first + " to resource id " + copyId + "; media " + mediaId + " now holds "
                + transaction.loadMediaInfo(mediaId).getResourceCount() + " resources");

        EMSClientTransaction view = EMSClientTransporter.getInstance().getTransaction(new ViewVTId("example", "view"));
        Number viewMediaId = view.reserveMediaId();
        System.out.println("View mode: media id " + viewMediaId + ", "
                + view.loadMediaInfo(viewMediaId).getResourceCount() + " resources");

        view.freeTransaction();
        transaction.freeTransaction();
        System.out.println("Freed both transactions");
        server.close();
    }

    /**
     * Waits until the transfer has finished or failed.
     */
    private static <T extends EMSResourceTransporter<T>> void await(T transfer) throws InterruptedException {

        final CountDownLatch done = new CountDownLatch(1);

        // The listener is registered before the state is checked, so a transfer that ends in
        // between still counts the latch down.
        transfer.addListener(new EMSResourceTransporterListener<T>() {

            public void finished(T transporter) {
                done.countDown();
            }

            public void ioActivity(T transporter) {
            }

            public void error(T transporter, Throwable error) {
                System.out.println("Transfer failed: " + transporter.getError());
                done.countDown();
            }
        });

        // This covers a transfer that had already finished or failed before the listener was
        // added. Without it the call would wait the full 60 seconds.
        if (!transfer.isFinished() && transfer.getError() == null) {
            done.await(60, TimeUnit.SECONDS);
        }
    }
}

/*
 * Forwards user-activity notifications to the first EMSUserActivitySpi provider that ServiceLoader
 * finds, looked up once at class load.
 */
package so.ems.cshared.transporter;

import java.util.Iterator;
import java.util.ServiceLoader;

public class EMSUserActivity {

    private static final EMSUserActivitySpi USER_ACTIVITY_SPI = createSpi();

    private static EMSUserActivitySpi createSpi() {

        ServiceLoader<EMSUserActivitySpi> serviceLoader = ServiceLoader.load(EMSUserActivitySpi.class);

        Iterator<EMSUserActivitySpi> iterator = serviceLoader.iterator();

        if (iterator.hasNext()) {

            return iterator.next();

        } else {

            // With no provider the field stays null, and userActivity does nothing.
            return null;
        }
    }

    public static void userActivity() {
        if (USER_ACTIVITY_SPI != null) {
            USER_ACTIVITY_SPI.userActivity();
        }
    }
}

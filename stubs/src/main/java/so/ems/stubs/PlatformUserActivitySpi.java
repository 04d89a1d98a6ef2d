package so.ems.stubs;

import java.util.logging.Logger;

import so.ems.cshared.transporter.EMSUserActivitySpi;

/**
 * STAND-IN for the platform's user activity hook, which does not exist here: it logs each
 * activity at INFO under this class's name.
 */
public class PlatformUserActivitySpi implements EMSUserActivitySpi {

    @Override
    public void userActivity() {

        Logger.getLogger(PlatformUserActivitySpi.class.getName()).info("EMS user activity.");
    }
}

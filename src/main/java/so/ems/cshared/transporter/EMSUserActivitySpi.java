/*
 * Provider hook that EMSUserActivity calls on each user-activity notification.
 */
package so.ems.cshared.transporter;

public interface EMSUserActivitySpi {

    void userActivity();
}

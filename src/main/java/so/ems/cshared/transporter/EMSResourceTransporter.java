/*
 * Progress view shared by resource loaders and uploaders; the self-typed parameter T lets
 * listeners receive the concrete transporter type.
 */
package so.ems.cshared.transporter;

import so.ems.EMSResourceIO;

public interface EMSResourceTransporter<T extends EMSResourceTransporter<T>> extends EMSResourceIO {

    public boolean isFinished();

    public double getAverageSpeed();

    public double getCurrentSpeed();

    public String getError();

    public void addListener(EMSResourceTransporterListener<T> listener);

    public void removeListener(EMSResourceTransporterListener<T> listener);

}

/*
 * Callbacks for a transfer's completion, each I/O step and any failure, typed to the concrete
 * transporter.
 */
package so.ems.cshared.transporter;

public interface EMSResourceTransporterListener<T extends EMSResourceTransporter> {

    public void finished(T transporter);

    public void ioActivity(T transporter);

    public void error(T transporter, Throwable error);

}

/*
 * Pluggable backend that the transporter loads through ServiceLoader: it supplies transport info,
 * sends kernel events to a named binder and starts a channel with the object from the server's
 * response.
 */
package so.ems.cshared.transporter;

import java.rmi.RemoteException;

import so.ems.transporter.EMSChannel;
import so.ems.transporter.EMSTransportInfo;
import so.kernel.core.KernelEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;

public interface EMSClientTransporterSpi {

    public EMSTransportInfo getEMSTransportInfo();

    public void startChannel(EMSChannel channel, Object serverChannelInfo) throws RemoteException;

    public KernelEvent applyClientEvent(String binderName, KernelEvent event) throws RemoteException, ServerTemporaryOutException;
}

/*
 * Operations that one client transaction offers: reserving a media id, loading media info,
 * starting resource loads and uploads, copying resources and listing digit algorithms, most of
 * which can fail with RemoteException.
 */
package so.ems.cshared.transporter;

import java.io.File;
import java.rmi.RemoteException;
import java.util.List;

import so.ems.EMSResourceInfo;
import so.ems.MultimediaInfo;
import so.ems.VTId;

public interface EMSClientTransaction {

    public Number reserveMediaId() throws RemoteException;

    public MultimediaInfo loadMediaInfo(Number iMediaPk) throws RemoteException;

    public EMSResourceLoader loadResource(MultimediaInfo mediaInfo, EMSResourceInfo resourceInfo) throws RemoteException;

    public EMSResourceUploader saveResource(MultimediaInfo mediaInfo, EMSResourceInfo resourceInfo, File resourceFile)
            throws RemoteException;

    public Number copyResource(String oldMediaId, EMSResourceInfo newResourceInfo) throws RemoteException;

    public List<String> getAvailableDigitAlgorithms() throws RemoteException;

    public void freeTransaction();

    /**
     * EMSClientTransporter calls this after reconnecting, and a RemoteException makes it drop the
     * transaction from its map.
     */
    public void checkTransaction() throws RemoteException;

    public VTId getID();

    public int getInternalTransactionID();

}

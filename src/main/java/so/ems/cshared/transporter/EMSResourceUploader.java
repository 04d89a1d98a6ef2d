/*
 * Upload handle that, besides progress, yields a resource id and a signature.
 */
package so.ems.cshared.transporter;

import so.ems.EMSDigitSignature;

public interface EMSResourceUploader extends EMSResourceTransporter<EMSResourceUploader> {

    public Number getResourceId();

    public EMSDigitSignature getSignature();

}

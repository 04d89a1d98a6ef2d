/*
 * Transfer handle for a loaded resource that also gives access to its local file.
 */
package so.ems.cshared.transporter;

import java.io.File;

public interface EMSResourceLoader extends EMSResourceTransporter<EMSResourceLoader> {

    public File getResourceFile();

}

package so.ems.blocks;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import so.ems.EMSResourceInfo;

/**
 * Asks for a copy of the resource that the resource info names under the old media id; the copy
 * gets a new resource id under the resource info's media id.
 */
public class EMSBlockCopyResource extends EMSBlock {

    /**
     * Text, unlike the Number ids elsewhere; the example passes String.valueOf(mediaId).
     */
    private String oldMediaId;

    private EMSResourceInfo resourceInfo;

    /**
     * For reading from the wire; the fields are filled by readBody.
     */
    public EMSBlockCopyResource() {

        super(COPY_RESOURCE);
    }

    public EMSBlockCopyResource(String oldMediaId, EMSResourceInfo resourceInfo) {

        this();
        this.oldMediaId = oldMediaId;
        this.resourceInfo = resourceInfo;
    }

    public String getOldMediaId() {

        return oldMediaId;
    }

    public EMSResourceInfo getResourceInfo() {

        return resourceInfo;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {

        // readBody reads the two objects in the same order.
        writeObject(out, oldMediaId);
        writeObject(out, resourceInfo);
    }

    @Override
    protected void readBody(DataInputStream in) throws IOException {

        oldMediaId = (String) readObject(in);
        resourceInfo = (EMSResourceInfo) readObject(in);
    }
}

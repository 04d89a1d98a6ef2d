package so.ems.blocks;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import so.ems.EMSDigitSignature;

/**
 * Answers a save resource request with the id of the new resource; when the server holds the
 * whole content already it is uploaded and carries the signature, otherwise the data blocks
 * follow.
 */
public class EMSBlockSaveResourceResult extends EMSBlock {

    private Number resourceID;

    private boolean uploaded;

    private EMSDigitSignature signature;

    /**
     * Leaves every field unset, for a block whose body readBody fills in.
     */
    public EMSBlockSaveResourceResult() {

        super(SAVE_RESOURCE_RESULT);
    }

    /**
     * The signature is written even when uploaded is false; writeObject decides how a null one
     * travels.
     */
    public EMSBlockSaveResourceResult(Number resourceID, boolean uploaded, EMSDigitSignature signature) {

        this();
        this.resourceID = resourceID;
        this.uploaded = uploaded;
        this.signature = signature;
    }

    public Number getResourceID() {

        return resourceID;
    }

    public boolean isUploaded() {

        return uploaded;
    }

    public EMSDigitSignature getSignature() {

        return signature;
    }

    /**
     * The order resource id, flag, signature must match readBody field for field, or a read block
     * takes the wrong values.
     */
    @Override
    protected void writeBody(DataOutputStream out) throws IOException {

        writeObject(out, resourceID);
        out.writeBoolean(uploaded);
        writeObject(out, signature);
    }

    @Override
    protected void readBody(DataInputStream in) throws IOException {

        resourceID = (Number) readObject(in);
        uploaded = in.readBoolean();
        signature = (EMSDigitSignature) readObject(in);
    }
}

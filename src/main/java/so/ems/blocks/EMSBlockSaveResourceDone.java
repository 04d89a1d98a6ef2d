package so.ems.blocks;

import so.ems.EMSDigitSignature;

/**
 * Ends an upload with the signature of the saved content.
 */
public class EMSBlockSaveResourceDone extends EMSBlockObject<EMSDigitSignature> {

    /**
     * Passes null as the signature; getSignature returns whatever object the block holds.
     */
    public EMSBlockSaveResourceDone() {

        this(null);
    }

    public EMSBlockSaveResourceDone(EMSDigitSignature signature) {

        super(SAVE_RESOURCE_DONE, signature);
    }

    public EMSDigitSignature getSignature() {

        return getObject();
    }
}

package so.ems;

import java.io.Serializable;

/**
 * The digest of an uploaded resource and the algorithm it was made with.
 */
public class EMSDigitSignature implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String algorithm;

    private final byte[] digest;

    public EMSDigitSignature(String algorithm, byte[] digest) {

        this.algorithm = algorithm;
        // The array is kept as given and returned as is, so a change by either side shows in the
        // signature.
        this.digest = digest;
    }

    public String getAlgorithm() {

        return algorithm;
    }

    public byte[] getDigest() {

        return digest;
    }
}

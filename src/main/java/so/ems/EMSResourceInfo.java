/*
 * Holds the immutable description of one resource, which travels in requests and inside media info
 * as a Java-serialized object.
 */
package so.ems;

import java.io.Serializable;

/**
 * A resource of a media: its ids, its name and the digest algorithm that signs its upload.
 */
public class EMSResourceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Number mediaId;

    private final Number resourceId;

    private final String name;

    private final String digestAlgorithm;

    public EMSResourceInfo(Number mediaId, Number resourceId, String name, String digestAlgorithm) {

        this.mediaId = mediaId;
        // May be null: the example builds upload requests with no resource id.
        this.resourceId = resourceId;
        this.name = name;
        this.digestAlgorithm = digestAlgorithm;
    }

    public Number getMediaId() {

        return mediaId;
    }

    public Number getResourceId() {

        return resourceId;
    }

    public String getName() {

        return name;
    }

    public String getDigestAlgorithm() {

        return digestAlgorithm;
    }

    @Override
    public String toString() {

        // Used in the example's output, for example "a.txt (media 5, resource 7)".
        return name + " (media " + mediaId + ", resource " + resourceId + ")";
    }
}

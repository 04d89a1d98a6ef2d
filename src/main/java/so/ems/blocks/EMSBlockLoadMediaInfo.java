package so.ems.blocks;

/**
 * Asks for the media info of a media id.
 */
public class EMSBlockLoadMediaInfo extends EMSBlockObject<Number> {

    public EMSBlockLoadMediaInfo() {

        this(null);
    }

    /**
     * The no-arg constructor is the one used for reading; readBody supplies the id.
     */
    public EMSBlockLoadMediaInfo(Number mediaId) {

        super(LOAD_MEDIA_INFO, mediaId);
    }

    public Number getMediaId() {

        return getObject();
    }
}

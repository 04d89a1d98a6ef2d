package so.ems.blocks;

/**
 * Asks for a new media id, and answers with it.
 */
public class EMSBlockReserveMediaID extends EMSBlockObject<Number> {

    public EMSBlockReserveMediaID() {

        this(null);
    }

    /**
     * Null in the request; the reply of the same type carries the reserved id.
     */
    public EMSBlockReserveMediaID(Number mediaID) {

        super(RESERVE_MEDIA_ID, mediaID);
    }

    public Number getMediaID() {

        return getObject();
    }
}

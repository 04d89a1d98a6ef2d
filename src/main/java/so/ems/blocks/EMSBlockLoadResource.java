package so.ems.blocks;

import so.ems.EMSResourceInfo;

/**
 * Asks for the content of a resource; the data blocks of the download come back under this block's id.
 */
public class EMSBlockLoadResource extends EMSBlockObject<EMSResourceInfo> {

    public EMSBlockLoadResource() {

        this(null);
    }

    /**
     * This block's id must stay unfreed until the download ends, since the data blocks come back
     * under it.
     */
    public EMSBlockLoadResource(EMSResourceInfo resourceInfo) {

        super(LOAD_RESOURCE, resourceInfo);
    }

    public EMSResourceInfo getResourceInfo() {

        return getObject();
    }
}

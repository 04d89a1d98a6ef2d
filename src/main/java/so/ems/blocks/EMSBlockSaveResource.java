package so.ems.blocks;

import so.ems.EMSResourceInfo;

/**
 * Starts the upload of a resource; its data blocks follow under this block's id.
 */
public class EMSBlockSaveResource extends EMSBlockObject<EMSResourceInfo> {

    /**
     * Passes null as the resource info; getResourceInfo returns whatever object the block holds.
     */
    public EMSBlockSaveResource() {

        this(null);
    }

    public EMSBlockSaveResource(EMSResourceInfo resourceInfo) {

        super(SAVE_RESOURCE, resourceInfo);
    }

    public EMSResourceInfo getResourceInfo() {

        return getObject();
    }
}

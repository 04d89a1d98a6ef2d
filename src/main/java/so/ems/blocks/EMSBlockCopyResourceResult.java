package so.ems.blocks;

/**
 * Answers a copy request with the id of the new resource.
 */
public class EMSBlockCopyResourceResult extends EMSBlockObject<Number> {

    /**
     * Leaves the id null until readBody fills it from the wire.
     */
    public EMSBlockCopyResourceResult() {

        this(null);
    }

    public EMSBlockCopyResourceResult(Number resourceId) {

        super(COPY_RESOURCE_RESULT, resourceId);
    }

    public Number getResourceId() {

        return getObject();
    }
}

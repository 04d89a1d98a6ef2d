package so.ems.blocks;

/**
 * The answer to a request that succeeded with nothing to give back.
 */
public class EMSBlockDone extends EMSBlock {

    /**
     * No body: only the header and block id go on the wire.
     */
    public EMSBlockDone() {

        super(DONE);
    }
}

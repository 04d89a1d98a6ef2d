package so.ems.blocks;

/**
 * Keeps the channel alive; the server answers it with a ping of the same id.
 */
public class EMSBlockPing extends EMSBlock {

    public EMSBlockPing() {

        // No body; the reply is matched by its id like any other block.
        super(PING);
    }
}

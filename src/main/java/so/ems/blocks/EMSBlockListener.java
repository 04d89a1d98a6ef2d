package so.ems.blocks;

/**
 * Takes the blocks that come in under the id it is registered with in an {@link EMSBlockQueue}.
 */
public interface EMSBlockListener {

    /**
     * Called by the thread that passes the block to putInputBlock, outside the queue's lock.
     */
    void newBlock(EMSBlock block);

    /**
     * The server holds nothing for this id any more: the listener unregisters itself.
     */
    void free();

    void connectionLost();

    void connectionRegained();
}

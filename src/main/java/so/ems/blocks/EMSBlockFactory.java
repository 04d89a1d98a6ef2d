package so.ems.blocks;

import so.ems.EMSResourceInfo;
import so.ems.cshared.transporter.IDGenerator;

/**
 * Makes the request blocks of the client. A request gets a fresh block id, which the caller gives
 * back with {@link #freeID(int)} once it is done with the reply; next and resume blocks go under
 * the id of their transfer.
 */
public class EMSBlockFactory {

    /**
     * One factory, so one id space for the request blocks of all transactions.
     */
    private static final EMSBlockFactory factory = new EMSBlockFactory();

    /**
     * Block ids; they are never -1, which ends the list of ids exchanged when a channel starts.
     */
    private final IDGenerator ids = new IDGenerator();

    public static EMSBlockFactory getEMSBlockFactory() {

        return factory;
    }

    public EMSBlock createReserveMediaIDBlock(int transactionId) {

        return withNewId(new EMSBlockReserveMediaID(), transactionId);
    }

    public EMSBlock createLoadMediaInfoBlock(Number mediaId, int transactionId) {

        return withNewId(new EMSBlockLoadMediaInfo(mediaId), transactionId);
    }

    public EMSBlock createLoadResourceBlock(EMSResourceInfo resourceInfo, int transactionId) {

        return withNewId(new EMSBlockLoadResource(resourceInfo), transactionId);
    }

    public EMSBlock createSaveResourceBlock(EMSResourceInfo resourceInfo, int transactionId) {

        return withNewId(new EMSBlockSaveResource(resourceInfo), transactionId);
    }

    public EMSBlock createCopyResourceBlock(String oldMediaId, EMSResourceInfo resourceInfo, int transactionId) {

        return withNewId(new EMSBlockCopyResource(oldMediaId, resourceInfo), transactionId);
    }

    public EMSBlock createAvailableDigAlgorithms(int transactionId) {

        return withNewId(new EMSBlock(EMSBlock.AVAILABLE_ALGORITHMS), transactionId);
    }

    public EMSBlock createFreeTransactionBlock(int transactionId) {

        return withNewId(new EMSBlock(EMSBlock.FREE_TRANSACTION), transactionId);
    }

    public EMSBlock createNewTransactionBlock(Object transaction, boolean reuse, int transactionId) {

        return withNewId(new EMSBlockNewTransaction(transaction, reuse), transactionId);
    }

    /**
     * A ping belongs to no transaction; its header carries -1.
     */
    public EMSBlock createPingBlock() {

        return withNewId(new EMSBlockPing(), -1);
    }

    public EMSBlock createNextBlock(int blockID, int transactionId) {

        // Reuses the id of its transfer so that it reaches the listener registered under it; there
        // is no new id to free.
        return withId(new EMSBlockNext(), blockID, transactionId);
    }

    public EMSBlock createResumeBlock(int blockID, int transactionId) {

        return withId(new EMSBlock(EMSBlock.RESUME), blockID, transactionId);
    }

    public void freeID(int id) {

        // An id freed while its replies still come can go to another request, and the two would
        // share replies.
        ids.freeID(id);
    }

    private EMSBlock withNewId(EMSBlock block, int transactionId) {

        return withId(block, ids.getNewId(), transactionId);
    }

    /**
     * Sets both ids before the block is handed out.
     */
    private static EMSBlock withId(EMSBlock block, int blockID, int transactionId) {

        block.setId(blockID);
        block.setTransactionId(transactionId);

        return block;
    }
}

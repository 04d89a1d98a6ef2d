package so.ems.cshared.transporter;

import java.util.BitSet;

/**
 * Hands out ids that are not in use, the smallest first; a freed id can be handed out again.
 * Never -1.
 */
public class IDGenerator {

    /**
     * One instance, so every caller draws from the same pool of ids.
     */
    private static final IDGenerator instance = new IDGenerator();

    private final BitSet used = new BitSet();

    public static IDGenerator getInstance() {

        return instance;
    }

    public synchronized int getNewId() {

        // The lowest free id: with 0, 1 and 3 in use this gives 2. Ids start at 0, never negative.
        int id = used.nextClearBit(0);
        used.set(id);

        return id;
    }

    public synchronized void freeID(int id) {

        // Freeing an id that was never handed out does nothing; a negative id makes BitSet throw.
        used.clear(id);
    }
}

package so.ems.blocks;

/**
 * Asks for the next data block of a transfer, or answers one; stopped and closed carry a pause
 * or a cancel to the sender.
 */
public class EMSBlockNext extends EMSBlock {

    public EMSBlockNext() {

        super(NEXT);
    }

    public boolean isStopped() {

        return (type & STOPPED) != 0;
    }

    public void setStopped() {

        // There is no clear here, so a reused next block keeps the flag.
        type |= STOPPED;
    }

    public boolean isClosed() {

        return (type & CLOSED) != 0;
    }

    public void setClosed() {

        type |= CLOSED;
    }
}

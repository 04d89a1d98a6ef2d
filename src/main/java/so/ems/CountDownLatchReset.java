package so.ems;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A count down latch that can be armed again with its first count.
 */
public class CountDownLatchReset {

    private final int count;

    /**
     * Volatile so that countDown and await after restart see the new latch. A thread already
     * waiting on the old latch stays on it.
     */
    private volatile CountDownLatch latch;

    public CountDownLatchReset(int count) {

        this.count = count;
        this.latch = new CountDownLatch(count);
    }

    public void countDown() {

        latch.countDown();
    }

    /**
     * Waits until the count reaches zero or the time is up; returns whether it reached zero. An
     * interrupt ends the wait early and is kept on the thread.
     */
    public boolean await(long timeout, TimeUnit unit) {

        try {

            return latch.await(timeout, unit);

        } catch (InterruptedException ex) {

            Thread.currentThread().interrupt();

            return false;
        }
    }

    public void restart() {

        // A count of 0 makes a latch that is open at once.
        latch = new CountDownLatch(count);
    }
}

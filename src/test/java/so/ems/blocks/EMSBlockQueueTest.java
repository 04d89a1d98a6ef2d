/*
 * Checks how the block queue routes incoming blocks by id, and how free() followed by reuse() ends
 * the callers of the old connection. Blocking calls run on a cached pool, so each one waits on its
 * own thread while the test thread feeds the queue.
 */
package so.ems.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class EMSBlockQueueTest {

    private final EMSBlockQueue queue = new EMSBlockQueue();

    private final ExecutorService waiting = Executors.newCachedThreadPool();

    @After
    public void stopWaiting() {

        // Interrupts callers that are still blocked when a test fails, so none of them leaks into
        // the next test.
        waiting.shutdownNow();
    }

    @Test
    public void aReplyGoesToItsListenerOrToTheCallerWaitingForItsId() throws Exception {

        final List<EMSBlock> heard = new ArrayList<EMSBlock>();
        queue.registerBlockListener(7, new Listener() {

            @Override
            public void newBlock(EMSBlock block) {
                heard.add(block);
            }
        });

        Future<EMSBlock> reply = waiting.submit(() -> queue.getInputBlock(3));

        EMSBlock transfer = block(new EMSBlockData(), 7);
        // The block for id 7 goes to the listener, not to the caller waiting for id 3.
        queue.putInputBlock(transfer);
        EMSBlock answer = block(new EMSBlockDone(), 3);
        queue.putInputBlock(answer);

        assertSame(answer, reply.get(5, TimeUnit.SECONDS));
        assertEquals(1, heard.size());
        assertSame(transfer, heard.get(0));
    }

    @Test
    public void aLostConnectionEndsTheWaitingCallerAndTheWriterEvenWhenTheQueueIsReusedAtOnce() throws Exception {

        Future<EMSBlock> reply = waiting.submit(() -> queue.getInputBlock(3));
        Future<EMSBlock> written = waiting.submit(() -> queue.getOutputBlock());
        // Lets both callers block before the queue is freed.
        Thread.sleep(100);

        queue.free();
        // nothing queued while closed is sent on the next connection: its reply could not come
        queue.putOutputBlock(block(new EMSBlockPing(), 2));
        queue.reuse();

        // The old caller gets an error block instead of a reply.
        assertTrue(reply.get(5, TimeUnit.SECONDS).isErrorBlock());
        try {
            written.get(5, TimeUnit.SECONDS);
            fail("the writer of the closed connection went on");
        } catch (ExecutionException ex) {
            assertTrue(ex.getCause() instanceof IOException);
        }

        queue.putOutputBlock(block(new EMSBlockPing(), 4));
        // The first block out after reuse has id 4; the ping with id 2, put while the queue was
        // closed, was dropped.
        assertEquals(4, queue.getOutputBlock().getId());

        Future<EMSBlock> later = waiting.submit(() -> queue.getInputBlock(5));
        Thread.sleep(100);
        // After reuse, a caller waiting for a reply blocks again instead of getting an error at
        // once.
        assertFalse(later.isDone());
        queue.putInputBlock(block(new EMSBlockDone(), 5));
        assertFalse(later.get(5, TimeUnit.SECONDS).isErrorBlock());
    }

    /**
     * Sets the id and returns the same block, so a test can build a block in one expression.
     */
    private static EMSBlock block(EMSBlock block, int id) {

        block.setId(id);

        return block;
    }

    /**
     * Gives empty handlers for the other listener events, so a test only has to write newBlock.
     */
    private abstract static class Listener implements EMSBlockListener {

        public void free() {
        }

        public void connectionLost() {
        }

        public void connectionRegained() {
        }
    }
}

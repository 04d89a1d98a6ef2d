/*
 * Checks that the lazy map calls its builder only once for a missing key and reuses that value
 * afterwards. It also checks that a builder failure makes the call return null, leaves the key
 * absent, and is kept for one getExceptionAndClear.
 */
package so.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class LazyConcurrentSkipListMapTest {

    @Test
    public void buildsAnAbsentValueOnceAndKeepsAFailureForOneCall() throws Exception {

        final AtomicInteger built = new AtomicInteger();
        final RemoteException refused = new RemoteException("refused");

        LazyMap<String, String> map = new LazyConcurrentSkipListMap<String, String>(new Builder<String, String>() {

            public String make(String key) throws Exception {
                built.incrementAndGet();
                if (key.equals("bad")) {
                    throw refused;
                }
                return key.toUpperCase();
            }
        });

        assertEquals("A", map.getAndCreateIfAbsent("a"));
        assertSame(map.get("a"), map.getAndCreateIfAbsent("a"));
        // The builder ran once for "a": the second getAndCreateIfAbsent found the value that the
        // first had stored.
        assertEquals(1, built.get());

        assertNull(map.getAndCreateIfAbsent("bad"));
        assertTrue(!map.containsKey("bad"));
        assertSame(refused, map.getExceptionAndClear("bad"));
        // The first getExceptionAndClear took the stored failure away, so a second call gives
        // null.
        assertNull(map.getExceptionAndClear("bad"));
    }
}

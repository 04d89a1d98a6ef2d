package so.util.concurrent;

import java.util.concurrent.ConcurrentMap;

/**
 * A map that builds the value of an absent key on first use.
 */
public interface LazyMap<K, V> extends ConcurrentMap<K, V> {

    /**
     * The value of the key, built when absent; null when building it failed, and the failure is
     * then kept for {@link #getExceptionAndClear(Object)}.
     */
    V getAndCreateIfAbsent(K key);

    /**
     * The failure kept for the key, forgotten by this call; null when none is kept.
     */
    Throwable getExceptionAndClear(K key);
}

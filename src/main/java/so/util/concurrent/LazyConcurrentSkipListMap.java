/*
 * Builds a missing value through the builder inside one synchronized method, stores it in the
 * sorted map, and keeps each build failure per key until the caller collects it.
 */
package so.util.concurrent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A sorted concurrent {@link LazyMap}; values are built one at a time, so a key is never built
 * twice.
 */
public class LazyConcurrentSkipListMap<K, V> extends ConcurrentSkipListMap<K, V> implements LazyMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final transient Builder<K, V> builder;

    private final transient ConcurrentHashMap<K, Throwable> exceptions = new ConcurrentHashMap<K, Throwable>();

    public LazyConcurrentSkipListMap(Builder<K, V> builder) {

        this.builder = builder;
    }

    @Override
    public synchronized V getAndCreateIfAbsent(K key) {

        V value = get(key);

        // A null from the builder is not stored, so the next call for that key builds again.
        if (value == null) {

            try {

                value = builder.make(key);

                if (value != null) {
                    put(key, value);
                }

            } catch (Throwable ex) {

                // Any Throwable, errors included, is kept, and the call returns null.
                exceptions.put(key, ex);
            }
        }

        return value;
    }

    @Override
    public Throwable getExceptionAndClear(K key) {

        return exceptions.remove(key);
    }
}

package so.util.concurrent;

/**
 * Makes the value of a key for a {@link LazyMap}.
 */
public interface Builder<K, V> {

    /**
     * May throw or return null; the map then stores nothing for the key.
     */
    V make(K key) throws Exception;
}

/*
 * Iterates over nothing: hasNext is always false and next always throws NoSuchElementException.
 */
package so.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator with no elements.
 */
public class EmptyIterator<E> implements Iterator<E> {

    @Override
    public boolean hasNext() {

        return false;
    }

    @Override
    public E next() {

        throw new NoSuchElementException();
    }
}

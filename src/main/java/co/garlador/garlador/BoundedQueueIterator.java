package co.garlador.garlador;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a {@link BoundedQueue} from its oldest item to its newest, wrapping around the end of the
 * buffer. It does not remove items.
 */
final class BoundedQueueIterator<T> implements Iterator<T> {
    private final BoundedQueue<T> queue;
    private int position = 0;

    BoundedQueueIterator(BoundedQueue<T> queue) {
        this.queue = queue;
    }

    @Override
    public boolean hasNext() {
        // Reads count on every call, so items added or removed during the walk change it.
        return position < queue.count;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Wraps past the end of the buffer. For example, with length 4, readIndex 3 and position
        // 2, it reads index (3+2)%4 = 1.
        T item = queue.buffer[(queue.readIndex + position) % queue.buffer.length];
        position++;
        return item;
    }
}

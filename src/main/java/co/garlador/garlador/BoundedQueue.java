/*
 * Fixed-capacity ring buffer: pop takes items oldest first and throws when empty, and adding to a
 * full queue overwrites the oldest item. Iteration uses a separate iterator that reads the
 * package-visible count, readIndex and buffer fields.
 */
package co.garlador.garlador;

import java.util.Iterator;

final class BoundedQueue<T> implements Iterable<T> {
    int count = 0;
    int readIndex = 0;
    final T[] buffer;
    private int writeIndex = 0;

    @SuppressWarnings("unchecked")
    BoundedQueue(int capacity) {
        buffer = (T[]) new Object[capacity];
    }

    boolean isEmpty() {
        return count == 0;
    }

    public int size() {
        return count;
    }

    public void add(T item) {
        buffer[writeIndex] = item;
        writeIndex = (writeIndex + 1) % buffer.length;
        // When full, the slot just written held the oldest item, so reading skips past it; with
        // capacity 3 holding a,b,c, adding d leaves b,c,d.
        if (count == buffer.length) {
            readIndex = (readIndex + 1) % buffer.length;
        }

        count = Math.min(count + 1, buffer.length);
    }

    T pop() {
        if (this.isEmpty()) {
            throw new RuntimeException("Ring buffer underflow");
        }

        T res = buffer[readIndex];
        buffer[readIndex] = null;

        this.count--;
        this.readIndex = (this.readIndex + 1) % buffer.length;

        return res;
    }

    // Copies the queued items into a new array
    T[] toArray() {
        @SuppressWarnings("unchecked") T[] res = (T[]) new Object[this.count];
        int i = 0;
        for (T elem : this) {
            res[i] = elem;
            i++;
        }
        return res;
    }

    @Override
    public Iterator<T> iterator() {
        return new BoundedQueueIterator<>(this);
    }
}

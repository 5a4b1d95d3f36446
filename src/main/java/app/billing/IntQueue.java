/*
 * Holds one script buffer of AnimatedWidget.MAX_QUEUE ints; size counts the stored values and
 * readPos marks the next one. readPos wraps to 0 after the last stored value, so reading cycles.
 */
package app.billing;

final class IntQueue {
    int[] items;
    int size;
    int readPos;
    final AnimatedWidget owner;

    public IntQueue(AnimatedWidget owner) {
        this.owner = owner;
        items = new int[AnimatedWidget.MAX_QUEUE];
        size = 0;
        readPos = 0;
    }

    public final int next() {
        int opcode = peek();
        readPos++;
        if (readPos >= size)
            readPos = 0;
        return opcode;
    }

    public final int peek() {
        return items[readPos];
    }

    public final boolean isEmpty() {
        return size <= 0;
    }
}

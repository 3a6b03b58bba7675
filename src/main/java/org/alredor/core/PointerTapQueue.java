/*
 * Keeps a first-in, first-out queue of tap coordinates. offer appends a Tap, poll removes the
 * oldest or returns null when the queue is empty, and clear drops every pending tap, all
 * synchronized on the queue.
 */
package org.alredor.core;

import java.util.ArrayDeque;

public final class PointerTapQueue {

    public static final class Tap {

        public final int x;

        public final int y;

        private Tap(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    private final ArrayDeque<Tap> pending = new ArrayDeque<Tap>();

    public synchronized void offer(int x, int y) {
        pending.addLast(new Tap(x, y));
    }

    public synchronized Tap poll() {
        return pending.pollFirst();
    }

    public synchronized void clear() {
        pending.clear();
    }
}

package org.alredor.core.util;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Serializes editor side effects and discards stale work. Beginning a new
 * session invalidates queued work; each action also runs only while its
 * context still matches the live one.
 */
public final class AndroidEditorQueue {
    public interface Context {
        int get();
    }

    private final Queue<Runnable> pending = new ArrayDeque<Runnable>();
    private long session;

    /**
     * Incrementing invalidates every action queued under an earlier session.
     */
    public synchronized long begin() { return ++session; }

    public synchronized boolean isCurrent(long current) { return current == session; }

    public void enqueue(long session, int context, Context live, Runnable action) {
        synchronized (pending) {
            // The session and context are checked when the action runs, not when it is queued.
            pending.add(() -> {
                if (isCurrent(session) && context == live.get()) action.run();
            });
        }
    }

    public void drain() {
        for (;;) {
            final Runnable next;
            // Polls under the lock but runs outside it, so actions may enqueue more work without
            // deadlock.
            synchronized (pending) { next = pending.poll(); }
            if (next == null) return;
            next.run();
        }
    }
}

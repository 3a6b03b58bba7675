/*
 * Bounded undo and redo log of editor edits, in which each entry pairs the commands that apply an
 * edit with the commands that revert it. Undo and redo only move entries between two stacks and
 * return them; the caller runs reverseCommands or forwardCommands. Recording a new edit clears the
 * redo stack.
 */
package org.alredor.core.editor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

public final class EditorHistory {
    public static final int MAX_ENTRIES = 50;

    /**
     * Copies both lists into unmodifiable lists, so later changes to the caller's lists do not
     * reach the entry; null lists become empty and a null label becomes "edit".
     */
    public static final class Entry {
        public final String label;
        public final List<String> forwardCommands;
        public final List<String> reverseCommands;

        public Entry(String label, List<String> forwardCommands, List<String> reverseCommands) {
            this.label = label == null ? "edit" : label;
            this.forwardCommands = forwardCommands == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<String>(forwardCommands));
            this.reverseCommands = reverseCommands == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<String>(reverseCommands));
        }
    }

    private final Deque<Entry> undoStack = new ArrayDeque<Entry>();
    private final Deque<Entry> redoStack = new ArrayDeque<Entry>();

    /**
     * Entries with no reverse commands cannot be undone, so they are dropped and the redo stack
     * stays intact. New entries go on top, and past 50 entries the oldest are removed from the
     * bottom.
     */
    public void push(Entry entry) {
        if (entry == null || entry.reverseCommands.isEmpty()) {
            return;
        }
        undoStack.push(entry);
        while (undoStack.size() > MAX_ENTRIES) {
            undoStack.removeLast();
        }
        redoStack.clear();
    }

    /**
     * Null or empty strings are left out, so an empty reverse command means nothing is recorded.
     */
    public void pushSimple(String label, String forwardCommand, String reverseCommand) {
        List<String> fwd = new ArrayList<String>();
        List<String> rev = new ArrayList<String>();
        if (forwardCommand != null && forwardCommand.length() > 0) {
            fwd.add(forwardCommand);
        }
        if (reverseCommand != null && reverseCommand.length() > 0) {
            rev.add(reverseCommand);
        }
        push(new Entry(label, fwd, rev));
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public String peekUndoLabel() {
        if (undoStack.isEmpty()) {
            return null;
        }
        Entry e = undoStack.peek();
        return e == null ? null : e.label;
    }

    public String peekRedoLabel() {
        if (redoStack.isEmpty()) {
            return null;
        }
        Entry e = redoStack.peek();
        return e == null ? null : e.label;
    }

    /**
     * The entry moves to the redo stack, so an immediate redo returns the same entry.
     */
    public Entry undo() {
        if (undoStack.isEmpty()) {
            return null;
        }
        Entry e = undoStack.pop();
        redoStack.push(e);
        return e;
    }

    public Entry redo() {
        if (redoStack.isEmpty()) {
            return null;
        }
        Entry e = redoStack.pop();
        undoStack.push(e);
        return e;
    }

    public int undoSize() {
        return undoStack.size();
    }

    public int redoSize() {
        return redoStack.size();
    }

    public void clear() {
        undoStack.clear();
        redoStack.clear();
    }
}

package org.alredor.core.util;

/** Remembers whether the current touch sequence has been claimed by multitouch. */
public final class AndroidTouchSequence {
    private boolean multiTouch;

    public void down() { multiTouch = false; }
    public void multiplePointers() { multiTouch = true; }
    /**
     * True from a second pointer until the next down or end.
     */
    public boolean ownsRemainder() { return multiTouch; }
    public void end() { multiTouch = false; }
}

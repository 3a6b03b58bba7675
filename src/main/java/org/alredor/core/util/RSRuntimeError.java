package org.alredor.core.util;

/**
 * Wraps a failure raised on the game thread; the original throwable is kept in error.
 */
public class RSRuntimeError extends RuntimeException {
    public Throwable error;

    public RSRuntimeError(Throwable error, String message) {
        super(message, error);
        this.error = error;
    }
}

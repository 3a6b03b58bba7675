/*
 * Tracks one Android hub login attempt: its id, the generation and credentials it was started for,
 * an optional deadline, a cancel flag and the network stream it owns. A worker thread runs the
 * attempt, registers its stream, and wraps its outcome in a Result that snapshots the attempt's
 * fields. PublishSlot holds at most one active attempt and one pending Result, which the game
 * thread takes. Beginning or cancelling through the slot cancels the previous attempt and closes
 * streams left behind. publish refuses results from any attempt that is no longer active. All
 * closing goes through a caller-supplied StreamCloser whose errors are swallowed.
 */
package org.alredor.core.util;

import java.math.BigInteger;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Android hub-login operation/generation ownership. {@link Result} is handed to the game thread
 * through {@link PublishSlot}.
 */
public final class AndroidHubLoginAttempt {

	public interface StreamCloser {
		void close(Object stream) throws Exception;
	}

	public static final class Result {
		public static final int KIND_RESPONSE = 1;
		public static final int KIND_RSA_REFRESH_FAILED = 2;
		public static final int KIND_EXCEPTION = 3;
		public static final int KIND_CANCELLED = 4;
		public static final int KIND_TIMEOUT = 5;

		public final long operationId;
		public final long generation;
		public final String lockedUser;
		public final String lockedPass;
		public final boolean reconnecting;
		public final boolean forceSessionTakeover;
		public final long deadlineMs;
		public final int kind;
		public final int loginResponse;
		public final String detail;
		public final Object loginStream;
		public final java.math.BigInteger loginKeyExponent;
		public final java.math.BigInteger loginKeyModulus;

		public Result(AndroidHubLoginAttempt attempt, int kind, int loginResponse, String detail, Object loginStream) {
			this(attempt, kind, loginResponse, detail, loginStream, null, null);
		}

		public Result(AndroidHubLoginAttempt attempt, int kind, int loginResponse, String detail, Object loginStream,
				java.math.BigInteger loginKeyExponent, java.math.BigInteger loginKeyModulus) {
			// Fields are copied from the attempt when the Result is built, so a later cancel of
			// the attempt does not change them.
			this.operationId = attempt.operationId();
			this.generation = attempt.generation();
			this.lockedUser = attempt.lockedUser();
			this.lockedPass = attempt.lockedPass();
			this.reconnecting = attempt.reconnecting();
			this.forceSessionTakeover = attempt.forceSessionTakeover();
			this.deadlineMs = attempt.deadlineMs();
			this.kind = kind;
			this.loginResponse = loginResponse;
			// A null detail is stored as empty text.
			this.detail = detail != null ? detail : "";
			this.loginStream = loginStream;
			this.loginKeyExponent = loginKeyExponent;
			this.loginKeyModulus = loginKeyModulus;
		}

		public boolean hasLoginKey() {
			return LoginSecurityRefreshState.hasUsableKey(loginKeyExponent, loginKeyModulus);
		}

		public boolean matchesActive(long expectedGeneration, String expectedUser) {
			return canDeliverToGameThread(expectedGeneration, expectedUser, Long.MIN_VALUE);
		}

		public boolean matchesActive(long expectedGeneration, String expectedUser, long nowMs) {
			return canDeliverToGameThread(expectedGeneration, expectedUser, nowMs);
		}

		/** True only when this operation may deliver success/transport side effects on the game thread. */
		public boolean canDeliverToGameThread(long expectedGeneration, String expectedUser, long nowMs) {
			// Generation must match exactly. An empty expected user skips the user check, and
			// users are compared after normalizing, so " Alice " matches a locked "alice". Only
			// KIND_RESPONSE results are held to the deadline; failure kinds are still delivered
			// after it passes.
			if (generation != expectedGeneration) {
				return false;
			}
			String user = normalizeUser(expectedUser);
			if (!user.isEmpty() && !lockedUser.equals(user)) {
				return false;
			}
			if (kind == KIND_RESPONSE && deadlineMs > 0L && nowMs >= deadlineMs) {
				return false;
			}
			return true;
		}

		public boolean isTerminalFailure() {
			// Every kind except KIND_RESPONSE counts as terminal.
			return kind == KIND_RSA_REFRESH_FAILED || kind == KIND_EXCEPTION
				|| kind == KIND_TIMEOUT || kind == KIND_CANCELLED;
		}
	}

	/**
	 * Shared by all attempts in the process and starting at 1, so each attempt gets a distinct,
	 * increasing id that PublishSlot compares.
	 */
	private static final AtomicLong NEXT_OPERATION_ID = new AtomicLong(1L);

	private final long operationId;
	private final long generation;
	private final String lockedUser;
	private final String lockedPass;
	private final boolean reconnecting;
	private final boolean forceSessionTakeover;
	private final long deadlineMs;
	/**
	 * Atomic, so cancel and stream registration can run on different threads without a lock.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean(false);
	private final AtomicReference<Object> ownedStream = new AtomicReference<Object>();

	public AndroidHubLoginAttempt(long generation, String lockedUser, String lockedPass, boolean reconnecting,
			boolean forceSessionTakeover, long deadlineMs) {
		this.operationId = NEXT_OPERATION_ID.getAndIncrement();
		this.generation = generation;
		this.lockedUser = normalizeUser(lockedUser);
		// A null password is stored as empty, which isStale then treats as stale.
		this.lockedPass = lockedPass != null ? lockedPass : "";
		this.reconnecting = reconnecting;
		this.forceSessionTakeover = forceSessionTakeover;
		this.deadlineMs = deadlineMs;
	}

	public long operationId() { return operationId; }
	public long generation() { return generation; }
	public String lockedUser() { return lockedUser; }
	public String lockedPass() { return lockedPass; }
	public boolean reconnecting() { return reconnecting; }
	public boolean forceSessionTakeover() { return forceSessionTakeover; }
	public long deadlineMs() { return deadlineMs; }
	public boolean isCancelled() { return cancelled.get(); }

	public boolean isExpired(long nowMs) {
		// A deadline of zero or less means the attempt never expires.
		return deadlineMs > 0L && nowMs >= deadlineMs;
	}

	public boolean isCancelledOrExpired(long nowMs) {
		return isCancelled() || isExpired(nowMs);
	}

	public boolean isStale(long liveGeneration, String activeLockedUser, long nowMs) {
		if (isCancelledOrExpired(nowMs)) {
			return true;
		}
		if (generation != liveGeneration) {
			return true;
		}
		// Missing credentials always make the attempt stale; an empty active user, by contrast,
		// matches any locked user.
		if (lockedUser.isEmpty() || lockedPass.isEmpty()) {
			return true;
		}
		String user = normalizeUser(activeLockedUser);
		return !user.isEmpty() && !lockedUser.equals(user);
	}

	/**
	 * Register the stream opened for this operation. If already cancelled, closes it immediately
	 * and returns false.
	 */
	public boolean registerOwnedStream(Object stream, StreamCloser closer) {
		if (stream == null) {
			return false;
		}
		// A stream opened after cancel is closed at once rather than stored.
		if (cancelled.get()) {
			closeQuietly(stream, closer);
			return false;
		}
		Object previous = ownedStream.getAndSet(stream);
		// Registering the same stream again keeps it open; a different earlier stream is closed,
		// since only one stream is owned at a time.
		if (previous != null && previous != stream) {
			closeQuietly(previous, closer);
		}
		// Covers a cancel that ran between the first check and the swap. If that cancel took the
		// slot before the swap, the stream just stored is taken back and closed here. If it ran
		// after, cancel already closed it and this getAndSet returns null, which closeQuietly
		// ignores.
		if (cancelled.get()) {
			closeQuietly(ownedStream.getAndSet(null), closer);
			return false;
		}
		return true;
	}

	public Object detachOwnedStream() {
		// Hands ownership to the caller, so a later cancel will no longer close this stream.
		return ownedStream.getAndSet(null);
	}

	public Object currentOwnedStream() {
		return ownedStream.get();
	}

	public void disposeOwnedStream(StreamCloser closer) {
		closeQuietly(ownedStream.getAndSet(null), closer);
	}

	/** Mark cancelled and close the registered stream. */
	public void cancel(StreamCloser closer) {
		// The flag is set before the stream is taken, so a concurrent registerOwnedStream sees it
		// at its second check.
		cancelled.set(true);
		closeQuietly(ownedStream.getAndSet(null), closer);
	}

	public static String normalizeUser(String previousLocalUser) {
		if (previousLocalUser == null) {
			return "";
		}
		// Locale.ENGLISH keeps lowercasing the same on every device locale.
		return previousLocalUser.trim().toLowerCase(Locale.ENGLISH);
	}

	private static void closeQuietly(Object stream, StreamCloser closer) {
		if (stream == null || closer == null) {
			return;
		}
		// Any Throwable from the closer is swallowed, so a failing close never interrupts
		// cancellation or slot updates.
		try {
			closer.close(stream);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * One attempt may be active at a time. Beginning a new attempt cancels the previous one and
	 * closes the stream of any undelivered result.
	 */
	public static final class PublishSlot {
		/**
		 * All three fields are read and written only inside the slot's synchronized methods.
		 * ioPending stays true from begin until a result is published or the slot is cleared.
		 */
		private AndroidHubLoginAttempt active;
		private Result pendingResult;
		private boolean ioPending;

		public synchronized boolean begin(AndroidHubLoginAttempt operation, StreamCloser closer) {
			if (operation == null) {
				return false;
			}
			AndroidHubLoginAttempt previous = active;
			Result stale = pendingResult;
			active = operation;
			pendingResult = null;
			ioPending = true;
			// Beginning again with the same operation id does not cancel that operation.
			if (previous != null && previous.operationId() != operation.operationId()) {
				previous.cancel(closer);
			}
			// A result published but never taken still holds its stream, so that stream is closed
			// here.
			if (stale != null && stale.loginStream != null) {
				closeQuietly(stale.loginStream, closer);
			}
			return true;
		}

		/** Begins with a closer that does nothing. */
		public synchronized boolean begin(AndroidHubLoginAttempt operation) {
			// The closer ignores every stream, so with this overload displaced streams are dropped
			// without being closed.
			return begin(operation, new StreamCloser() {
				@Override
				public void close(Object stream) {
				}
			});
		}

		public synchronized AndroidHubLoginAttempt active() {
			return active;
		}

		public synchronized boolean isIoPending() {
			// Also counts a published result that is still waiting for takePublished.
			return ioPending || pendingResult != null;
		}

		/** Cancel and detach any active/pending operation. */
		public synchronized AndroidHubLoginAttempt cancelActive(StreamCloser closer) {
			AndroidHubLoginAttempt operation = active;
			Result stale = pendingResult;
			active = null;
			pendingResult = null;
			ioPending = false;
			if (operation != null) {
				operation.cancel(closer);
			}
			if (stale != null && stale.loginStream != null) {
				closeQuietly(stale.loginStream, closer);
			}
			return operation;
		}

		/**
		 * Store the latest matching result for game-thread delivery. Stale or missing operations hand
		 * the result back to the caller without storing it.
		 */
		public synchronized Result publish(Result result) {
			if (result == null) {
				return null;
			}
			AndroidHubLoginAttempt operation = active;
			// The result must come from the current active attempt, matching both id and
			// generation, and that attempt must not be cancelled. Otherwise the result is
			// returned, and the caller keeps responsibility for its stream.
			if (operation == null || operation.operationId() != result.operationId
				|| operation.generation() != result.generation || operation.isCancelled()) {
				return result;
			}
			pendingResult = result;
			ioPending = false;
			return null;
		}

		/** Take the stored result and clear the slot. */
		public synchronized Result takePublished(long liveGeneration, String activeLockedUser, long nowMs) {
			Result result = pendingResult;
			if (result == null) {
				return null;
			}
			// Clears both the result and the active attempt, so afterwards the slot is empty and a
			// later publish from the same attempt is handed back to its caller.
			pendingResult = null;
			AndroidHubLoginAttempt operation = active;
			active = null;
			ioPending = false;
			if (operation != null && operation.isCancelled()) {
				return result;
			}
			return result;
		}

		/** Test-only seam to set the active operation directly. */
		public synchronized void forceActiveForTest(AndroidHubLoginAttempt operation, boolean ioPending) {
			// Replaces the slot state directly, without cancelling the old attempt or closing any
			// stream.
			active = operation;
			this.ioPending = ioPending;
			pendingResult = null;
		}
	}
}

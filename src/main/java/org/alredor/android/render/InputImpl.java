/*
 * Turns Android touch, key and IME events into the mouse, key and text fields that the game client
 * reads. onTouch is the hub: it maps view pixels to logical game coordinates, records where the
 * finger went down, then runs the event through a fixed chain of owners. These are the lifecycle
 * guard, multi-finger handling, NPC dialogue, saved-login hub, inventory, fight arena, settings,
 * lists and world map. The first owner that matches sets currentMouseButtonDown,
 * lastMouseButtonDown and mouseButtonClick and returns. Only events no owner claims reach the
 * GestureDetector, whose onScroll rotates the camera or scrolls lists and whose onSingleTapUp
 * sends taps. Long presses, menu-release retries and key pulses run on a main-looper Handler and
 * are stamped with generation counters so stale callbacks do nothing.
 */
package org.alredor.android.render;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import org.alredor.core.Config;
import org.alredor.core.graphics.two.Fonts;
import org.alredor.core.mudclient;
import org.alredor.core.osConfig;
import org.alredor.core.util.AndroidModalInputPolicy;
import org.alredor.core.util.AndroidPinchZoomTracker;
import org.alredor.core.util.AndroidReferencePinchZoomTracker;
import org.alredor.core.util.AndroidTouchSequence;
import org.alredor.core.util.AndroidViewportMapping;
import org.alredor.core.util.ChatTextUnicode;
import org.alredor.core.util.InventoryTapOwnership;
import org.alredor.core.util.AlreDorClientLogger;

/**
 * Registers itself as the view's touch and key listener in the constructor and feeds its own
 * GestureDetector from onTouch. One instance holds all gesture state for the view, and every
 * callback reads and writes the shared mudclient fields directly.
 */
public class InputImpl implements GestureDetector.OnGestureListener, View.OnKeyListener, View.OnTouchListener {

	/**
	 * A coarse label for the current gesture, logged on every change. Routing here mostly uses the
	 * boolean ownership flags. gestureState itself is read only in the move slop check, where
	 * leaving PENDING_TAP picks UI_SCROLL or CAMERA_ROTATE, and through getGestureState.
	 */
	public enum GestureState {
		IDLE,
		PENDING_TAP,
		LONG_PRESS,
		CAMERA_ZOOM_DRAG,
		CAMERA_ROTATE,
		UI_SCROLL
	}

	private final mudclient mudclient;
	private final View view;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleGestureDetector;
	private final AudioManager audioManager;

	private GestureState gestureState = GestureState.IDLE;
	/**
	 * Pointer id captured on ACTION_DOWN and used to find that finger's index in later move
	 * events. A value of -1 means no pointer is tracked, and the up, cancel and reset paths set it
	 * back to -1.
	 */
	private int activePointerId = -1;
	private float lastTouchX = 0f;
	private float lastTouchY = 0f;
	/**
	 * Total path length in view pixels since the last down, summed segment by segment with hypot.
	 * A zig-zag can therefore exceed the straight-line displacement that the slop check uses.
	 */
	private float accumulatedMovement = 0f;
	private boolean isLongPress = false;

	/**
	 * Tap slop in view pixels: the larger of 8dp and 1.25 times the platform touch slop. The
	 * per-context slops below are derived from it and are picked in the ACTION_MOVE slop chain.
	 */
	private final float tapSlop;
	private final float tapSlopSquared;
	private final float inventoryItemTapSlop;
	private final float clanMenuTapSlop;
	private final float settingsMenuTapSlop;
	private final float duelMenuTapSlop;
	private final float tradeItemTapSlop;
	private final float messageTabTapSlop;
	private final float npcDialogueTapSlop;
	private final float directUiTapSlop;
	/**
	 * Camera rotation units per view pixel of horizontal swipe, scaled down on denser screens so a
	 * swipe of the same physical length turns the camera by about the same amount.
	 */
	private final float cameraRotateUnitsPerPixel;
	/**
	 * Per-gesture ownership flags set from hit tests on ACTION_DOWN. Once set, the matching
	 * onTouch branch claims every later event of that sequence until up or cancel clears the flag.
	 */
	private boolean bankOrganizeDragGesture = false;
	private boolean fightArenaSetupPointerGesture = false;
	private boolean fightArenaTimerPointerGesture = false;
	private boolean doubleExpHudPointerGesture = false;
	private boolean questResizeGesture = false;
	private boolean editorPanelDragGesture = false;
	/**
	 * The single long-press Runnable posted on longPressHandler. It is non-null only while a long
	 * press is pending, and it is cleared either by cancelScheduledLongPress or by the Runnable
	 * itself when it runs.
	 */
	private Runnable pendingLongPress;
	/**
	 * Handler on the main looper. Long-press timers, top-menu release retries and transient key
	 * releases all run on it, so they never run in parallel with the touch and key callbacks.
	 */
	private final Handler longPressHandler;

	/**
	 * Set once a drag has actually scrolled a list or rotated the camera.
	 * dispatchPrimaryTapOnRelease and the various up branches then treat the release as the end of
	 * a drag, not as a tap.
	 */
	private boolean scrolledOrRotatedSinceDown = false;
	/**
	 * True while a reference pinch is active. It is cleared together with both trackers in
	 * finishPinchZoomGesture.
	 */
	private boolean pinchZooming = false;
	/**
	 * Tracks the down, multiple-pointer and end phases of a touch sequence. When ownsRemainder()
	 * is true, long presses are blocked and the synthetic cancel is not sent to the
	 * GestureDetector again.
	 */
	private final AndroidTouchSequence touchSequence = new AndroidTouchSequence();
	private final AndroidPinchZoomTracker pinchZoomTracker = new AndroidPinchZoomTracker();
	private final AndroidReferencePinchZoomTracker referencePinchZoomTracker =
		new AndroidReferencePinchZoomTracker();
	/**
	 * Uptime in milliseconds of the last pinch activity or multi-finger event. The reset methods
	 * set it to 0.
	 */
	private long lastPinchZoomMs = 0L;
	/**
	 * Fractional camera rotation units carried between onScroll calls, so slow swipes add up until
	 * they make a whole unit.
	 */
	private float cameraSwipeAccum = 0f;
	/**
	 * Finger-down point in view pixels. The ACTION_MOVE slop test measures displacement from this
	 * point.
	 */
	private float downX = 0f;
	private float downY = 0f;
	/**
	 * Finger-down point in logical game coordinates. Most taps are sent here, not at the release
	 * point, so a small drift inside the slop does not move the click.
	 */
	private int downGameX = 0;
	private int downGameY = 0;
	/**
	 * True once the finger has moved past the slop. The pointer-up, cancel, multi-finger and reset
	 * paths also force it true, so the next release is never read as a tap.
	 */
	private boolean movedSinceDown = false;
	/**
	 * Time and text of the last IME commit. shouldSuppressDuplicateImeKey uses them to drop a
	 * hardware-style key event that repeats a one-character commit.
	 */
	private long lastImeCommitMs = 0L;
	private String lastImeCommitText = "";
	/**
	 * Source, keyboard owner context and time of the last accepted backspace.
	 * shouldSuppressDuplicateBackspace uses them to drop a second backspace that arrives by the
	 * other path.
	 */
	private int lastBackspaceSource = BACKSPACE_SOURCE_NONE;
	private int lastBackspaceContext = 0;
	private long lastBackspaceAtMs = 0L;
	private long lastDeleteTraceCallbackAtMs = 0L;
	private long lastDeleteTraceAcceptedAtMs = 0L;
	/**
	 * Set when a long press or secondary button has already sent the right-button press for this
	 * touch. It blocks slop movement, scrolling and primary taps until cleared.
	 */
	private boolean longPressRightClickSent = false;
	/**
	 * Direction of the first step in a paged or list scroll: 1, -1 or 0 for none yet. onScroll
	 * locks the paged overlay to this direction, while the community chest and rift anchor
	 * branches reset the accumulator when it flips.
	 */
	private int pagedOverlayScrollDirection = 0;
	private float pagedScrollAccumulator = 0f;
	/**
	 * Fractional scroll amounts, each carried across move events for one kind of list. Every
	 * branch subtracts only the whole lines or rows it has already applied.
	 */
	private float panelScrollAccumulator = 0f;
	private float auctionScrollAccumulator = 0f;
	private int auctionScrollDirection = 0;
	private float worldMapResultsScrollAccumulator = 0f;
	private float worldMapLegendScrollAccumulator = 0f;
	private float serverMessageScrollAccumulator = 0f;
	private float savedLoginScrollAccumulator = 0f;
	private float lastWorldMapTouchY = 0f;
	private float lastServerMessageTouchY = 0f;
	private float lastSavedLoginTouchY = 0f;
	private float lastAuctionTouchY = 0f;
	private boolean worldMapResultsGesture = false;
	private boolean worldMapLegendGesture = false;
	private boolean serverMessageScrollGesture = false;
	private boolean savedLoginScrollGesture = false;
	private boolean savedLoginScrollbarGesture = false;
	/**
	 * Uptime of the last paged overlay step. onScroll allows at most one step per
	 * PAGED_SCROLL_STEP_INTERVAL_MS.
	 */
	private long lastPagedScrollStepAt = 0L;
	private boolean inventoryTabHoldGesture = false;
	/**
	 * Tracks a tap that started on an inventory slot: begin on down, update against
	 * inventoryItemTapSlop on move, release on up. owns(pointerId) decides whether the inventory
	 * branch claims the event.
	 */
	private final InventoryTapOwnership inventoryItemTap = new InventoryTapOwnership();
	private boolean npcDialogueGesture = false;
	private boolean directTapUiGesture = false;
	private boolean tradeItemGesture = false;
	private boolean auctionListGesture = false;
	private boolean groundFilterListGesture = false;
	private boolean communityChestListGesture = false;
	private boolean riftAnchorListGesture = false;
	private boolean riftAnchorScrollbarGesture = false;
	/**
	 * Counters, one per transient key. Each pulse takes a new number, and its delayed release
	 * clears the key only if no newer pulse or clearSpecialKeyState has changed the counter since.
	 */
	private int leftKeyGeneration = 0;
	private int rightKeyGeneration = 0;
	private int upKeyGeneration = 0;
	private int downKeyGeneration = 0;
	private int pageUpGeneration = 0;
	private int pageDownGeneration = 0;
	/**
	 * Set by a secondary-pointer up. Every later event is then swallowed until the final up or
	 * cancel, so the finger left on screen cannot start a tap or a drag.
	 */
	private boolean suppressTouchSequenceUntilUp = false;
	/**
	 * Uptime of the last ACTION_DOWN. triggerLongPressIfEligible compares it with the long-press
	 * delay.
	 */
	private long touchDownAtMs = 0L;
	/**
	 * Bumped on every down, multi-finger event, pointer-up, cancel and reset. Posted long-press
	 * and menu-release callbacks capture it and do nothing if it has changed.
	 */
	private int touchGeneration = 0;
	/**
	 * After a lifecycle or modal reset, onTouch drops all events until an ACTION_DOWN arrives at
	 * or after lifecycleInputGuardUntilMs.
	 */
	private boolean lifecycleRequiresFreshDown = false;
	private long lifecycleInputGuardUntilMs = 0L;
	private float messageScrollAccumulator = 0f;

	/**
	 * Logical game pixels of drag per chat message line. For example, 12 game pixels scroll 2
	 * lines and leave 0.4 of a line in messageScrollAccumulator.
	 */
	private static final float MESSAGE_SCROLL_GAME_PIXELS_PER_LINE = 5f;
	private static final float SERVER_MESSAGE_SCROLL_GAME_PIXELS_PER_LINE = 8f;
	private static final float SAVED_LOGIN_SCROLL_GAME_PIXELS_PER_ROW = 16f;
	/**
	 * Logical game pixels per auction row. The ground filter, community chest and rift anchor
	 * lists divide by PAGED_SCROLL_GAME_PIXELS_PER_STEP instead.
	 */
	private static final float AUCTION_SCROLL_GAME_PIXELS_PER_ROW = 9f;
	private static final float WORLD_MAP_RESULTS_SCROLL_GAME_PIXELS_PER_LINE = 5f;
	private static final float PANEL_SCROLL_GAME_PIXELS_PER_LINE = 3.5f;
	/**
	 * The paged overlay steps once per 10 game pixels of drag, and only if 35 ms have passed since
	 * the previous step. A fast fling therefore cannot skip through many pages in one frame.
	 */
	private static final float PAGED_SCROLL_GAME_PIXELS_PER_STEP = 10f;
	private static final long PAGED_SCROLL_STEP_INTERVAL_MS = 35L;
	/**
	 * A one-character IME commit, followed within 140 ms by a key event for the same character,
	 * counts as one keystroke.
	 */
	private static final long IME_DUPLICATE_GUARD_MS = 140L;
	private static final boolean DEBUG_ANDROID_DELETE = false;
	private static final String DELETE_TRACE_TAG = "RSC_DELETE";
	/**
	 * Delay before a key pulse from checkSpecialKeys sets its key flag back to false.
	 */
	private static final long TRANSIENT_SPECIAL_KEY_RELEASE_MS = 100L;
	/**
	 * Window within which a backspace from the other source, in the same keyboard owner context,
	 * is dropped as a duplicate.
	 */
	private static final long IME_DUPLICATE_BACKSPACE_GUARD_MS = 140L;
	/**
	 * Backspace source tags compared by shouldSuppressDuplicateBackspace. NONE means no backspace
	 * is remembered.
	 */
	private static final int BACKSPACE_SOURCE_NONE = 0;
	private static final int BACKSPACE_SOURCE_IME = 1;
	private static final int BACKSPACE_SOURCE_KEY_EVENT = 2;

	public GestureState getGestureState() {
		return gestureState;
	}

	/**
	 * Logs and records the new state and ignores a transition to the current state. Leaving
	 * PENDING_TAP for a drag state also cancels the pending long press, while moves to LONG_PRESS
	 * or IDLE leave it alone.
	 */
	private void transitionToState(GestureState newState) {
		if (gestureState != newState) {
			AlreDorClientLogger.info("[AndroidGesture] State transition: " + gestureState + " -> " + newState);
			if (gestureState == GestureState.PENDING_TAP && newState != GestureState.LONG_PRESS && newState != GestureState.IDLE) {
				cancelScheduledLongPress();
			}
			gestureState = newState;
		}
	}

	/**
	 * Ends any pinch. It resets both trackers and always calls androidEndPinchZoom, even when
	 * nothing was active. lastPinchZoomMs moves only when a pinch was actually running, and it is
	 * clamped to at least 0.
	 */
	private void finishPinchZoomGesture(long time) {
		boolean wasActive = pinchZooming
			|| pinchZoomTracker.isActive()
			|| referencePinchZoomTracker.isActive();
		pinchZooming = false;
		pinchZoomTracker.reset();
		referencePinchZoomTracker.reset();
		mudclient.androidEndPinchZoom();
		if (wasActive) {
			lastPinchZoomMs = Math.max(0L, time);
		}
	}

	/**
	 * Drives the reference pinch from raw two-finger spans. A second finger going down ends any
	 * earlier pinch and starts a new one only if the tracker accepts the span and the client
	 * agrees. Moves feed spans only while exactly two fingers are down, and any other count, or a
	 * lift or cancel, ends the pinch.
	 */
	private void handleDevReferencePinch(MotionEvent event, int action, long time) {
		if (action == MotionEvent.ACTION_POINTER_DOWN) {
			finishPinchZoomGesture(time);
			if (event.getPointerCount() == 2) {
				float rawSpan = rawTwoPointerSpan(event);
				if (referencePinchZoomTracker.begin(rawSpan)) {
					// If the client refuses to begin a pinch, the tracker is reset so later moves
					// do not apply zoom factors to a pinch the client never started.
					if (!mudclient.androidBeginPinchZoom(true)) {
						referencePinchZoomTracker.reset();
						return;
					}
					pinchZooming = true;
					lastPinchZoomMs = time;
				}
			}
			return;
		}

		if (action == MotionEvent.ACTION_MOVE) {
			if (event.getPointerCount() != 2) {
				finishPinchZoomGesture(time);
				return;
			}
			if (pinchZooming && referencePinchZoomTracker.isActive()) {
				// Batched historical samples are applied oldest first, then the current sample, so
				// a fast pinch that the system coalesced into one move event still zooms through
				// every span it reported.
				for (int i = 0; i < event.getHistorySize(); i++) {
					applyDevReferencePinchSample(rawTwoPointerSpan(event, i));
				}
				applyDevReferencePinchSample(rawTwoPointerSpan(event));
				lastPinchZoomMs = time;
			}
			return;
		}

		if (action == MotionEvent.ACTION_POINTER_UP
			|| action == MotionEvent.ACTION_UP
			|| action == MotionEvent.ACTION_CANCEL) {
			finishPinchZoomGesture(time);
		}
	}

	/**
	 * A factor of exactly 1.0 means no change in span, so the client call is skipped.
	 */
	private void applyDevReferencePinchSample(float rawSpan) {
		double factor = referencePinchZoomTracker.update(rawSpan);
		if (factor != 1.0) {
			mudclient.androidApplyReferencePinchZoomFactor(factor);
		}
	}

	/**
	 * Distance in view pixels between pointer indices 0 and 1, worked out in double before
	 * narrowing. For example, fingers at (100,100) and (400,500) give 500. Returns NaN unless
	 * exactly two pointers are down.
	 */
	private float rawTwoPointerSpan(MotionEvent event) {
		if (event == null || event.getPointerCount() != 2) {
			return Float.NaN;
		}
		return (float) Math.hypot(
			(double) event.getX(1) - event.getX(0),
			(double) event.getY(1) - event.getY(0)
		);
	}

	/**
	 * Same span taken from one historical sample. An index outside 0 to getHistorySize()-1 returns
	 * NaN.
	 */
	private float rawTwoPointerSpan(MotionEvent event, int historyIndex) {
		if (event == null
			|| event.getPointerCount() != 2
			|| historyIndex < 0
			|| historyIndex >= event.getHistorySize()) {
			return Float.NaN;
		}
		return (float) Math.hypot(
			(double) event.getHistoricalX(1, historyIndex) - event.getHistoricalX(0, historyIndex),
			(double) event.getHistoricalY(1, historyIndex) - event.getHistoricalY(0, historyIndex)
		);
	}

	/**
	 * Drops every gesture and button state when the activity changes lifecycle. Bumping
	 * touchGeneration voids posted long presses and menu retries. Input then stays blocked until a
	 * new down arrives at least 220 ms later for a foreground transition, or 80 ms otherwise.
	 * Unlike resetForModalTransition, it also clears the transient arrow and page keys.
	 */
	public void resetForLifecycle(boolean foregroundTransition) {
		cancelScheduledLongPress();
		touchGeneration++;
		lifecycleRequiresFreshDown = true;
		lifecycleInputGuardUntilMs = SystemClock.uptimeMillis()
			+ (foregroundTransition ? 220L : 80L);
		gestureState = GestureState.IDLE;
		activePointerId = -1;
		accumulatedMovement = 0f;
		pagedOverlayScrollDirection = 0;
		pagedScrollAccumulator = 0f;
		panelScrollAccumulator = 0f;
		messageScrollAccumulator = 0f;
		auctionScrollAccumulator = 0f;
		auctionScrollDirection = 0;
		worldMapResultsScrollAccumulator = 0f;
		worldMapResultsGesture = false;
		worldMapLegendGesture = false;
		serverMessageScrollAccumulator = 0f;
		serverMessageScrollGesture = false;
		savedLoginScrollAccumulator = 0f;
		savedLoginScrollGesture = false;
		savedLoginScrollbarGesture = false;
		auctionListGesture = false;
		groundFilterListGesture = false;
		communityChestListGesture = false;
		clearRiftAnchorGestureOwnership();
		inventoryTabHoldGesture = false;
		inventoryItemTap.cancel();
		npcDialogueGesture = false;
		directTapUiGesture = false;
		tradeItemGesture = false;
		bankOrganizeDragGesture = false;
		fightArenaSetupPointerGesture = false;
		fightArenaTimerPointerGesture = false;
		doubleExpHudPointerGesture = false;
		questResizeGesture = false;
		// Marked as moved so that any release still on its way from before the reset cannot become
		// a tap.
		movedSinceDown = true;
		scrolledOrRotatedSinceDown = false;
		isLongPress = false;
		longPressRightClickSent = false;
		// finishPinchZoomGesture may set lastPinchZoomMs to the current time, so the zero
		// assignment must come after it.
		finishPinchZoomGesture(SystemClock.uptimeMillis());
		lastPinchZoomMs = 0L;
		suppressTouchSequenceUntilUp = false;
		cameraSwipeAccum = 0f;
		clearSpecialKeyState();
		mudclient.finishSavedLoginHubScrollbarDrag();
		mudclient.cancelAndroidInventoryLockHold();
		// Clears the client's button state so no press or click seen before the transition is
		// acted on afterwards.
		mudclient.currentMouseButtonDown = 0;
		mudclient.lastMouseButtonDown = 0;
		mudclient.mouseButtonClick = 0;
	}

	/**
	 * Same teardown as resetForLifecycle, except the guard time is now, so the very next fresh
	 * down is accepted. The transient arrow and page key flags are left alone.
	 */
	public void resetForModalTransition() {
		cancelScheduledLongPress();
		touchGeneration++;
		lifecycleRequiresFreshDown = true;
		lifecycleInputGuardUntilMs = SystemClock.uptimeMillis();
		gestureState = GestureState.IDLE;
		activePointerId = -1;
		accumulatedMovement = 0f;
		pagedOverlayScrollDirection = 0;
		pagedScrollAccumulator = 0f;
		panelScrollAccumulator = 0f;
		messageScrollAccumulator = 0f;
		auctionScrollAccumulator = 0f;
		auctionScrollDirection = 0;
		worldMapResultsScrollAccumulator = 0f;
		worldMapResultsGesture = false;
		worldMapLegendGesture = false;
		serverMessageScrollAccumulator = 0f;
		serverMessageScrollGesture = false;
		savedLoginScrollAccumulator = 0f;
		savedLoginScrollGesture = false;
		savedLoginScrollbarGesture = false;
		auctionListGesture = false;
		groundFilterListGesture = false;
		communityChestListGesture = false;
		clearRiftAnchorGestureOwnership();
		inventoryTabHoldGesture = false;
		inventoryItemTap.cancel();
		npcDialogueGesture = false;
		directTapUiGesture = false;
		tradeItemGesture = false;
		bankOrganizeDragGesture = false;
		fightArenaSetupPointerGesture = false;
		fightArenaTimerPointerGesture = false;
		doubleExpHudPointerGesture = false;
		questResizeGesture = false;
		movedSinceDown = true;
		scrolledOrRotatedSinceDown = false;
		isLongPress = false;
		longPressRightClickSent = false;
		finishPinchZoomGesture(SystemClock.uptimeMillis());
		lastPinchZoomMs = 0L;
		suppressTouchSequenceUntilUp = false;
		cameraSwipeAccum = 0f;
		mudclient.finishSavedLoginHubScrollbarDrag();
		mudclient.cancelAndroidInventoryLockHold();
		mudclient.currentMouseButtonDown = 0;
		mudclient.lastMouseButtonDown = 0;
		mudclient.mouseButtonClick = 0;
	}

	/**
	 * Ends rift anchor list and scrollbar ownership. It also clears the paged accumulator,
	 * direction and step time, which the community chest and paged overlay scrolling share, so
	 * calling it resets those scrolls too.
	 */
	private void clearRiftAnchorGestureOwnership() {
		riftAnchorListGesture = false;
		riftAnchorScrollbarGesture = false;
		pagedScrollAccumulator = 0f;
		pagedOverlayScrollDirection = 0;
		lastPagedScrollStepAt = 0L;
		if (mudclient != null) {
			mudclient.finishRiftAnchorScrollbarDrag();
		}
	}

	/**
	 * Derives every slop from screen density and the platform touch slop. For example, at density
	 * 2.75 with a scaled touch slop of 22, tapSlop is max(22, 27.5) = 27.5, inventory and menu
	 * slops are max(44, 41.25) = 44, and npcDialogueTapSlop is max(66, 55) = 66.
	 */
	public InputImpl(mudclient mudClient, View view) {
		this.mudclient = mudClient;
		this.view = view;
		float density = view.getContext().getResources().getDisplayMetrics().density;
		// A density at or below 0.1 is treated as 1, so the dp-based slops and the rotation scale
		// never collapse toward zero.
		if (density <= 0.1f) {
			density = 1f;
		}
		float systemTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop() * 1.25f;
		this.tapSlop = Math.max(8f * density, systemTouchSlop);
		this.tapSlopSquared = tapSlop * tapSlop;
		this.inventoryItemTapSlop = Math.max(16f * density, tapSlop * 1.5f);
		this.clanMenuTapSlop = Math.max(16f * density, tapSlop * 1.5f);
		this.settingsMenuTapSlop = Math.max(16f * density, tapSlop * 1.5f);
		this.duelMenuTapSlop = Math.max(16f * density, tapSlop * 1.5f);
		this.tradeItemTapSlop = Math.max(16f * density, tapSlop * 1.5f);
		this.messageTabTapSlop = Math.max(16f * density, tapSlop * 1.5f);
		this.npcDialogueTapSlop = Math.max(24f * density, tapSlop * 2f);
		this.directUiTapSlop = Math.max(16f * density, tapSlop * 1.5f);
		// Density 2 gives 0.17 rotation units per pixel, so a 10 px swipe adds 1.7 units.
		// Densities below 1 are treated as 1.
		this.cameraRotateUnitsPerPixel = 0.34f / Math.max(1f, density);
		this.gestureDetector = new GestureDetector(view.getContext(), this);
		// onScaleBegin returns false, which tells the detector not to track a scale gesture, so
		// onScale is never delivered. Pinch zoom comes from handleDevReferencePinch, and
		// onScaleEnd only closes any pinch.
		this.scaleGestureDetector = new ScaleGestureDetector(view.getContext(),
			new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScaleBegin(ScaleGestureDetector detector) {
					return false;
				}

				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					return true;
				}

				@Override
				public void onScaleEnd(ScaleGestureDetector detector) {
					finishPinchZoomGesture(SystemClock.uptimeMillis());
				}
			});
		this.audioManager = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);
		this.longPressHandler = new Handler(view.getContext().getMainLooper());
		// Both listeners are installed in the constructor, so creating an instance is enough to
		// start receiving touch and key events.
		view.setOnTouchListener(this);
		view.setOnKeyListener(this);
	}

	/**
	 * Maps a view X pixel to the active logical surface X. The view width is clamped to at least 1
	 * so a view that has not been laid out yet cannot make the mapping divide by zero.
	 */
	public int screenToGameX(float rawX) {
		return AndroidViewportMapping.screenToLogicalFullView(
			rawX,
			Math.max(1f, getWidth()),
			mudclient.getActiveLogicalSurfaceWidth()
		);
	}

	public int screenToGameY(float rawY) {
		return AndroidViewportMapping.screenToLogicalFullView(
			rawY,
			Math.max(1f, getHeight()),
			mudclient.getActiveLogicalSurfaceHeight()
		);
	}

	/**
	 * Outside hold-and-choose mode, moves the game mouse to the press point. Returning false
	 * leaves the event to onTouch.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		if (osConfig.C_HOLD_AND_CHOOSE) return false;
		mudclient.mouseX = screenToGameX(event.getX());
		mudclient.mouseY = screenToGameY(event.getY());
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		if (osConfig.C_HOLD_AND_CHOOSE) return false;
		if (!movedSinceDown && mudclient.androidOpenFriendMessageIfHit(downGameX, downGameY)) {
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			return true;
		}
		if (!movedSinceDown && mudclient.androidOpenFriendAddPromptIfHit(downGameX, downGameY)) {
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			return true;
		}
		if (!movedSinceDown && dispatchPrayerTapOnRelease()) {
			return true;
		}
		if (!movedSinceDown) {
			mudclient.mouseX = downGameX;
			mudclient.mouseY = downGameY;
			if (mudclient.tryConsumeFightArenaStartCountdownCloseClick()) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				return true;
			}
		}
		if (mudclient.androidIsDirectTapUi(downGameX, downGameY) && !movedSinceDown) {
			mudclient.mouseX = downGameX;
			mudclient.mouseY = downGameY;
		} else {
			mudclient.mouseX = screenToGameX(event.getX());
			mudclient.mouseY = screenToGameY(event.getY());
		}
		dispatchPrimaryTapOnRelease();
		return true;
	}

	/**
	 * Sends one primary click at the current mouse position unless the policy rejects it because
	 * the finger moved, scrolled or already sent a long-press right click. The login screen may
	 * take the tap first. A tap captured for rapid ground take keeps the press edge but sends no
	 * click.
	 */
	private void dispatchPrimaryTapOnRelease() {
		if (!AndroidModalInputPolicy.shouldActivatePrimaryOnRelease(
			movedSinceDown || scrolledOrRotatedSinceDown,
			false,
			longPressRightClickSent
		)) {
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			return;
		}
		if (mudclient.enqueueLoginPointerTapIfActive(mudclient.mouseX, mudclient.mouseY)) {
			return;
		}
		boolean rapidGroundTakeCaptured = mudclient.captureRapidGroundTakeTap(1,
			mudclient.mouseX, mudclient.mouseY);
		mudclient.currentMouseButtonDown = 0;
		mudclient.lastMouseButtonDown = AndroidModalInputPolicy.primaryTapLegacyEdge();
		mudclient.mouseButtonClick = rapidGroundTakeCaptured ? 0 : 1;
		mudclient.lastMouseAction = 0;
	}

	/**
	 * Queues a prayer tap at the down point if the client reports a prayer hit, and clears the
	 * buttons so the same release is not also sent as a normal click.
	 */
	private boolean dispatchPrayerTapOnRelease() {
		if (!mudclient.queueAndroidPrayerTapIfHit(downGameX, downGameY)) {
			return false;
		}
		mudclient.currentMouseButtonDown = 0;
		mudclient.lastMouseButtonDown = 0;
		mudclient.mouseButtonClick = 0;
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX, float distanceY) {
		if (mudclient == null || !androidGameplayUiReady()) return true;
		if (mudclient.topMouseMenuVisible || longPressRightClickSent) return true;
		if (mudclient.androidIsNpcDialogueMenuOpen()) return true;
		if (mudclient.androidIsCustomWorldMapOpen()) return true;
		// The community chest and rift anchor only scroll through this path while a tracked
		// pointer started on their list or scrollbar.
		if (mudclient.androidIsCommunityChestOpen() && (activePointerId < 0 || !communityChestListGesture)) return true;
		if (mudclient.androidIsRiftAnchorOpen()
			&& (activePointerId < 0 || (!riftAnchorListGesture && !riftAnchorScrollbarGesture))) {
			return true;
		}

		float dxAbs = Math.abs(distanceX);
		float dyAbs = Math.abs(distanceY);
		// Converts view pixels to logical game pixels so each scroll constant is measured in game
		// pixels, whatever the screen size.
		float scrollUnitsPerScreenPixel = gameUnitsPerScreenPixelY();

		int startGameY = screenToGameY(event.getY());
		int endGameY = screenToGameY(event2.getY());
		// The bottom band is the last 72 logical pixels of the game height, and either the start
		// or the end of the drag may fall in it. With a game height of 334, the band is Y 262 to
		// 334.
		boolean touchInBottomBand = (startGameY >= mudclient.getGameHeight() - 72 && startGameY <= mudclient.getGameHeight())
			|| (endGameY >= mudclient.getGameHeight() - 72 && endGameY <= mudclient.getGameHeight());
		boolean messageTabScroll = mudclient.hasScroll(mudclient.messageTabSelected) && touchInBottomBand;
		boolean uiPanelOpen = (mudclient.highscoresInterface != null && mudclient.highscoresInterface.isVisible())
			|| (mudclient.npcDatabaseInterface != null && mudclient.npcDatabaseInterface.isVisible())
			|| (mudclient.groundItemFilterInterface != null && mudclient.groundItemFilterInterface.isVisible())
			|| (mudclient.commandCenterInterface != null && mudclient.commandCenterInterface.isVisible())
			|| (mudclient.lotteryInterface != null && mudclient.lotteryInterface.isVisible())
			|| (mudclient.communityChestInterface != null && mudclient.communityChestInterface.isVisible())
			|| (mudclient.riftAnchorTeleportInterface != null
				&& mudclient.riftAnchorTeleportInterface.isVisible())
			|| (mudclient.riftAnchorConfigureInterface != null
				&& mudclient.riftAnchorConfigureInterface.isVisible())
			|| (mudclient.eventTalismanInterface != null
				&& mudclient.eventTalismanInterface.isVisible())
			|| (mudclient.eventRewardInterface != null
				&& mudclient.eventRewardInterface.isVisible())
			|| (mudclient.fightArenaInterface != null
				&& mudclient.fightArenaInterface.isVisible())
			|| (mudclient.settingsInterface != null
				&& mudclient.settingsInterface.isVisible())
			|| (mudclient.krampusPouchInterface != null
				&& mudclient.krampusPouchInterface.isVisible())
			|| (mudclient.skillsInterface != null
				&& mudclient.skillsInterface.isVisible())
			|| (mudclient.milestonesInterface != null
				&& mudclient.milestonesInterface.isVisible())
			|| (mudclient.collectionsInterface != null
				&& mudclient.collectionsInterface.isVisible());
		// The staff overlay and items-on-death hit tests use the down point, so the surface under
		// the first touch decides the gesture even after the finger leaves it.
		boolean staffOverlayOpen = mudclient.androidIsStaffOverlayPanelAt(downGameX, downGameY);
		boolean itemsOnDeathMenuOpen = Config.S_ITEMS_ON_DEATH_MENU
			&& mudclient.lostOnDeathInterface != null
			&& mudclient.lostOnDeathInterface.isVisible();
		boolean itemsOnDeathTouchHit = itemsOnDeathMenuOpen
			&& mudclient.lostOnDeathInterface.containsPoint(downGameX, downGameY);
		// The items-on-death menu can let a swipe rotate the camera at spots where it allows
		// rotation, but only when no other panel or staff overlay is open.
		boolean itemsOnDeathCameraGesture = itemsOnDeathMenuOpen
			&& !uiPanelOpen
			&& !staffOverlayOpen
			&& mudclient.lostOnDeathInterface.allowsCameraRotationAt(downGameX, downGameY);
		boolean pagedOverlayOpen = uiPanelOpen || itemsOnDeathTouchHit;
		boolean uiTabOpen = mudclient.showUiTab != 0;
		// This hit test uses the live mouse position, not the down point.
		boolean onlineListHit = mudclient.onlineList != null
			&& mudclient.onlineList.isVisible()
			&& mudclient.onlineList.containsPoint(mudclient.mouseX, mudclient.mouseY);
		// A horizontal swipe needs at least 1.5 px of X change and X at least 1.15 times Y. For
		// example, dx=3 and dy=2 passes (3 ≥ 2.3), while dx=3 and dy=2.7 fails (3 < 3.105).
		boolean horizontalSwipe = dxAbs >= 1.5f && dxAbs >= dyAbs * 1.15f;
		// Scroll mode 0 turns camera controls on everywhere, since nothing can scroll in that
		// mode.
		boolean touchCameraControls = (!messageTabScroll && !uiTabOpen && !staffOverlayOpen)
			|| osConfig.C_SWIPE_TO_SCROLL_MODE == 0;
		boolean modalInterfaceOpen = pagedOverlayOpen
			|| staffOverlayOpen
			|| (Config.S_SPAWN_AUCTION_NPCS && mudclient.auctionHouse != null && mudclient.auctionHouse.isVisible())
			|| onlineListHit
			|| (Config.S_WANT_SKILL_MENUS && mudclient.skillGuideInterface != null && mudclient.skillGuideInterface.isVisible())
			|| (Config.S_WANT_QUEST_MENUS && mudclient.questGuideInterface != null && mudclient.questGuideInterface.isVisible())
			|| (mudclient.clan != null && mudclient.clan.getClanInterface() != null && mudclient.clan.getClanInterface().isVisible())
			|| (mudclient.party != null && mudclient.party.getPartyInterface() != null && mudclient.party.getPartyInterface().isVisible())
			|| (mudclient.experienceConfigInterface != null && mudclient.experienceConfigInterface.isVisible())
			|| (mudclient.ironmanInterface != null && mudclient.ironmanInterface.isVisible())
			|| (mudclient.achievementInterface != null && mudclient.achievementInterface.isVisible())
			|| (Config.S_WANT_SKILL_MENUS && mudclient.doSkillInterface != null && mudclient.doSkillInterface.isVisible())
			|| (mudclient.territorySignupInterface != null && mudclient.territorySignupInterface.isVisible())
			|| mudclient.isShowDialogBank();

		// The camera may turn even over a modal when the items-on-death menu allows it, or behind
		// a locked inventory the client says can rotate through. Chat-band drags are excluded.
		if ((!modalInterfaceOpen || itemsOnDeathCameraGesture)
			&& !messageTabScroll
			&& mudclient.canRotateCameraBehindLockedInventory(downGameX, downGameY)
			&& osConfig.C_SWIPE_TO_ROTATE_MODE != 0
			&& horizontalSwipe) {
			// Rotate mode 2 flips the swipe direction.
			handleCameraSwipe(distanceX * (osConfig.C_SWIPE_TO_ROTATE_MODE == 2 ? -1f : 1f));
			return true;
		}

		// With no modal open, a vertical drag does nothing and drops the carried rotation, so a
		// later horizontal swipe starts from zero.
		if (!modalInterfaceOpen && touchCameraControls) {
			if (osConfig.C_SWIPE_TO_ROTATE_MODE != 0 && horizontalSwipe) {
				transitionToState(GestureState.CAMERA_ROTATE);
				handleCameraSwipe(distanceX * (osConfig.C_SWIPE_TO_ROTATE_MODE == 2 ? -1f : 1f));
			} else {
				cameraSwipeAccum = 0f;
			}
			return true;
		}

		if (osConfig.C_SWIPE_TO_SCROLL_MODE != 0) {
			float directionMult = osConfig.C_SWIPE_TO_SCROLL_MODE == 2 ? -1f : 1f;
			if (messageTabScroll) {
				// Converted to lines, applied in whole steps clamped to ±8 per callback, with the
				// remainder kept. For example, distanceY 20 at 0.5 game units per pixel gives 10
				// game pixels, which is 2 lines.
				messageScrollAccumulator += (directionMult * distanceY * scrollUnitsPerScreenPixel) / MESSAGE_SCROLL_GAME_PIXELS_PER_LINE;
				int amount = (int) messageScrollAccumulator;
				if (amount != 0) {
					scrolledOrRotatedSinceDown = true;
					amount = Math.max(-8, Math.min(8, amount));
					mudclient.runMessageScroll(amount);
					messageScrollAccumulator -= amount;
				}
			} else if (pagedOverlayOpen) {
				messageScrollAccumulator = 0f;
				panelScrollAccumulator = 0f;
				// Adds up game pixels and takes one step per 10 of them. The first step fixes the
				// direction for the whole gesture, and later steps the other way are dropped
				// without draining the accumulator.
				pagedScrollAccumulator += directionMult * distanceY * scrollUnitsPerScreenPixel;
				float stepThreshold = PAGED_SCROLL_GAME_PIXELS_PER_STEP;
				if (Math.abs(pagedScrollAccumulator) >= stepThreshold
					&& SystemClock.uptimeMillis() - lastPagedScrollStepAt >= PAGED_SCROLL_STEP_INTERVAL_MS) {
					int direction = pagedScrollAccumulator > 0 ? 1 : -1;
					if (pagedOverlayScrollDirection == 0) {
						pagedOverlayScrollDirection = direction;
					} else if (direction != pagedOverlayScrollDirection) {
						// Returns before cameraSwipeAccum is cleared, so nothing else in this
						// callback runs for a reversed paged step.
						return true;
					}
					scrolledOrRotatedSinceDown = true;
					runScrollFromTouchStart(direction);
					pagedScrollAccumulator -= direction * stepThreshold;
					lastPagedScrollStepAt = SystemClock.uptimeMillis();
				}
			} else if (auctionListGesture) {
				messageScrollAccumulator = 0f;
				pagedScrollAccumulator = 0f;
				panelScrollAccumulator = 0f;
				// Rows of 9 game pixels, clamped to ±6 per callback, and applied at the down point
				// by runScrollFromTouchStart.
				auctionScrollAccumulator += (directionMult * distanceY * scrollUnitsPerScreenPixel)
					/ AUCTION_SCROLL_GAME_PIXELS_PER_ROW;
				int auctionRows = (int) auctionScrollAccumulator;
				if (auctionRows != 0) {
					scrolledOrRotatedSinceDown = true;
					auctionRows = Math.max(-6, Math.min(6, auctionRows));
					runScrollFromTouchStart(auctionRows);
					auctionScrollAccumulator -= auctionRows;
				}
			} else if (staffOverlayOpen) {
				messageScrollAccumulator = 0f;
				pagedScrollAccumulator = 0f;
				// The staff overlay and the fallback panel share panelScrollAccumulator at 3.5
				// game pixels per line, clamped to ±12 per callback.
				panelScrollAccumulator += (directionMult * distanceY * scrollUnitsPerScreenPixel)
					/ PANEL_SCROLL_GAME_PIXELS_PER_LINE;
				int amount = (int) panelScrollAccumulator;
				if (amount != 0) {
					scrolledOrRotatedSinceDown = true;
					amount = Math.max(-12, Math.min(12, amount));
					runScrollFromTouchStart(amount);
					panelScrollAccumulator -= amount;
				}
			} else {
				messageScrollAccumulator = 0f;
				pagedScrollAccumulator = 0f;
				panelScrollAccumulator += (directionMult * distanceY * scrollUnitsPerScreenPixel)
					/ PANEL_SCROLL_GAME_PIXELS_PER_LINE;
				int amount = (int) panelScrollAccumulator;
				if (amount != 0) {
					scrolledOrRotatedSinceDown = true;
					amount = Math.max(-12, Math.min(12, amount));
					runScrollFromTouchStart(amount);
					panelScrollAccumulator -= amount;
				}
			}
		}
		cameraSwipeAccum = 0f;
		return true;
	}

	/**
	 * Moves the game mouse to the down point for the length of the scroll call, so runScroll picks
	 * the list under the first touch, then restores the live position in finally even if runScroll
	 * throws.
	 */
	private void runScrollFromTouchStart(int direction) {
		int previousX = mudclient.mouseX;
		int previousY = mudclient.mouseY;
		try {
			mudclient.mouseX = downGameX;
			mudclient.mouseY = downGameY;
			mudclient.runScroll(direction);
		} finally {
			mudclient.mouseX = previousX;
			mudclient.mouseY = previousY;
		}
	}

	/**
	 * Carries fractional rotation across calls and sends whole units, rounded and clamped to ±10.
	 * For example, dx=10 at 0.17 units per pixel gives 1.7, so 2 units are sent and -0.3 is
	 * carried.
	 */
	private void handleCameraSwipe(float dx) {
		// Tiny swipe deltas are ignored entirely.
		if (Math.abs(dx) < 0.65f) {
			return;
		}
		cameraSwipeAccum += dx * cameraRotateUnitsPerPixel;
		int units = Math.round(cameraSwipeAccum);
		if (units != 0) {
			scrolledOrRotatedSinceDown = true;
			units = Math.max(-10, Math.min(10, units));
			mudclient.androidDragCameraRotation(units);
			cameraSwipeAccum -= units;
		}
	}

	/**
	 * Queues a top-menu release at the current mouse position and returns whether the client
	 * accepted it.
	 */
	private boolean releaseTopMenuSelection() {
		return mudclient.queueAndroidTopMenuRelease(mudclient.mouseX, mudclient.mouseY);
	}

	/**
	 * Asks the client to take a menu selection at the release point, retrying every 16 ms while it
	 * declines. With 10 attempts left there are up to 11 tries over about 160 ms. A new down or a
	 * reset changes touchGeneration, and any retry still queued then does nothing.
	 */
	private void releaseTopMenuSelectionWhenReady(final int releaseX, final int releaseY, final int generation, final int attemptsRemaining) {
		if (generation != touchGeneration) {
			return;
		}
		if (mudclient.queueAndroidTopMenuRelease(releaseX, releaseY)) {
			AlreDorClientLogger.info("[AndroidInput] releaseTopMenuSelectionWhenReady consumed at ("
				+ releaseX + ", " + releaseY + "), attemptsRemaining=" + attemptsRemaining);
			return;
		}
		if (attemptsRemaining <= 0) {
			AlreDorClientLogger.info("[AndroidInput] releaseTopMenuSelectionWhenReady exhausted attempts at ("
				+ releaseX + ", " + releaseY + ")");
			return;
		}
		longPressHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				releaseTopMenuSelectionWhenReady(releaseX, releaseY, generation, attemptsRemaining - 1);
			}
		}, 16L);
	}

	/**
	 * An existing online list is taken as the sign that in-game UI is up. Before that, onScroll
	 * ignores every drag.
	 */
	private boolean androidGameplayUiReady() {
		return mudclient.onlineList != null;
	}

	private boolean isSettingsTouchModal() {
		return mudclient.settingsInterface != null && mudclient.settingsInterface.isVisible();
	}

	private boolean isKrampusPouchTouchModal() {
		return mudclient.krampusPouchInterface != null && mudclient.krampusPouchInterface.isVisible();
	}

	/**
	 * Decided from the down point, so the pouch item area keeps owning the gesture even after the
	 * finger moves away.
	 */
	private boolean isKrampusPouchItemHoldArea() {
		return isKrampusPouchTouchModal()
			&& mudclient.krampusPouchInterface.isTouchItemActionArea(downGameX, downGameY);
	}

	private boolean isKrampusPouchDirectTapOnly() {
		return isKrampusPouchTouchModal() && !isKrampusPouchItemHoldArea();
	}

	/**
	 * Removes the queued long press, if any, and forgets it. Calling it with nothing queued does
	 * nothing.
	 */
	private void cancelScheduledLongPress() {
		if (pendingLongPress != null) {
			longPressHandler.removeCallbacks(pendingLongPress);
			pendingLongPress = null;
		}
	}

	/**
	 * Runs when the long-press timer fires and turns the hold into a right press at the down
	 * point. It refuses if the sequence has gone multi-finger, the generation changed, the touch
	 * is direct-tap UI, the finger moved or scrolled, a right click was already sent, a menu is
	 * up, or less than the current delay has passed since down.
	 */
	private boolean triggerLongPressIfEligible(int generation, long now) {
		if (touchSequence.ownsRemainder()) return false;
		if (generation != touchGeneration) return false;
		if (directTapUiGesture) return false;
		if (!isLongPress || movedSinceDown || scrolledOrRotatedSinceDown || longPressRightClickSent || mudclient.topMouseMenuVisible) {
			return false;
		}
		int minTime = getActiveLongPressDelayMillis();
		// The delay is read again here, so a timer posted under a shorter setting cannot fire
		// early after the setting is raised.
		if ((now - touchDownAtMs) < minTime) {
			return false;
		}

		transitionToState(GestureState.LONG_PRESS);
		longPressRightClickSent = true;
		// A long press cancels any bank organize drag, so the item the hold started on gets a
		// context menu and is not moved.
		if (bankOrganizeDragGesture) {
			bankOrganizeDragGesture = false;
			if (mudclient.getBank() != null) {
				mudclient.getBank().clearTouchBankDrag();
			}
		}
		mudclient.mouseX = downGameX;
		mudclient.mouseY = downGameY;
		// Both button fields are set to 2 so the client sees the right button held as well as its
		// press edge.
		mudclient.currentMouseButtonDown = 2;
		mudclient.lastMouseButtonDown = 2;
		AlreDorClientLogger.info("[AndroidInput] Long-press triggered right-click at game=(" + downGameX + ", " + downGameY + "), delayMs=" + minTime);
		return true;
	}

	private int getActiveLongPressDelayMillis() {
		return osConfig.getLongPressDelayMillis();
	}

	/**
	 * Replaces any queued long press with a new one stamped with the given generation and posted
	 * after the configured delay.
	 */
	private void scheduleLongPress(int generation) {
		cancelScheduledLongPress();
		pendingLongPress = new Runnable() {
			@Override
			public void run() {
				// Clears the field before the trigger so a cancel made from inside the trigger
				// path does not try to remove this Runnable.
				pendingLongPress = null;
				triggerLongPressIfEligible(generation, SystemClock.uptimeMillis());
			}
		};
		longPressHandler.postDelayed(pendingLongPress, getActiveLongPressDelayMillis());
	}

	/**
	 * Long presses come from scheduleLongPress's own timer, so the detector's callback does
	 * nothing.
	 */
	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Tab goes to the game (chat name completion), never into the editor's text.
		if (keyCode == KeyEvent.KEYCODE_TAB) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) mudclient.handleKeyPress((byte) 126, 9);
			return true;
		}
		if (view instanceof RSCBitmapSurfaceView && ((RSCBitmapSurfaceView) view).dispatchActiveEditorKey(event)) {
			return true;
		}
		if (osConfig.F_SHOWING_KEYBOARD) return true;
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			mudclient.keyLeft = event.getAction() == KeyEvent.ACTION_DOWN;
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			mudclient.keyRight = event.getAction() == KeyEvent.ACTION_DOWN;
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			mudclient.keyUp = event.getAction() == KeyEvent.ACTION_DOWN;
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			mudclient.keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
			return true;
		}
		// Mode 0 maps volume up and down to left and right. Mode 1 maps them to up and down only
		// when custom camera controls or zoom toggle are on, and otherwise lets them fall through
		// to the character path. Mode 2 changes music volume with the system UI and a sound.
		if (osConfig.C_VOLUME_FUNCTION == 0) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				mudclient.keyLeft = event.getAction() == KeyEvent.ACTION_DOWN;
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				mudclient.keyRight = event.getAction() == KeyEvent.ACTION_DOWN;
				return true;
			}
		} else if (osConfig.C_VOLUME_FUNCTION == 1) {
			if (mudclient.useCustomCameraControls() || Config.S_ZOOM_VIEW_TOGGLE) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					mudclient.keyUp = event.getAction() == KeyEvent.ACTION_DOWN;
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					mudclient.keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
					return true;
				}
			}
		} else if (osConfig.C_VOLUME_FUNCTION == 2) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				return true;
			}
		}

		// getUnicodeChar returns 0 for keys with no printable character. handleClientKey receives
		// that 0 as is.
		int c = event.getUnicodeChar();
		String chars = event.getCharacters();
		// F11 and Ctrl+K carry no character; the landscape editor takes them from the key code.
		if (event.getAction() == KeyEvent.ACTION_DOWN && mudclient.handleEditorRawKey(keyCode, event.isCtrlPressed())) {
			return true;
		}
		// F1..F9 without Ctrl, Alt or Meta go to the rift function key slots.
		if ((keyCode >= 131 && keyCode <= 139)
			&& (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP)
			&& (event.getMetaState() & (KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON | KeyEvent.META_META_ON)) == 0) {
			// A slot the client declines falls through to the normal character handling below.
			if (mudclient.handleRiftFunctionKeySlot(keyCode - 131, event.getAction() == KeyEvent.ACTION_DOWN)) {
				return true;
			}
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			final int beforeLength;
			// Backspace measures the editor length first for the delete trace. The duplicate guard
			// is skipped while direct chat input is active, and c is forced to 8, the value
			// handleClientKey treats as delete.
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				beforeLength = deleteTraceEditorLength();
				if (!isDirectChatInputActive() && shouldSuppressDuplicateBackspace(BACKSPACE_SOURCE_KEY_EVENT)) {
					traceDelete("INPUT_IMPL_BACKSPACE", false,
						"IME_DUPLICATE_BACKSPACE_GUARD", event, beforeLength, deleteTraceEditorLength());
					return true;
				}
				c = 8;
			} else {
				beforeLength = -1;
				// Any other key clears the backspace memory, so a backspace typed after it is
				// never taken as an echo.
				clearBackspaceDuplicateState();
			}
			// Special keys are checked before the IME duplicate guard, so a repeated arrow or
			// function key still fires its pulse.
			checkSpecialKeys(keyCode, chars);
			if (shouldSuppressDuplicateImeKey(c)) {
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				handleClientKey(c);
				traceDelete("INPUT_IMPL_BACKSPACE", true, "APPLIED",
					event, beforeLength, deleteTraceEditorLength());
				return true;
			}
			handleClientKey(c);
			return true;
		}
		// Only a backspace key-up is consumed. Other key-ups return false.
		return keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP;
	}

	/**
	 * Sends committed IME text to the client. A leading space right after a bare "::" is dropped.
	 * When the social chat is active and the whole text is allowed, it is appended grapheme by
	 * grapheme up to 100 graphemes. Otherwise each code point goes through handleClientKey.
	 */
	public boolean handleImeText(CharSequence text) {
		if (text == null || text.length() == 0) {
			return true;
		}
		clearBackspaceDuplicateState();
		String value = stripAutoSpaceAfterCommandPrefix(text.toString());
		if (value.length() == 0) {
			return true;
		}
		// Recorded before dispatch so a key event that echoes this commit within 140 ms is dropped
		// by shouldSuppressDuplicateImeKey.
		lastImeCommitText = value;
		lastImeCommitMs = SystemClock.uptimeMillis();
		if (mudclient.isSocialMessageInputActive() && ChatTextUnicode.isAllowedChatText(value)) {
			StringBuilder next = new StringBuilder(mudclient.chatMessageInput);
			for (int offset = 0;
				 offset < value.length() && ChatTextUnicode.graphemeCount(next.toString()) < 100;) {
				int graphemeEnd = ChatTextUnicode.nextGraphemeEnd(value, offset);
				String grapheme = value.substring(offset, graphemeEnd);
				if ("\n".equals(grapheme) || "\r".equals(grapheme)) {
					handleClientKey(10);
				} else {
					next.append(grapheme);
				}
				offset = graphemeEnd;
			}
			mudclient.chatMessageInput = next.toString();
			return true;
		}
		// Carriage return and line feed both become key 10. Code points up to 0xFFFF go through
		// handleClientKey. Higher ones, such as most emoji, are appended only to an active social
		// chat that is still under 100 graphemes, and are dropped otherwise.
		for (int offset = 0; offset < value.length();) {
			int cp = value.codePointAt(offset);
			offset += Character.charCount(cp);
			if (cp == 10 || cp == 13) {
				handleClientKey(10);
			} else if (cp <= 0xFFFF) {
				handleClientKey(cp);
			} else if (ChatTextUnicode.isAllowedChatCodePoint(cp)
				&& mudclient.isSocialMessageInputActive()
				&& ChatTextUnicode.graphemeCount(mudclient.chatMessageInput) < 100) {
				StringBuilder next = new StringBuilder(mudclient.chatMessageInput);
				next.appendCodePoint(cp);
				mudclient.chatMessageInput = next.toString();
			}
		}
		return true;
	}

	/**
	 * Applies an IME deletion of count characters, clamped to 1..64 key presses, so a count of 100
	 * deletes 64. A count of 0 or less does nothing but still returns true.
	 */
	public boolean handleImeBackspace(int count) {
		if (count <= 0) {
			return true;
		}
		int beforeLength = deleteTraceEditorLength();
		if (!isDirectChatInputActive() && shouldSuppressDuplicateBackspace(BACKSPACE_SOURCE_IME)) {
			traceDelete("INPUT_IMPL_BACKSPACE", false,
				"IME_DUPLICATE_BACKSPACE_GUARD", null, beforeLength, deleteTraceEditorLength());
			return true;
		}
		int safeCount = Math.max(1, Math.min(64, count));
		for (int i = 0; i < safeCount; i++) {
			handleClientKey(8);
		}
		traceDelete("INPUT_IMPL_BACKSPACE", true, "APPLIED", null,
			beforeLength, deleteTraceEditorLength());
		return true;
	}

	/**
	 * Forgets backspace history and sends key 10, which commits the shared prompt and the social
	 * chat input.
	 */
	public boolean handleImeEnter() {
		clearBackspaceDuplicateState();
		handleClientKey(10);
		return true;
	}

	/**
	 * The back action is sent to the client as key 27.
	 */
	public void handleAndroidBack() {
		clearBackspaceDuplicateState();
		handleClientKey(27);
	}

	/**
	 * Treats a backspace as an echo when the other source sent one less than 140 ms ago in the
	 * same keyboard owner context. For example, IME at t=0 and a key event at t=90 means the
	 * second is dropped, while at t=150 both apply. A drop clears the memory so a third press goes
	 * through, and repeats from the same source are never dropped.
	 */
	private boolean shouldSuppressDuplicateBackspace(int source) {
		long now = SystemClock.uptimeMillis();
		int context = mudclient.androidGetKeyboardOwnerContext();
		if (lastBackspaceSource != BACKSPACE_SOURCE_NONE
			&& lastBackspaceSource != source
			&& lastBackspaceContext == context
			&& now - lastBackspaceAtMs < IME_DUPLICATE_BACKSPACE_GUARD_MS) {
			clearBackspaceDuplicateState();
			return true;
		}
		lastBackspaceSource = source;
		lastBackspaceContext = context;
		lastBackspaceAtMs = now;
		return false;
	}

	/**
	 * Length used only for the delete trace: the direct chat text when that input is active,
	 * otherwise the longest of the message entry, shared prompt and chat buffers.
	 */
	private int deleteTraceEditorLength() {
		if (isDirectChatInputActive()) {
			String value = mudclient.androidGetDirectChatInputText();
			return value == null ? 0 : value.length();
		}
		String entry = mudclient.getCurrentMessageEntryText();
		return Math.max(
			entry == null ? 0 : entry.length(),
			Math.max(mudclient.inputTextCurrent.length(), mudclient.chatMessageInput.length())
		);
	}

	private void clearBackspaceDuplicateState() {
		lastBackspaceSource = BACKSPACE_SOURCE_NONE;
		lastBackspaceContext = 0;
		lastBackspaceAtMs = 0L;
	}

	private void traceDelete(
		String phase,
		boolean accepted,
		String duplicateDecision,
		KeyEvent event,
		int beforeLength,
		int afterLength
	) {
	}

	public boolean isDirectChatInputActive() {
		return mudclient.androidIsDirectChatInputActive();
	}

	public boolean isStrictAmountInputActive() {
		return mudclient.androidIsStrictAmountInputActive();
	}

	public int getDirectInputContext() {
		return mudclient.androidGetDirectInputContext();
	}

	public boolean isPersistentDirectTextInputActive() {
		return mudclient.androidIsPersistentDirectTextInputActive();
	}

	public String getDirectChatInputText() {
		return mudclient.androidGetDirectChatInputText();
	}

	public boolean replaceDirectChatInput(CharSequence text) {
		return mudclient.androidReplaceDirectChatInputAlreadyClean(text);
	}

	public String cleanDirectChatInput(CharSequence text) {
		return mudclient.androidCleanDirectChatInput(text);
	}

	/**
	 * Routes an IME key event through onKey with this instance's view, so the active editor and
	 * duplicate guards see it as well. A null event is swallowed.
	 */
	public boolean handleImeKeyEvent(KeyEvent event) {
		if (event == null) {
			return true;
		}
		return onKey(view, event.getKeyCode(), event);
	}

	/**
	 * Drops a run of leading spaces only when the entry is exactly "::". For example, committing "
	 * tele" after "::" gives "tele". A commit of only spaces becomes empty, and handleImeText then
	 * ignores it.
	 */
	private String stripAutoSpaceAfterCommandPrefix(String value) {
		if (value.length() == 0 || value.charAt(0) != ' ' || !isAtBareCommandPrefix()) {
			return value;
		}
		int offset = 0;
		while (offset < value.length() && value.charAt(offset) == ' ') {
			offset++;
		}
		return value.substring(offset);
	}

	private boolean isAtBareCommandPrefix() {
		return "::".equals(mudclient.getCurrentMessageEntryText())
			|| "::".equals(mudclient.inputTextCurrent);
	}

	/**
	 * True only when the key matches a one-character IME commit made less than 140 ms ago. For
	 * example, a commit of "a" at t=1000 drops a key 'a' at t=1100 but not at t=1150.
	 */
	private boolean shouldSuppressDuplicateImeKey(int key) {
		return key > 0
			&& lastImeCommitText.length() == 1
			&& lastImeCommitText.charAt(0) == (char) key
			&& SystemClock.uptimeMillis() - lastImeCommitMs < IME_DUPLICATE_GUARD_MS;
	}

	/**
	 * Linear scan of Fonts.inputFilterChars, the set of characters allowed in the shared prompt.
	 */
	private boolean isInputFilterChar(int key) {
		for (int i = 0; i < Fonts.inputFilterChars.length(); i++) {
			if (Fonts.inputFilterChars.charAt(i) == key) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the key to the client's handleKeyPress first, then mirrors it into the active text
	 * buffers. Filtered characters go to the shared prompt, which stops at 20 characters. Filtered
	 * or allowed Unicode characters go to the social chat, up to 100 graphemes. Key 8 deletes, and
	 * key 10 or 13 commits.
	 */
	private void handleClientKey(int key) {
		// Both character tests run before handleKeyPress, but the input-active checks below run
		// after it, so a key that opens or closes an input changes where this same key is
		// mirrored.
		boolean filterChar = isInputFilterChar(key);
		boolean unicodeChatChar = ChatTextUnicode.isAllowedChatCodePoint(key);
		mudclient.handleKeyPress((byte) 126, key);
		if (filterChar
			&& mudclient.inputTextCurrent.length() < 20
			&& mudclient.isSharedPromptTextInputActive()) {
			mudclient.inputTextCurrent = mudclient.inputTextCurrent + (char) key;
		}
		if ((filterChar || unicodeChatChar)
			&& mudclient.isSocialMessageInputActive()
			&& ChatTextUnicode.graphemeCount(mudclient.chatMessageInput) < 100) {
			StringBuilder next = new StringBuilder(mudclient.chatMessageInput);
			next.appendCodePoint(key);
			mudclient.chatMessageInput = next.toString();
		}
		if (key == 8 && mudclient.inputTextCurrent.length() > 0
			&& mudclient.isSharedPromptTextInputActive()) {
			// The prompt drops its last UTF-16 char, while chat drops its last whole grapheme, so
			// a multi-char emoji is removed in one press.
			mudclient.inputTextCurrent = mudclient.inputTextCurrent.substring(0, mudclient.inputTextCurrent.length() - 1);
		}
		if (key == 8 && mudclient.chatMessageInput.length() > 0
			&& mudclient.isSocialMessageInputActive()) {
			mudclient.chatMessageInput = ChatTextUnicode.deleteLastGrapheme(
				mudclient.chatMessageInput
			);
		}
		// Enter copies the prompt into inputTextFinal without clearing inputTextCurrent. For chat,
		// it moves the text into chatMessageInputCommit and empties the input.
		if (key == 10 || key == 13) {
			if (mudclient.isSharedPromptTextInputActive()) {
				mudclient.inputTextFinal = mudclient.inputTextCurrent;
			}
			if (mudclient.isSocialMessageInputActive()) {
				mudclient.chatMessageInputCommit = mudclient.chatMessageInput;
				mudclient.chatMessageInput = "";
			}
		}
	}

	/**
	 * Skips keys 8 and 67, and skips everything while the soft keyboard or direct chat input is
	 * active. F1 goes to bank slot 0, or toggles interlace when the bank declines it. F2 to F9 go
	 * to bank slots 1 to 8. Arrow and page keys, or events whose character string matches one of
	 * the listed sequences, get a short held pulse.
	 */
	public void checkSpecialKeys(int key, String chars) {
		if (key == 8 || key == 67) {
			return;
		}
		if (osConfig.F_SHOWING_KEYBOARD || isDirectChatInputActive()) {
			return;
		}

		if (key == KeyEvent.KEYCODE_F1 || (chars != null && chars.equalsIgnoreCase("\u00c2\u00b9"))) {
			if (mudclient.isShowDialogBank() && mudclient.getBank() != null
				&& mudclient.getBank().handleFunctionKeySlot(0)) {
				return;
			}
			mudclient.interlace = !mudclient.interlace;
		}

		if (key >= KeyEvent.KEYCODE_F2 && key <= KeyEvent.KEYCODE_F9
			&& mudclient.isShowDialogBank() && mudclient.getBank() != null
			&& mudclient.getBank().handleFunctionKeySlot(key - KeyEvent.KEYCODE_F1)) {
			return;
		}

		if (key == KeyEvent.KEYCODE_DPAD_LEFT || (chars != null && chars.equalsIgnoreCase("\u00e2\u2020\u0090"))) {
			scheduleSpecialKeyRelease(KeyEvent.KEYCODE_DPAD_LEFT);
		}
		if (key == KeyEvent.KEYCODE_DPAD_RIGHT || (chars != null && chars.equalsIgnoreCase("\u00e2\u2020\u2019"))) {
			scheduleSpecialKeyRelease(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		if (key == KeyEvent.KEYCODE_DPAD_UP || (chars != null && chars.equalsIgnoreCase("\u00e2\u2020\u2018"))) {
			scheduleSpecialKeyRelease(KeyEvent.KEYCODE_DPAD_UP);
		}
		if (key == KeyEvent.KEYCODE_DPAD_DOWN || (chars != null && chars.equalsIgnoreCase("\u00e2\u2020\u201c"))) {
			scheduleSpecialKeyRelease(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		if (key == KeyEvent.KEYCODE_PAGE_UP) {
			scheduleSpecialKeyRelease(KeyEvent.KEYCODE_PAGE_UP);
		}
		if (key == KeyEvent.KEYCODE_PAGE_DOWN) {
			scheduleSpecialKeyRelease(KeyEvent.KEYCODE_PAGE_DOWN);
		}
	}

	/**
	 * Sets the matching client key flag and posts its release 100 ms later. Each press takes a new
	 * generation number, so only the newest pulse releases. For example, presses 60 ms apart keep
	 * the key held until t=160, because the first callback sees a newer generation and does
	 * nothing.
	 */
	private void scheduleSpecialKeyRelease(final int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			final int generation = ++leftKeyGeneration;
			mudclient.keyLeft = true;
			longPressHandler.postDelayed(() -> {
				if (generation == leftKeyGeneration) {
					mudclient.keyLeft = false;
				}
			}, TRANSIENT_SPECIAL_KEY_RELEASE_MS);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			final int generation = ++rightKeyGeneration;
			mudclient.keyRight = true;
			longPressHandler.postDelayed(() -> {
				if (generation == rightKeyGeneration) {
					mudclient.keyRight = false;
				}
			}, TRANSIENT_SPECIAL_KEY_RELEASE_MS);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			final int generation = ++upKeyGeneration;
			mudclient.keyUp = true;
			longPressHandler.postDelayed(() -> {
				if (generation == upKeyGeneration) {
					mudclient.keyUp = false;
				}
			}, TRANSIENT_SPECIAL_KEY_RELEASE_MS);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			final int generation = ++downKeyGeneration;
			mudclient.keyDown = true;
			longPressHandler.postDelayed(() -> {
				if (generation == downKeyGeneration) {
					mudclient.keyDown = false;
				}
			}, TRANSIENT_SPECIAL_KEY_RELEASE_MS);
		} else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
			final int generation = ++pageUpGeneration;
			mudclient.pageUp = true;
			longPressHandler.postDelayed(() -> {
				if (generation == pageUpGeneration) {
					mudclient.pageUp = false;
				}
			}, TRANSIENT_SPECIAL_KEY_RELEASE_MS);
		} else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
			final int generation = ++pageDownGeneration;
			mudclient.pageDown = true;
			longPressHandler.postDelayed(() -> {
				if (generation == pageDownGeneration) {
					mudclient.pageDown = false;
				}
			}, TRANSIENT_SPECIAL_KEY_RELEASE_MS);
		}
	}

	/**
	 * Bumping every counter voids all pending pulse releases before the flags are cleared, so a
	 * stale callback cannot run later and clear a key pressed after this reset.
	 */
	private void clearSpecialKeyState() {
		leftKeyGeneration++;
		rightKeyGeneration++;
		upKeyGeneration++;
		downKeyGeneration++;
		pageUpGeneration++;
		pageDownGeneration++;
		mudclient.keyLeft = false;
		mudclient.keyRight = false;
		mudclient.keyUp = false;
		mudclient.keyDown = false;
		mudclient.pageUp = false;
		mudclient.pageDown = false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The mouse follows the primary pointer on every event, before any guard. Branches that
		// send a tap put it back at the down point afterwards.
		mudclient.mouseX = screenToGameX(event.getX());
		mudclient.mouseY = screenToGameY(event.getY());
		mudclient.lastMouseAction = 0;
		int action = event.getActionMasked();
		int pointerId = -1;
		if (action == MotionEvent.ACTION_DOWN) {
			touchSequence.down();
			suppressTouchSequenceUntilUp = false;
		}
		// Id of the pointer that caused this action. The index is clamped so an odd action index
		// cannot go past the pointer count.
		if (event.getPointerCount() > 0) {
			pointerId = event.getPointerId(Math.min(event.getActionIndex(), event.getPointerCount() - 1));
		}

		long now = SystemClock.uptimeMillis();
		// A down before the guard time keeps the block in place, so a finger already resting on
		// the screen across a transition cannot act.
		if (lifecycleRequiresFreshDown) {
			// Swallow events until a fresh down arrives after the guard time.
			if (action != MotionEvent.ACTION_DOWN || now < lifecycleInputGuardUntilMs) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				return true;
			}
			lifecycleRequiresFreshDown = false;
		}
		// A release that never left the slop is reported to the view through performClick, which
		// also handles its accessibility side.
		if (action == MotionEvent.ACTION_UP && !movedSinceDown) {
			view.performClick();
		}
		// Pinch handling sees every event that gets past the lifecycle guard, before any owner can
		// return.
		handleDevReferencePinch(event, action, now);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			finishPinchZoomGesture(now);
		}

		// A lifted secondary finger or a cancel tears down every gesture, voids timers and
		// retries, and clears all buttons. After a pointer-up, the remaining finger is ignored
		// until the final up.
		if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
			transitionToState(GestureState.IDLE);
			activePointerId = -1;
			accumulatedMovement = 0f;
			pagedOverlayScrollDirection = 0;
			pagedScrollAccumulator = 0f;
			panelScrollAccumulator = 0f;
			auctionScrollAccumulator = 0f;
			auctionScrollDirection = 0;
			worldMapResultsScrollAccumulator = 0f;
			worldMapResultsGesture = false;
			worldMapLegendGesture = false;
			serverMessageScrollAccumulator = 0f;
			serverMessageScrollGesture = false;
			savedLoginScrollAccumulator = 0f;
			savedLoginScrollGesture = false;
			savedLoginScrollbarGesture = false;
			cancelScheduledLongPress();
			touchGeneration++;
			mudclient.finishSavedLoginHubScrollbarDrag();
			mudclient.cancelAndroidInventoryLockHold();
			inventoryTabHoldGesture = false;
			inventoryItemTap.cancel();
			npcDialogueGesture = false;
			directTapUiGesture = false;
			tradeItemGesture = false;
			auctionListGesture = false;
			groundFilterListGesture = false;
			communityChestListGesture = false;
			clearRiftAnchorGestureOwnership();
			suppressTouchSequenceUntilUp = action == MotionEvent.ACTION_POINTER_UP;
			lastPinchZoomMs = now;
			cameraSwipeAccum = 0f;
			movedSinceDown = true;
			isLongPress = false;
			longPressRightClickSent = false;
			bankOrganizeDragGesture = false;
			fightArenaSetupPointerGesture = false;
			fightArenaTimerPointerGesture = false;
			doubleExpHudPointerGesture = false;
			questResizeGesture = false;
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			return true;
		}

		// Any second finger turns the sequence into a camera or pinch gesture. The GestureDetector
		// gets one synthetic cancel, so the first finger's tap or scroll is abandoned, and the
		// sequence is marked moved and scrolled so the final release never clicks.
		if (event.getPointerCount() >= 2 || action == MotionEvent.ACTION_POINTER_DOWN) {
			if (!touchSequence.ownsRemainder()) {
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				gestureDetector.onTouchEvent(cancel);
				cancel.recycle();
			}
			touchSequence.multiplePointers();
			mudclient.mouseButtonClick = 0;
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			transitionToState(GestureState.CAMERA_ROTATE);
			pagedOverlayScrollDirection = 0;
			pagedScrollAccumulator = 0f;
			panelScrollAccumulator = 0f;
			auctionScrollAccumulator = 0f;
			auctionScrollDirection = 0;
			worldMapResultsScrollAccumulator = 0f;
			worldMapResultsGesture = false;
			worldMapLegendGesture = false;
			serverMessageScrollAccumulator = 0f;
			serverMessageScrollGesture = false;
			savedLoginScrollAccumulator = 0f;
			savedLoginScrollGesture = false;
			savedLoginScrollbarGesture = false;
			cancelScheduledLongPress();
			touchGeneration++;
			mudclient.finishSavedLoginHubScrollbarDrag();
			mudclient.cancelAndroidInventoryLockHold();
			inventoryTabHoldGesture = false;
			inventoryItemTap.cancel();
			npcDialogueGesture = false;
			directTapUiGesture = false;
			tradeItemGesture = false;
			auctionListGesture = false;
			groundFilterListGesture = false;
			communityChestListGesture = false;
			clearRiftAnchorGestureOwnership();
			suppressTouchSequenceUntilUp = false;
			scrolledOrRotatedSinceDown = true;
			lastPinchZoomMs = now;
			movedSinceDown = true;
			return true;
		}
		// While suppressed, every event is swallowed. The final up or cancel then clears ownership
		// and buttons and closes the touch sequence.
		if (suppressTouchSequenceUntilUp) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
				accumulatedMovement = 0f;
				suppressTouchSequenceUntilUp = false;
				cancelScheduledLongPress();
				mudclient.finishSavedLoginHubScrollbarDrag();
				mudclient.cancelAndroidInventoryLockHold();
				inventoryTabHoldGesture = false;
				inventoryItemTap.cancel();
				npcDialogueGesture = false;
				directTapUiGesture = false;
				tradeItemGesture = false;
				auctionListGesture = false;
				groundFilterListGesture = false;
				communityChestListGesture = false;
				clearRiftAnchorGestureOwnership();
				isLongPress = false;
				longPressRightClickSent = false;
				movedSinceDown = false;
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				touchSequence.end();
			}
			return true;
		}
		// Starts a new gesture. It voids older timers through touchGeneration, resets
		// accumulators, records the down point in both coordinate spaces, then runs the hit tests
		// that decide which branch will own the rest of the sequence.
		if (action == MotionEvent.ACTION_DOWN) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			touchGeneration++;
			touchDownAtMs = now;
			scrolledOrRotatedSinceDown = false;
			cameraSwipeAccum = 0f;
			messageScrollAccumulator = 0f;
			pagedOverlayScrollDirection = 0;
			pagedScrollAccumulator = 0f;
			panelScrollAccumulator = 0f;
			auctionScrollAccumulator = 0f;
			auctionScrollDirection = 0;
			worldMapResultsScrollAccumulator = 0f;
			worldMapResultsGesture = false;
			worldMapLegendGesture = false;
			serverMessageScrollAccumulator = 0f;
			serverMessageScrollGesture = false;
			savedLoginScrollAccumulator = 0f;
			savedLoginScrollGesture = false;
			savedLoginScrollbarGesture = false;
			lastPagedScrollStepAt = 0L;
			activePointerId = pointerId;
			downX = event.getX();
			downY = event.getY();
			lastTouchX = downX;
			lastTouchY = downY;
			accumulatedMovement = 0f;
			downGameX = mudclient.mouseX;
			downGameY = mudclient.mouseY;
			// The minimap and message-tab taps are prepared at down time, with the down
			// coordinates.
			mudclient.androidPrepareMinimapNavigationTap(downGameX, downGameY);
			mudclient.androidPrepareMessageTabNavigationTap(downGameX, downGameY);
			lastWorldMapTouchY = event.getY();
			lastServerMessageTouchY = event.getY();
			lastSavedLoginTouchY = event.getY();
			lastAuctionTouchY = event.getY();
			// Some hit tests exclude each other. The world map legend is tested only when the
			// results list missed, and the rift anchor list only when the scrollbar did not start
			// a drag.
			worldMapResultsGesture = mudclient.androidIsCustomWorldMapSearchResultsHit(downGameX, downGameY);
			worldMapLegendGesture = !worldMapResultsGesture
				&& mudclient.androidIsCustomWorldMapLegendHit(downGameX, downGameY);
			serverMessageScrollGesture = mudclient.androidIsScrollableServerMessageContentHit(downGameX, downGameY);
			savedLoginScrollGesture = mudclient.androidIsSavedLoginHubScrollHit(downGameX, downGameY);
			// This call both tests and starts the scrollbar drag, so the drag must be ended by
			// finishSavedLoginHubScrollbarDrag on every exit path.
			savedLoginScrollbarGesture = mudclient.beginSavedLoginHubScrollbarDrag(downGameX, downGameY);
			directTapUiGesture = mudclient.androidIsDirectTapUi(downGameX, downGameY);
			npcDialogueGesture = mudclient.androidIsNpcDialogueMenuOpen();
			int inventorySlot = mudclient.androidInventorySlotAt(downGameX, downGameY);
			// An inventory slot starts an item tap only when the touch is not direct-tap UI. A
			// miss returns a negative slot and cancels any earlier ownership.
			if (!directTapUiGesture && inventorySlot >= 0) {
				inventoryItemTap.begin(pointerId, inventorySlot, event.getX(), event.getY());
			} else {
				inventoryItemTap.cancel();
			}
			tradeItemGesture = mudclient.androidIsTradeItemActionArea(downGameX, downGameY);
			auctionListGesture = mudclient.androidIsAuctionScrollableListHit(downGameX, downGameY);
			groundFilterListGesture = mudclient.androidIsGroundItemFilterScrollableListHit(downGameX, downGameY);
			communityChestListGesture = mudclient.androidIsCommunityChestScrollableListHit(downGameX, downGameY);
			riftAnchorScrollbarGesture = mudclient.beginRiftAnchorScrollbarDrag(downGameX, downGameY);
			riftAnchorListGesture = !riftAnchorScrollbarGesture
				&& mudclient.androidIsRiftAnchorScrollableListHit(downGameX, downGameY);
			movedSinceDown = false;
			bankOrganizeDragGesture = mudclient.isShowDialogBank()
				&& mudclient.getBank() != null
				&& mudclient.getBank().isTouchBankItemDragStart(mudclient.mouseX, mudclient.mouseY);
			// The fight arena setup wins over the timer, which wins over the double-exp HUD. The
			// inventory lock hold is tried only when settings and every drag-type owner above are
			// off, because starting it has side effects in the client.
			fightArenaSetupPointerGesture = mudclient.androidFightArenaSetupCapturesPointer();
			fightArenaTimerPointerGesture = !fightArenaSetupPointerGesture
				&& mudclient.androidIsFightArenaTimerHit(downGameX, downGameY);
			doubleExpHudPointerGesture = !fightArenaSetupPointerGesture
				&& !fightArenaTimerPointerGesture
				&& mudclient.androidIsDoubleExpHudHit(downGameX, downGameY);
			questResizeGesture = mudclient.questGuideInterface != null
				&& mudclient.questGuideInterface.isResizeHandleHit(downGameX, downGameY);
			editorPanelDragGesture = mudclient.androidBeginEditorPanelDrag(downGameX, downGameY);
			inventoryTabHoldGesture = !isSettingsTouchModal()
				&& !bankOrganizeDragGesture
				&& !fightArenaSetupPointerGesture
				&& !fightArenaTimerPointerGesture
				&& !doubleExpHudPointerGesture
				&& !questResizeGesture
				&& !editorPanelDragGesture
				&& mudclient.beginAndroidInventoryLockHold(downGameX, downGameY);

			// A secondary mouse button or a stylus button sends a right press at the down point at
			// once, without waiting for the long-press timer.
			if ((event.getButtonState() & (MotionEvent.BUTTON_SECONDARY
				| MotionEvent.BUTTON_STYLUS_PRIMARY | MotionEvent.BUTTON_STYLUS_SECONDARY)) != 0) {
				cancelScheduledLongPress();
				transitionToState(GestureState.LONG_PRESS);
				longPressRightClickSent = true;
				mudclient.mouseX = downGameX;
				mudclient.mouseY = downGameY;
				mudclient.currentMouseButtonDown = 2;
				mudclient.lastMouseButtonDown = 2;
				AlreDorClientLogger.info("[AndroidInput] Secondary pointer button triggered right-click at game=("
					+ downGameX + ", " + downGameY + ")");
			} else if (isKrampusPouchItemHoldArea()) {
				// The Krampus pouch item area scrolls like UI but, in hold-and-choose mode, can
				// still open its action menu on a long press.
				transitionToState(GestureState.UI_SCROLL);
				if (osConfig.C_HOLD_AND_CHOOSE) {
					isLongPress = true;
					scheduleLongPress(touchGeneration);
				}
			} else if (npcDialogueGesture
				|| savedLoginScrollGesture
				|| savedLoginScrollbarGesture
				|| serverMessageScrollGesture
				|| worldMapResultsGesture
				|| worldMapLegendGesture
				|| directTapUiGesture
				|| isSettingsTouchModal()
				|| isKrampusPouchDirectTapOnly()
				|| auctionListGesture
				|| communityChestListGesture
				|| riftAnchorListGesture
				|| riftAnchorScrollbarGesture
				|| bankOrganizeDragGesture
				|| fightArenaSetupPointerGesture
				|| fightArenaTimerPointerGesture
				|| doubleExpHudPointerGesture
				|| questResizeGesture
				|| editorPanelDragGesture) {
				// These owners handle their own events, so no long press is queued for them.
				transitionToState(GestureState.UI_SCROLL);
				// Among these UI gestures only a bank organize drag can still open the hold-and-choose menu.
				if (bankOrganizeDragGesture && osConfig.C_HOLD_AND_CHOOSE) {
					isLongPress = true;
					scheduleLongPress(touchGeneration);
				}
			} else {
				// Anything else is a possible tap. In hold-and-choose mode, a long press that
				// would open the context menu is queued.
				transitionToState(GestureState.PENDING_TAP);
				if (osConfig.C_HOLD_AND_CHOOSE) {
					isLongPress = true;
					scheduleLongPress(touchGeneration);
				}
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			// Follows the tracked pointer when it is still present and falls back to the primary
			// pointer otherwise. Path length and last position are updated on every move.
			int moveIndex = activePointerId >= 0 ? event.findPointerIndex(activePointerId) : 0;
			float currentX = moveIndex >= 0 ? event.getX(moveIndex) : event.getX();
			float currentY = moveIndex >= 0 ? event.getY(moveIndex) : event.getY();
			accumulatedMovement += (float) Math.hypot(currentX - lastTouchX, currentY - lastTouchY);
			lastTouchX = currentX;
			lastTouchY = currentY;
			if (inventoryItemTap.owns(pointerId) && !longPressRightClickSent && !mudclient.topMouseMenuVisible) {
				inventoryItemTap.update(pointerId, event.getX(), event.getY(), inventoryItemTapSlop);
			}
			// The slop test measures the primary pointer's straight-line displacement from the
			// down point, not the path length.
			float moveDx = event.getX() - downX;
			float moveDy = event.getY() - downY;
			// The first matching context decides the slop, so a direct-tap UI touch inside
			// settings uses the settings slop, not directUiTapSlop.
			float slop;
			if (npcDialogueGesture) {
				slop = npcDialogueTapSlop;
			} else if (isSettingsTouchModal() || isKrampusPouchDirectTapOnly()) {
				slop = settingsMenuTapSlop;
			} else if (isKrampusPouchItemHoldArea()) {
				slop = inventoryItemTapSlop;
			} else if (directTapUiGesture) {
				slop = directUiTapSlop;
			} else if (inventoryItemTap.owns(pointerId)) {
				slop = inventoryItemTapSlop;
			} else if (tradeItemGesture) {
				slop = tradeItemTapSlop;
			} else if (mudclient.androidIsMessageTabBarHit(downGameX, downGameY)) {
				slop = messageTabTapSlop;
			} else if (mudclient.androidIsDuelModalOpen()) {
				slop = duelMenuTapSlop;
			} else if (mudclient.clan.getClanInterface().isVisible()) {
				slop = clanMenuTapSlop;
			} else {
				slop = tapSlop;
			}
			// Movement counts only while no long-press menu is up, so dragging over an open menu
			// never marks the gesture as moved. For example, with a slop of 27.5, a move of
			// (20,20) gives 800, which is over 756.25.
			if (!longPressRightClickSent && !mudclient.topMouseMenuVisible && !mudclient.androidHasHoldChooseMenuVisible()
				&& moveDx * moveDx + moveDy * moveDy > slop * slop) {
				movedSinceDown = true;
				cancelScheduledLongPress();
				// Only a pending tap switches state here: UI surfaces switch to UI_SCROLL and
				// everything else to CAMERA_ROTATE.
				if (gestureState == GestureState.PENDING_TAP) {
					if (directTapUiGesture || tradeItemGesture || isKrampusPouchItemHoldArea()) {
						transitionToState(GestureState.UI_SCROLL);
					} else {
						transitionToState(GestureState.CAMERA_ROTATE);
					}
				}
			}
		}

		// The NPC dialogue owns the whole sequence and never long-presses. Nothing is pressed
		// during down or move, and a release sends a tap only if the dialogue is still open and
		// the finger stayed inside the larger dialogue slop.
		if (npcDialogueGesture) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (action == MotionEvent.ACTION_DOWN) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			} else if (action == MotionEvent.ACTION_MOVE) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			} else if (action == MotionEvent.ACTION_UP) {
				mudclient.currentMouseButtonDown = 0;
				if (mudclient.androidIsNpcDialogueMenuOpen() && !movedSinceDown) {
					mudclient.mouseX = downGameX;
					mudclient.mouseY = downGameY;
					dispatchPrimaryTapOnRelease();
				} else {
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
				}
				movedSinceDown = false;
				scrolledOrRotatedSinceDown = false;
				npcDialogueGesture = false;
				directTapUiGesture = false;
			} else {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				movedSinceDown = false;
				scrolledOrRotatedSinceDown = false;
				npcDialogueGesture = false;
				directTapUiGesture = false;
			}
			return true;
		}

		// A tap on the explicit keyboard button is consumed outright, with all owners and buttons
		// cleared, before any panel branch can read it as a click.
		if (action == MotionEvent.ACTION_UP
			&& !movedSinceDown
			&& mudclient.androidHandleExplicitKeyboardButtonTap(downGameX, downGameY)) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			directTapUiGesture = false;
			tradeItemGesture = false;
			auctionListGesture = false;
			groundFilterListGesture = false;
			communityChestListGesture = false;
			clearRiftAnchorGestureOwnership();
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			return true;
		}

		// The saved-login hub owns input while open. Scrollbar drags follow the live mouse, and
		// list drags scroll by Y change per move. An up that neither dragged the scrollbar, moved
		// nor scrolled taps at the down point.
		if (mudclient.androidIsSavedLoginHubOpen()) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (action == MotionEvent.ACTION_MOVE) {
				if (savedLoginScrollbarGesture) {
					mudclient.updateSavedLoginHubScrollbarDrag(mudclient.mouseX, mudclient.mouseY);
					if (movedSinceDown) {
						scrolledOrRotatedSinceDown = true;
					}
				} else if (savedLoginScrollGesture) {
					float scrollUnitsPerScreenPixel = gameUnitsPerScreenPixelY();
					float directionMult = osConfig.C_SWIPE_TO_SCROLL_MODE == 2 ? -1f : 1f;
					// Drag is added up from the first move, but rows are applied only after the
					// slop is crossed, so the distance inside the slop is applied at once when the
					// finger leaves it.
					savedLoginScrollAccumulator += (directionMult * (lastSavedLoginTouchY - event.getY()) * scrollUnitsPerScreenPixel)
						/ SAVED_LOGIN_SCROLL_GAME_PIXELS_PER_ROW;
					lastSavedLoginTouchY = event.getY();
					if (movedSinceDown) {
						int amount = (int) savedLoginScrollAccumulator;
						if (amount != 0) {
							amount = Math.max(-8, Math.min(8, amount));
							mudclient.scrollSavedLoginHub(amount);
							savedLoginScrollAccumulator -= amount;
							scrolledOrRotatedSinceDown = true;
						}
					}
				}
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			} else if (action == MotionEvent.ACTION_UP) {
				boolean draggedScrollbar = mudclient.finishSavedLoginHubScrollbarDrag();
				mudclient.currentMouseButtonDown = 0;
				if (draggedScrollbar || movedSinceDown || scrolledOrRotatedSinceDown) {
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
				} else {
					mudclient.mouseX = downGameX;
					mudclient.mouseY = downGameY;
					dispatchPrimaryTapOnRelease();
				}
				movedSinceDown = false;
				scrolledOrRotatedSinceDown = false;
				savedLoginScrollAccumulator = 0f;
				savedLoginScrollGesture = false;
				savedLoginScrollbarGesture = false;
				directTapUiGesture = false;
			} else if (action == MotionEvent.ACTION_DOWN) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			} else {
				mudclient.finishSavedLoginHubScrollbarDrag();
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				savedLoginScrollAccumulator = 0f;
				savedLoginScrollGesture = false;
				savedLoginScrollbarGesture = false;
			}
			return true;
		}
		// While a scrollable server message is open, drags that started on its content scroll it,
		// 8 game pixels per line and at most 12 lines per move. Other presses do nothing, and an
		// unmoved release taps at the down point.
		if (mudclient.androidIsScrollableServerMessageOpen()) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (serverMessageScrollGesture && action == MotionEvent.ACTION_MOVE) {
				float scrollUnitsPerScreenPixel = gameUnitsPerScreenPixelY();
				float directionMult = osConfig.C_SWIPE_TO_SCROLL_MODE == 2 ? -1f : 1f;
				serverMessageScrollAccumulator += (directionMult * (lastServerMessageTouchY - event.getY()) * scrollUnitsPerScreenPixel)
					/ SERVER_MESSAGE_SCROLL_GAME_PIXELS_PER_LINE;
				lastServerMessageTouchY = event.getY();
				int lines = (int) serverMessageScrollAccumulator;
				if (lines != 0) {
					lines = Math.max(-12, Math.min(12, lines));
					runScrollFromTouchStart(lines);
					serverMessageScrollAccumulator -= lines;
					scrolledOrRotatedSinceDown = true;
				}
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				return true;
			}
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				return true;
			}
			if (action == MotionEvent.ACTION_UP) {
				mudclient.currentMouseButtonDown = 0;
				if (!movedSinceDown && !scrolledOrRotatedSinceDown) {
					mudclient.mouseX = downGameX;
					mudclient.mouseY = downGameY;
					dispatchPrimaryTapOnRelease();
				} else {
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
				}
				movedSinceDown = false;
				scrolledOrRotatedSinceDown = false;
				serverMessageScrollAccumulator = 0f;
				serverMessageScrollGesture = false;
				return true;
			}
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			serverMessageScrollAccumulator = 0f;
			serverMessageScrollGesture = false;
			return true;
		}

		// The inventory lock hold owns the sequence until up. If the client stops tracking it on a
		// move, the hold is dropped and marked moved, and later events fall through to the other
		// branches.
		if (inventoryTabHoldGesture) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (action == MotionEvent.ACTION_MOVE) {
				if (!mudclient.updateAndroidInventoryLockHold(mudclient.mouseX, mudclient.mouseY)) {
					inventoryTabHoldGesture = false;
					movedSinceDown = true;
				}
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				return true;
			}
			if (action == MotionEvent.ACTION_UP) {
				// A hold that activated sends no click. An unmoved, unactivated release sets the
				// press edge and click directly at the down point, without going through
				// dispatchPrimaryTapOnRelease.
				boolean activated = mudclient.finishAndroidInventoryLockHold();
				inventoryTabHoldGesture = false;
				mudclient.currentMouseButtonDown = 0;
				if (activated || movedSinceDown) {
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
				} else {
					mudclient.mouseX = downGameX;
					mudclient.mouseY = downGameY;
					mudclient.lastMouseButtonDown = AndroidModalInputPolicy.primaryTapLegacyEdge();
					mudclient.mouseButtonClick = 1;
				}
				movedSinceDown = false;
				return true;
			}
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			return true;
		}

		// An inventory item press queues a long press and never sends a primary drag. On release,
		// an open menu gets its selection through the retry path. A click is sent only if the
		// finger stayed inside the slop and lifted over the slot it started on.
		if (inventoryItemTap.owns(pointerId)) {
			if (action == MotionEvent.ACTION_DOWN) {
				isLongPress = true;
				longPressRightClickSent = false;
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				scheduleLongPress(touchGeneration);
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (longPressRightClickSent || mudclient.topMouseMenuVisible || mudclient.androidHasHoldChooseMenuVisible()) {
					// While the menu is up, the right button stays held so the client keeps
					// tracking the finger over the menu.
					mudclient.currentMouseButtonDown = 2;
				} else {
					if (movedSinceDown) {
						cancelScheduledLongPress();
					}
					// No primary drag is dispatched while the item long-press is pending.
					mudclient.currentMouseButtonDown = 0;
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
				}
			} else if (action == MotionEvent.ACTION_UP) {
				boolean menuOpen = longPressRightClickSent
					|| mudclient.topMouseMenuVisible
					|| mudclient.androidHasHoldChooseMenuVisible()
					|| mudclient.androidHasTradeOrDuelAmountMenuVisible();
				// release returns the slot the tap ends on, or a negative value when ownership was
				// lost.
				int releaseSlot = inventoryItemTap.release(pointerId);
				int releaseX = mudclient.mouseX;
				int releaseY = mudclient.mouseY;
				int gen = touchGeneration;
				cancelScheduledLongPress();
				isLongPress = false;
				longPressRightClickSent = false;
				mudclient.currentMouseButtonDown = 0;
				if (menuOpen) {
					releaseTopMenuSelectionWhenReady(releaseX, releaseY, gen, 10);
				} else if (!movedSinceDown
					&& releaseSlot >= 0
					&& mudclient.androidInventorySlotAt(downGameX, downGameY) == releaseSlot) {
					mudclient.mouseX = downGameX;
					mudclient.mouseY = downGameY;
					dispatchPrimaryTapOnRelease();
				} else {
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
				}
				movedSinceDown = false;
			} else {
				inventoryItemTap.cancel();
				cancelScheduledLongPress();
				isLongPress = false;
				longPressRightClickSent = false;
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			}
			return true;
		}

		// While androidInputXOwnsPointer is true, the fight arena and double-exp HUD flags are
		// cleared and their branches are skipped.
		if (mudclient.androidInputXOwnsPointer()) {
			fightArenaSetupPointerGesture = false;
			fightArenaTimerPointerGesture = false;
			doubleExpHudPointerGesture = false;
		}
		// The fight arena setup gets raw pointer down, move, up and cancel events, with button 1
		// held during down and move. Ownership is also taken when the client says setup captures
		// the pointer, even if the down hit test missed.
		if (!mudclient.androidInputXOwnsPointer()
			&& (fightArenaSetupPointerGesture || mudclient.androidFightArenaSetupCapturesPointer())) {
			fightArenaSetupPointerGesture = true;
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (action == MotionEvent.ACTION_DOWN) {
				mudclient.currentMouseButtonDown = 1;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				mudclient.androidFightArenaSetupPointerDown(mudclient.mouseX, mudclient.mouseY);
			} else if (action == MotionEvent.ACTION_MOVE) {
				mudclient.currentMouseButtonDown = 1;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				mudclient.androidFightArenaSetupPointerMove(mudclient.mouseX, mudclient.mouseY);
			} else if (action == MotionEvent.ACTION_UP) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				mudclient.androidFightArenaSetupPointerUp(mudclient.mouseX, mudclient.mouseY);
				movedSinceDown = false;
				fightArenaSetupPointerGesture = false;
				directTapUiGesture = false;
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
			} else {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				mudclient.androidFightArenaSetupPointerCancel();
				fightArenaSetupPointerGesture = false;
				directTapUiGesture = false;
			}
			return true;
		}
		// The timer is also hit-tested at the live position, so a finger that slides onto it
		// mid-gesture takes ownership from then on.
		if (!mudclient.androidInputXOwnsPointer()
			&& (fightArenaTimerPointerGesture
				|| mudclient.androidIsFightArenaTimerHit(mudclient.mouseX, mudclient.mouseY))) {
			fightArenaTimerPointerGesture = true;
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (action == MotionEvent.ACTION_DOWN) {
				mudclient.currentMouseButtonDown = 1;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				mudclient.androidFightArenaTimerPointerDown(mudclient.mouseX, mudclient.mouseY);
			} else if (action == MotionEvent.ACTION_MOVE) {
				mudclient.currentMouseButtonDown = 1;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				mudclient.androidFightArenaTimerPointerMove(mudclient.mouseX, mudclient.mouseY);
			} else if (action == MotionEvent.ACTION_UP) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				mudclient.androidFightArenaTimerPointerUp(mudclient.mouseX, mudclient.mouseY);
				movedSinceDown = false;
				fightArenaTimerPointerGesture = false;
				directTapUiGesture = false;
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
			} else {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				mudclient.androidFightArenaTimerPointerCancel();
				fightArenaTimerPointerGesture = false;
				directTapUiGesture = false;
			}
			return true;
		}
		// Same pointer relay as the timer, for the double-exp HUD.
		if (!mudclient.androidInputXOwnsPointer()
			&& (doubleExpHudPointerGesture
				|| mudclient.androidIsDoubleExpHudHit(mudclient.mouseX, mudclient.mouseY))) {
			doubleExpHudPointerGesture = true;
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (action == MotionEvent.ACTION_DOWN) {
				mudclient.currentMouseButtonDown = 1;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				mudclient.androidDoubleExpHudPointerDown(mudclient.mouseX, mudclient.mouseY);
			} else if (action == MotionEvent.ACTION_MOVE) {
				mudclient.currentMouseButtonDown = 1;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				mudclient.androidDoubleExpHudPointerMove(mudclient.mouseX, mudclient.mouseY);
			} else if (action == MotionEvent.ACTION_UP) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				mudclient.androidDoubleExpHudPointerUp(mudclient.mouseX, mudclient.mouseY);
				movedSinceDown = false;
				doubleExpHudPointerGesture = false;
				directTapUiGesture = false;
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
			} else {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				mudclient.androidDoubleExpHudPointerCancel();
				doubleExpHudPointerGesture = false;
				directTapUiGesture = false;
			}
			return true;
		}

		// Settings and pouch areas that only take direct taps act like a mouse: button 1 is held
		// at the live position during down and move, and a release always clicks, however far the
		// finger moved.
		if (isSettingsTouchModal() || isKrampusPouchDirectTapOnly()) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			// The tracked pointer's position is used here, unlike the primary-pointer mapping done
			// at the top of onTouch.
			int pointerIndex = activePointerId >= 0 ? event.findPointerIndex(activePointerId) : 0;
			float touchX = pointerIndex >= 0 ? event.getX(pointerIndex) : event.getX();
			float touchY = pointerIndex >= 0 ? event.getY(pointerIndex) : event.getY();
			int gameX = screenToGameX(touchX);
			int gameY = screenToGameY(touchY);
			if (action == MotionEvent.ACTION_DOWN) {
				mudclient.mouseX = gameX;
				mudclient.mouseY = gameY;
				mudclient.currentMouseButtonDown = 1;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			} else if (action == MotionEvent.ACTION_MOVE) {
				mudclient.mouseX = gameX;
				mudclient.mouseY = gameY;
				mudclient.currentMouseButtonDown = 1;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			} else if (action == MotionEvent.ACTION_UP) {
				mudclient.currentMouseButtonDown = 0;
				// The click lands on the finger-down point, not the release point.
				mudclient.mouseX = downGameX;
				mudclient.mouseY = downGameY;
				mudclient.lastMouseButtonDown = AndroidModalInputPolicy.primaryTapLegacyEdge();
				mudclient.mouseButtonClick = 1;
				movedSinceDown = false;
				directTapUiGesture = false;
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
			} else {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				movedSinceDown = false;
				directTapUiGesture = false;
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
			}
			return true;
		}

		// Pouch item holds, or any touch while the pouch action menu is up, follow the long-press
		// menu path. The menu follows the finger with the right button held, and the release sends
		// its selection through the retry path. A plain release sends no click.
		if (isKrampusPouchItemHoldArea()
			|| (isKrampusPouchTouchModal() && mudclient.androidHasKrampusPouchActionMenuVisible())) {
			if (action == MotionEvent.ACTION_DOWN) {
				isLongPress = true;
				longPressRightClickSent = false;
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				if (osConfig.C_HOLD_AND_CHOOSE) {
					scheduleLongPress(touchGeneration);
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (longPressRightClickSent || mudclient.androidHasKrampusPouchActionMenuVisible()) {
					int holdIndex = activePointerId >= 0 ? event.findPointerIndex(activePointerId) : -1;
					mudclient.mouseX = screenToGameX(holdIndex >= 0 ? event.getX(holdIndex) : event.getX());
					mudclient.mouseY = screenToGameY(holdIndex >= 0 ? event.getY(holdIndex) : event.getY());
					mudclient.currentMouseButtonDown = 2;
				} else {
					if (movedSinceDown) {
						cancelScheduledLongPress();
					}
					mudclient.currentMouseButtonDown = 0;
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
				}
			} else if (action == MotionEvent.ACTION_UP) {
				boolean menuOpen = longPressRightClickSent
					|| mudclient.androidHasKrampusPouchActionMenuVisible();
				int releaseX = mudclient.mouseX;
				int releaseY = mudclient.mouseY;
				int gen = touchGeneration;
				cancelScheduledLongPress();
				isLongPress = false;
				longPressRightClickSent = false;
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				if (menuOpen) {
					releaseTopMenuSelectionWhenReady(releaseX, releaseY, gen, 10);
				}
				movedSinceDown = false;
				directTapUiGesture = false;
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
			} else {
				cancelScheduledLongPress();
				isLongPress = false;
				longPressRightClickSent = false;
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				movedSinceDown = false;
				directTapUiGesture = false;
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
			}
			return true;
		}

		// The auction owns input while open. List drags scroll by Y change per move, 9 game pixels
		// per row and at most 6 rows per move. Other presses do nothing, and an unmoved release
		// taps at the down point.
		if (mudclient.androidIsAuctionOpen()) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (auctionListGesture && action == MotionEvent.ACTION_MOVE) {
				float scrollUnitsPerScreenPixel = gameUnitsPerScreenPixelY();
				float directionMult = osConfig.C_SWIPE_TO_SCROLL_MODE == 2 ? -1f : 1f;
				float rowsDelta = (directionMult * (lastAuctionTouchY - event.getY()) * scrollUnitsPerScreenPixel)
					/ AUCTION_SCROLL_GAME_PIXELS_PER_ROW;
				lastAuctionTouchY = event.getY();
				// A change below 0.05 rows has no direction. A real reversal throws away carried
				// rows so the list does not first finish the old direction. For example, +0.8
				// carried then a -0.3 move resets to 0 and carries -0.3.
				int direction = rowsDelta > 0.05f ? 1
					: (rowsDelta < -0.05f ? -1 : 0);
				if (direction != 0 && auctionScrollDirection != 0 && direction != auctionScrollDirection) {
					auctionScrollAccumulator = 0f;
				}
				if (direction != 0) {
					auctionScrollDirection = direction;
				}
				// The move is added to the accumulator inside the cast, and the whole-row part
				// becomes the step.
				int rows = (int) (auctionScrollAccumulator += rowsDelta);
				if (rows != 0) {
					rows = Math.max(-6, Math.min(6, rows));
					runScrollFromTouchStart(rows);
					auctionScrollAccumulator -= rows;
					scrolledOrRotatedSinceDown = true;
				}
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			} else if (action == MotionEvent.ACTION_UP) {
				mudclient.currentMouseButtonDown = 0;
				if (movedSinceDown || scrolledOrRotatedSinceDown) {
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
				} else {
					mudclient.mouseX = downGameX;
					mudclient.mouseY = downGameY;
					dispatchPrimaryTapOnRelease();
				}
				movedSinceDown = false;
				scrolledOrRotatedSinceDown = false;
				auctionScrollAccumulator = 0f;
				auctionScrollDirection = 0;
				auctionListGesture = false;
				groundFilterListGesture = false;
				communityChestListGesture = false;
				clearRiftAnchorGestureOwnership();
				directTapUiGesture = false;
			} else {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				auctionScrollAccumulator = 0f;
				auctionScrollDirection = 0;
				auctionListGesture = false;
				groundFilterListGesture = false;
				communityChestListGesture = false;
				clearRiftAnchorGestureOwnership();
				directTapUiGesture = false;
			}
			return true;
		}

		// The ground item filter reuses the auction accumulator, direction and last-Y fields, but
		// counts rows per 10 game pixels. Its down records the starting Y for the first move.
		if (mudclient.androidIsGroundItemFilterOpen()) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (groundFilterListGesture && action == MotionEvent.ACTION_MOVE) {
				float scrollUnitsPerScreenPixel = gameUnitsPerScreenPixelY();
				float directionMult = osConfig.C_SWIPE_TO_SCROLL_MODE == 2 ? -1f : 1f;
				float rowsDelta = (directionMult * (lastAuctionTouchY - event.getY()) * scrollUnitsPerScreenPixel)
					/ PAGED_SCROLL_GAME_PIXELS_PER_STEP;
				lastAuctionTouchY = event.getY();
				int direction = rowsDelta > 0.05f ? 1
					: (rowsDelta < -0.05f ? -1 : 0);
				if (direction != 0 && auctionScrollDirection != 0 && direction != auctionScrollDirection) {
					auctionScrollAccumulator = 0f;
				}
				if (direction != 0) {
					auctionScrollDirection = direction;
				}
				int rows = (int) (auctionScrollAccumulator += rowsDelta);
				if (rows != 0) {
					rows = Math.max(-6, Math.min(6, rows));
					runScrollFromTouchStart(rows);
					auctionScrollAccumulator -= rows;
					scrolledOrRotatedSinceDown = true;
				}
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			} else if (action == MotionEvent.ACTION_DOWN) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				lastAuctionTouchY = event.getY();
			} else if (action == MotionEvent.ACTION_MOVE) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			} else if (action == MotionEvent.ACTION_UP) {
				mudclient.currentMouseButtonDown = 0;
				if (movedSinceDown || scrolledOrRotatedSinceDown) {
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
				} else {
					mudclient.mouseX = downGameX;
					mudclient.mouseY = downGameY;
					dispatchPrimaryTapOnRelease();
				}
				movedSinceDown = false;
				scrolledOrRotatedSinceDown = false;
				auctionScrollAccumulator = 0f;
				auctionScrollDirection = 0;
				groundFilterListGesture = false;
				communityChestListGesture = false;
				clearRiftAnchorGestureOwnership();
				directTapUiGesture = false;
			} else {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				auctionScrollAccumulator = 0f;
				auctionScrollDirection = 0;
				groundFilterListGesture = false;
				communityChestListGesture = false;
				clearRiftAnchorGestureOwnership();
				directTapUiGesture = false;
			}
			return true;
		}

		// The community chest list scrolls only when swipe-to-scroll is on, using the shared paged
		// accumulator and direction, at most 3 rows per move. Up and cancel are handled together,
		// and only an unmoved up taps.
		if (mudclient.androidIsCommunityChestOpen()) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (communityChestListGesture && action == MotionEvent.ACTION_MOVE
				&& osConfig.C_SWIPE_TO_SCROLL_MODE != 0) {
				float scrollUnitsPerScreenPixel = gameUnitsPerScreenPixelY();
				float directionMult = osConfig.C_SWIPE_TO_SCROLL_MODE == 2 ? -1f : 1f;
				float rowsDelta = (directionMult * (lastAuctionTouchY - event.getY()) * scrollUnitsPerScreenPixel)
					/ PAGED_SCROLL_GAME_PIXELS_PER_STEP;
				lastAuctionTouchY = event.getY();
				int direction = rowsDelta > 0.05f ? 1
					: (rowsDelta < -0.05f ? -1 : 0);
				if (direction != 0 && pagedOverlayScrollDirection != 0 && direction != pagedOverlayScrollDirection) {
					pagedScrollAccumulator = 0f;
				}
				if (direction != 0) {
					pagedOverlayScrollDirection = direction;
				}
				int rows = (int) (pagedScrollAccumulator += rowsDelta);
				if (rows != 0) {
					rows = Math.max(-3, Math.min(3, rows));
					runScrollFromTouchStart(rows);
					pagedScrollAccumulator -= rows;
					scrolledOrRotatedSinceDown = true;
				}
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			} else if (action == MotionEvent.ACTION_DOWN) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				lastAuctionTouchY = event.getY();
			} else if (action == MotionEvent.ACTION_MOVE) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mudclient.currentMouseButtonDown = 0;
				if (action == MotionEvent.ACTION_UP && !movedSinceDown && !scrolledOrRotatedSinceDown) {
					mudclient.mouseX = downGameX;
					mudclient.mouseY = downGameY;
					dispatchPrimaryTapOnRelease();
				} else {
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
				}
				movedSinceDown = false;
				scrolledOrRotatedSinceDown = false;
				pagedScrollAccumulator = 0f;
				pagedOverlayScrollDirection = 0;
				lastPagedScrollStepAt = 0L;
				communityChestListGesture = false;
				clearRiftAnchorGestureOwnership();
				directTapUiGesture = false;
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
			} else {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				pagedScrollAccumulator = 0f;
				pagedOverlayScrollDirection = 0;
				lastPagedScrollStepAt = 0L;
				communityChestListGesture = false;
				clearRiftAnchorGestureOwnership();
				directTapUiGesture = false;
			}
			return true;
		}

		// The rift anchor owns input while open. Any event other than down whose tracked pointer
		// is gone drops ownership and clears buttons. The scrollbar follows the live mouse, the
		// list scrolls only after the slop is crossed, and an up that did not drag, move or scroll
		// taps.
		if (mudclient.androidIsRiftAnchorOpen()) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (action != MotionEvent.ACTION_DOWN) {
				int activePointer = activePointerId;
				if (activePointer < 0 || event.findPointerIndex(activePointer) < 0) {
					clearRiftAnchorGestureOwnership();
					mudclient.currentMouseButtonDown = 0;
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
					return true;
				}
			}
			if (action == MotionEvent.ACTION_MOVE) {
				if (riftAnchorScrollbarGesture) {
					mudclient.updateRiftAnchorScrollbarDrag(mudclient.mouseX, mudclient.mouseY);
					if (movedSinceDown) {
						scrolledOrRotatedSinceDown = true;
					}
					mudclient.currentMouseButtonDown = 0;
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
					return true;
				}
				if (riftAnchorListGesture && movedSinceDown
					&& osConfig.C_SWIPE_TO_SCROLL_MODE != 0) {
					float scrollUnitsPerScreenPixel = gameUnitsPerScreenPixelY();
					float directionMult = osConfig.C_SWIPE_TO_SCROLL_MODE == 2 ? -1f : 1f;
					float rowsDelta = (directionMult
						* (lastAuctionTouchY - event.getY()) * scrollUnitsPerScreenPixel)
						/ PAGED_SCROLL_GAME_PIXELS_PER_STEP;
					lastAuctionTouchY = event.getY();
					int direction = rowsDelta > 0.05f ? 1
						: (rowsDelta < -0.05f ? -1 : 0);
					if (direction != 0 && pagedOverlayScrollDirection != 0
						&& direction != pagedOverlayScrollDirection) {
						pagedScrollAccumulator = 0f;
					}
					if (direction != 0) {
						pagedOverlayScrollDirection = direction;
					}
					int rows = (int) (pagedScrollAccumulator += rowsDelta);
					if (rows != 0) {
						rows = Math.max(-3, Math.min(3, rows));
						runScrollFromTouchStart(rows);
						pagedScrollAccumulator -= rows;
						scrolledOrRotatedSinceDown = true;
					}
				}
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
			} else if (action == MotionEvent.ACTION_DOWN) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				lastAuctionTouchY = event.getY();
			} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
				// Ends the scrollbar drag first. A drag that moved the scrollbar counts as a drag,
				// so no tap is sent.
				boolean draggedScrollbar = mudclient.finishRiftAnchorScrollbarDrag();
				mudclient.currentMouseButtonDown = 0;
				if (action == MotionEvent.ACTION_UP
					&& !draggedScrollbar
					&& !movedSinceDown && !scrolledOrRotatedSinceDown) {
					mudclient.mouseX = downGameX;
					mudclient.mouseY = downGameY;
					dispatchPrimaryTapOnRelease();
				} else {
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
				}
				movedSinceDown = false;
				scrolledOrRotatedSinceDown = false;
				clearRiftAnchorGestureOwnership();
				directTapUiGesture = false;
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
			} else {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				clearRiftAnchorGestureOwnership();
				directTapUiGesture = false;
			}
			return true;
		}

		// A quest resize, or an editor panel drag begun on its header, holds button 1 during down
		// and move so the client can drag. Any other action releases it, ends ownership and returns
		// to IDLE.
		if (questResizeGesture || editorPanelDragGesture) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			mudclient.currentMouseButtonDown =
				(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) ? 1 : 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			if (mudclient.currentMouseButtonDown == 0) {
				questResizeGesture = false;
				editorPanelDragGesture = false;
				movedSinceDown = false;
				scrolledOrRotatedSinceDown = false;
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
			}
			return true;
		}

		// The world map owns input while open. Drags that started on the results or legend list
		// scroll them. Other presses hold button 1 so the map can pan. An up always sets the press
		// edge but clicks only when neither moved nor scrolled.
		if (mudclient.androidIsCustomWorldMapOpen()) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (worldMapResultsGesture && action == MotionEvent.ACTION_MOVE) {
				float scrollUnitsPerScreenPixel = gameUnitsPerScreenPixelY();
				worldMapResultsScrollAccumulator += ((lastWorldMapTouchY - event.getY()) * scrollUnitsPerScreenPixel)
					/ WORLD_MAP_RESULTS_SCROLL_GAME_PIXELS_PER_LINE;
				lastWorldMapTouchY = event.getY();
				if (movedSinceDown) {
					int lines = (int) worldMapResultsScrollAccumulator;
					if (lines != 0) {
						lines = Math.max(-12, Math.min(12, lines));
						mudclient.androidScrollCustomWorldMapSearchResults(lines);
						worldMapResultsScrollAccumulator -= lines;
					}
					scrolledOrRotatedSinceDown = true;
				}
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				return true;
			}
			if (worldMapLegendGesture && action == MotionEvent.ACTION_MOVE) {
				float scrollUnitsPerScreenPixel = gameUnitsPerScreenPixelY();
				worldMapLegendScrollAccumulator += ((lastWorldMapTouchY - event.getY()) * scrollUnitsPerScreenPixel)
					/ WORLD_MAP_RESULTS_SCROLL_GAME_PIXELS_PER_LINE;
				lastWorldMapTouchY = event.getY();
				if (movedSinceDown) {
					int lines = (int) worldMapLegendScrollAccumulator;
					if (lines != 0) {
						lines = Math.max(-12, Math.min(12, lines));
						mudclient.androidScrollCustomWorldMapLegend(lines);
						worldMapLegendScrollAccumulator -= lines;
					}
					scrolledOrRotatedSinceDown = true;
				}
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				return true;
			}
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				mudclient.currentMouseButtonDown = 1;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				return true;
			}
			if (action == MotionEvent.ACTION_UP) {
				mudclient.currentMouseButtonDown = 0;
				boolean scrolledList = (worldMapResultsGesture || worldMapLegendGesture)
					&& (movedSinceDown || scrolledOrRotatedSinceDown);
				mudclient.lastMouseButtonDown = AndroidModalInputPolicy.primaryTapLegacyEdge();
				mudclient.mouseButtonClick = (!scrolledList && !movedSinceDown) ? 1 : 0;
				movedSinceDown = false;
				scrolledOrRotatedSinceDown = false;
				worldMapResultsScrollAccumulator = 0f;
				worldMapLegendScrollAccumulator = 0f;
				worldMapResultsGesture = false;
				worldMapLegendGesture = false;
				return true;
			}
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			worldMapResultsScrollAccumulator = 0f;
			worldMapLegendScrollAccumulator = 0f;
			worldMapResultsGesture = false;
			worldMapLegendGesture = false;
			return true;
		}

		// A bank organize drag holds button 1 through down and move, and the release clicks only
		// when unmoved. A long press or an open menu ends the drag and clears the bank's drag
		// state, and the event then falls through to the menu handling below.
		if (bankOrganizeDragGesture) {
			if (movedSinceDown || longPressRightClickSent || mudclient.topMouseMenuVisible || mudclient.androidHasHoldChooseMenuVisible()) {
				cancelScheduledLongPress();
				isLongPress = false;
			}
			if (longPressRightClickSent || mudclient.topMouseMenuVisible || mudclient.androidHasHoldChooseMenuVisible()) {
				bankOrganizeDragGesture = false;
				if (mudclient.getBank() != null) {
					mudclient.getBank().clearTouchBankDrag();
				}
			} else {
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
					mudclient.currentMouseButtonDown = 1;
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
					return true;
				}
				if (action == MotionEvent.ACTION_UP) {
					mudclient.currentMouseButtonDown = 0;
					mudclient.lastMouseButtonDown = AndroidModalInputPolicy.primaryTapLegacyEdge();
					mudclient.mouseButtonClick = movedSinceDown ? 0 : 1;
					movedSinceDown = false;
					bankOrganizeDragGesture = false;
					questResizeGesture = false;
					return true;
				}
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				bankOrganizeDragGesture = false;
				questResizeGesture = false;
				return true;
			}
		}

		// In hold-and-choose mode, onSingleTapUp does nothing, so an unmoved release over a friend
		// message or friend add prompt is handled here.
		if (osConfig.C_HOLD_AND_CHOOSE && action == MotionEvent.ACTION_UP && !movedSinceDown
			&& mudclient.androidOpenFriendMessageIfHit(downGameX, downGameY)) {
			transitionToState(GestureState.IDLE);
			activePointerId = -1;
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			directTapUiGesture = false;
			return true;
		}
		if (osConfig.C_HOLD_AND_CHOOSE && action == MotionEvent.ACTION_UP && !movedSinceDown
			&& mudclient.androidOpenFriendAddPromptIfHit(downGameX, downGameY)) {
			transitionToState(GestureState.IDLE);
			activePointerId = -1;
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			directTapUiGesture = false;
			return true;
		}

		// Hold-and-choose release. An open menu or sent long press gets its selection through the
		// retry path. An unmoved, unscrolled release tries a prayer tap, then sends a primary tap,
		// at the down point for direct UI or trade items. A moved release only drops the pending
		// long press and goes on to the detector.
		if (osConfig.C_HOLD_AND_CHOOSE && action == MotionEvent.ACTION_UP) {
			if (longPressRightClickSent || mudclient.topMouseMenuVisible || mudclient.androidHasHoldChooseMenuVisible() || mudclient.androidHasTradeOrDuelAmountMenuVisible()) {
				int releaseX = mudclient.mouseX;
				int releaseY = mudclient.mouseY;
				int gen = touchGeneration;
				cancelScheduledLongPress();
				isLongPress = false;
				longPressRightClickSent = false;
				movedSinceDown = false;
				directTapUiGesture = false;
				tradeItemGesture = false;
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
				mudclient.currentMouseButtonDown = 0;
				releaseTopMenuSelectionWhenReady(releaseX, releaseY, gen, 10);
				return true;
			}
			if (!movedSinceDown && !scrolledOrRotatedSinceDown) {
				cancelScheduledLongPress();
				isLongPress = false;
				if (dispatchPrayerTapOnRelease()) {
					directTapUiGesture = false;
					tradeItemGesture = false;
					transitionToState(GestureState.IDLE);
					activePointerId = -1;
					return true;
				}
				if (directTapUiGesture || tradeItemGesture) {
					mudclient.mouseX = downGameX;
					mudclient.mouseY = downGameY;
				}
				dispatchPrimaryTapOnRelease();
				directTapUiGesture = false;
				tradeItemGesture = false;
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
				return true;
			}
			cancelScheduledLongPress();
			isLongPress = false;
		}

		// Unclaimed events go to the GestureDetector. When it reports the event handled, onTouch
		// returns false.
		if (gestureDetector.onTouchEvent(event)) {
			return false;
		}

		// Fallback for hold-and-choose events the detector did not handle. Down queues the long
		// press unless one is already pending or the touch is direct UI. Moves keep the right
		// button held once a menu is up, and up ends the gesture with a menu release, a drag end
		// or a primary tap.
		if (osConfig.C_HOLD_AND_CHOOSE) {
			if (action == MotionEvent.ACTION_DOWN) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				longPressRightClickSent = false;
				if (!directTapUiGesture && !isLongPress) {
					isLongPress = true;
					scheduleLongPress(touchGeneration);
				} else if (directTapUiGesture) {
					isLongPress = false;
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (longPressRightClickSent || mudclient.androidHasHoldChooseMenuVisible()) {
					mudclient.currentMouseButtonDown = 2;
				} else if (movedSinceDown) {
					mudclient.currentMouseButtonDown = 0;
					mudclient.lastMouseButtonDown = 0;
				} else {
					mudclient.currentMouseButtonDown = 0;
					mudclient.lastMouseButtonDown = 0;
				}
			} else if (action == MotionEvent.ACTION_UP) {
				cancelScheduledLongPress();
				isLongPress = false;
				// Direct UI and trade item taps go to the down point before the menu check, so a
				// menu release from such a touch also uses the down point.
				if ((directTapUiGesture || tradeItemGesture) && !movedSinceDown) {
					mudclient.mouseX = downGameX;
					mudclient.mouseY = downGameY;
				}
				if (longPressRightClickSent || mudclient.topMouseMenuVisible || mudclient.androidHasHoldChooseMenuVisible() || mudclient.androidHasTradeOrDuelAmountMenuVisible()) {
					int releaseX = mudclient.mouseX;
					int releaseY = mudclient.mouseY;
					int gen = touchGeneration;
					cancelScheduledLongPress();
					isLongPress = false;
					longPressRightClickSent = false;
					movedSinceDown = false;
					directTapUiGesture = false;
					tradeItemGesture = false;
					transitionToState(GestureState.IDLE);
					activePointerId = -1;
					mudclient.currentMouseButtonDown = 0;
					releaseTopMenuSelectionWhenReady(releaseX, releaseY, gen, 10);
					return true;
				}
				if (movedSinceDown) {
					mudclient.currentMouseButtonDown = 0;
					mudclient.lastMouseButtonDown = 0;
					movedSinceDown = false;
					directTapUiGesture = false;
					tradeItemGesture = false;
					transitionToState(GestureState.IDLE);
					activePointerId = -1;
					return true;
				}
				if (scrolledOrRotatedSinceDown) {
					mudclient.currentMouseButtonDown = 0;
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
					directTapUiGesture = false;
					tradeItemGesture = false;
					transitionToState(GestureState.IDLE);
					activePointerId = -1;
					return true;
				}
				dispatchPrimaryTapOnRelease();
				directTapUiGesture = false;
				tradeItemGesture = false;
				transitionToState(GestureState.IDLE);
				activePointerId = -1;
			}
		}

		return false;
	}

	/**
	 * Vertical view-pixel-to-game scale, computed against getGameHeight() + 12 as the logical
	 * height. All the vertical scroll conversions go through it.
	 */
	private float gameUnitsPerScreenPixelY() {
		return AndroidViewportScale.gameUnitsPerScreenPixelY(
			getHeight(),
			mudclient.getGameHeight() + 12
		);
	}

	private float gameUnitsPerScreenPixelX() {
		return AndroidViewportScale.gameUnitsPerScreenPixelX(
			getWidth(),
			mudclient.getGameWidth()
		);
	}

	private float gameUnitsPerScreenPixel() {
		return AndroidViewportScale.gameUnitsPerScreenPixel(
			getWidth(),
			getHeight(),
			mudclient.getGameWidth(),
			mudclient.getGameHeight() + 12
		);
	}

	/**
	 * View size in pixels as float. It is 0 before layout, which screenToGameX and screenToGameY
	 * guard against.
	 */
	private float getHeight() {
		return view.getHeight();
	}

	private float getWidth() {
		return view.getWidth();
	}
}

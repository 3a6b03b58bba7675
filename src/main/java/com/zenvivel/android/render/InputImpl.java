/*
 * Translates Android touch, pinch, hardware key and soft-keyboard input into the polled mouse, key
 * and text fields of mudclient, which the game loop reads later. onTouch is the entry point for
 * touches: it maps each sample into game coordinates and ends pinches and cancels. Surfaces that
 * take over the press (inventory lock hold, settings, the world map, bank drag) are handled before
 * the GestureDetector, whose onSingleTapUp and onScroll produce clicks, camera rotation and scroll
 * steps. Long-press right clicks and delayed menu releases run on a main-looper Handler, and a
 * touchGeneration counter that rises on every down, cancel and pinch frame makes stale callbacks
 * do nothing. Key events and IME commits all end in handleClientKey, which forwards each character
 * and mirrors it into the client's text buffers.
 */
package com.zenvivel.android.render;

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

import java.util.Timer;
import java.util.TimerTask;

import orsc.Config;
import orsc.graphics.two.Fonts;
import orsc.mudclient;
import orsc.osConfig;

/**
 * Implements the gesture, key and touch listener interfaces and registers itself on the view.
 * Per-gesture fields below are reset on each ACTION_DOWN, on a cancel or lifted second finger, and
 * on two-finger frames.
 */
public class InputImpl implements GestureDetector.OnGestureListener, View.OnKeyListener, View.OnTouchListener {
	private final mudclient mudclient;
	private final View view;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleGestureDetector;
	private final AudioManager audioManager;

	/**
	 * Runs the scheduled long press, the retried top-menu release and the 100 ms key-flag resets,
	 * all on the main looper.
	 */
	private final Handler longPressHandler;
	/**
	 * The single scheduled long-press runnable, or null when none is pending;
	 * cancelScheduledLongPress removes it from the handler.
	 */
	private Runnable pendingLongPress;
	/**
	 * Set when a hold-and-choose press schedules a long press; triggerLongPressIfEligible refuses
	 * to fire unless it is true.
	 */
	private boolean isLongPress = false;
	/**
	 * True when a bank press started on a draggable bank item; such gestures keep the button held
	 * until release and skip the gesture detector.
	 */
	private boolean bankOrganizeDragGesture = false;
	/**
	 * Set by any pan handled in onScroll, by two-finger frames and by world-map result scrolling;
	 * a set flag blocks the long press and the tap on release.
	 */
	private boolean scrolledOrRotatedSinceDown = false;
	private boolean pinchZooming = false;
	/**
	 * Refreshed on every pinch event; single-finger samples within POST_PINCH_GUARD_MS of it are
	 * swallowed.
	 */
	private long lastPinchZoomMs = 0L;
	/**
	 * Fractional camera rotation left over between samples, so slow swipes still add up to whole
	 * rotation steps.
	 */
	private float cameraSwipeAccum = 0f;
	/** Taps before this time are ignored after a two-finger gesture. */
	private long suppressTapUntilMs = 0L;
	/** On-screen pixels — must be set for every {@link MotionEvent#ACTION_DOWN}. */
	private float downX = 0f;
	private float downY = 0f;
	/** Game-space coords at finger-down; kept fixed so touch jitter does not change hit targets. */
	private int downGameX = 0;
	private int downGameY = 0;
	/** True once the finger-down position moved past touch slop during this gesture. */
	private boolean movedSinceDown = false;
	private static final float DIRECT_UI_TAP_SLOP = 28f;
	private static final float DUEL_MENU_TAP_SLOP = 28f;
	private static final float CLAN_MENU_TAP_SLOP = 28f;
	private static final float TRADE_ITEM_TAP_SLOP = 28f;
	/**
	 * Squared, 28 px gives 784 px², the looser slop used for settings, direct UI taps, trade
	 * items, the message tab bar, duel and clan menus.
	 */
	private static final float SETTINGS_MENU_TAP_SLOP = 28f;
	private static final float MESSAGE_TAB_TAP_SLOP = 28f;
	/**
	 * Floor for the device slop, so a device reporting a tiny touch slop still tolerates 14 px of
	 * wobble.
	 */
	private static final float MIN_TAP_SLOP = 14f;
	/**
	 * Game pixels of finger travel per message-box line; with uiScale 0.5, 10 screen px of drag is
	 * 5 game px, which is one line.
	 */
	private static final float MESSAGE_SCROLL_GAME_PIXELS_PER_LINE = 5f;
	/**
	 * Paged overlays step at most once per 10 game pixels of travel and once per
	 * PAGED_SCROLL_STEP_INTERVAL_MS.
	 */
	private static final float PAGED_SCROLL_GAME_PIXELS_PER_STEP = 10f;
	private static final float PANEL_SCROLL_GAME_PIXELS_PER_LINE = 3.5f;
	private static final float WORLD_MAP_RESULTS_SCROLL_GAME_PIXELS_PER_LINE = 5f;
	/**
	 * Rotation units per screen pixel; a 30 px horizontal drag gives 10.2, which rounds to 10
	 * rotation steps.
	 */
	private static final float CAMERA_ROTATE_UNITS_PER_PIXEL = 0.34f;
	/**
	 * A single-character IME commit followed within this many ms by a key event for the same
	 * character drops the key event.
	 */
	private static final long IME_DUPLICATE_GUARD_MS = 140L;
	private static final long PAGED_SCROLL_STEP_INTERVAL_MS = 35L;
	/**
	 * After a pinch ends, single-finger DOWN, MOVE and UP samples are ignored for this long so the
	 * lifting fingers do not tap or drag.
	 */
	private static final long POST_PINCH_GUARD_MS = 160L;
	/**
	 * Squared so the move test compares dx*dx + dy*dy without a square root.
	 */
	private final float tapSlopSquared;
	/**
	 * Time and text of the last IME commit, read by shouldSuppressDuplicateImeKey.
	 */
	private long lastImeCommitMs = 0L;
	private String lastImeCommitText = "";

	/**
	 * Set once the long press has reported button 2 for this press; later moves and scrolls then
	 * leave the opened menu alone.
	 */
	private boolean longPressRightClickSent = false;
	/**
	 * Direction of the first paged step in this gesture, 0 before any step; later steps in the
	 * other direction are ignored.
	 */
	private int pagedOverlayScrollDirection = 0;
	private float pagedScrollAccumulator = 0f;
	private float panelScrollAccumulator = 0f;
	private float worldMapResultsScrollAccumulator = 0f;
	/**
	 * Previous raw Y of a world-map results drag, so each move scrolls by its own delta instead of
	 * the total since down.
	 */
	private float lastWorldMapTouchY = 0f;
	private boolean worldMapResultsGesture = false;
	/**
	 * Uptime of the last paged scroll step, 0 at finger-down so the first step is not rate
	 * limited.
	 */
	private long lastPagedScrollStepAt = 0L;
	/** True while the press holds the inventory lock. */
	private boolean inventoryTabHoldGesture = false;
	/** True when the press began on a direct on-screen game UI target. */
	private boolean directTapUiGesture = false;
	/** True when the press began on a trade item action area. */
	private boolean tradeItemGesture = false;
	/**
	 * Uptime at finger-down; the long press fires only once the configured delay has passed since
	 * it.
	 */
	private long touchDownAtMs = 0L;
	/**
	 * Bumped on every down, cancel, lifted pointer and two-finger frame; runnables carry the value
	 * they were scheduled with and quit when it no longer matches.
	 */
	private int touchGeneration = 0;
	/**
	 * Fractional message-box lines carried between scroll samples.
	 */
	private float messageScrollAccumulator = 0f;

	public InputImpl(final mudclient mc, View view) {
		this.mudclient = mc;
		this.view = view;
		// Device touch slop times 1.5, never below 14; a reported slop of 16 px gives 24 px and
		// tapSlopSquared 576.
		float scaledSlop = Math.max(MIN_TAP_SLOP,
			ViewConfiguration.get(view.getContext()).getScaledTouchSlop() * 1.5f);
		this.tapSlopSquared = scaledSlop * scaledSlop;
		gestureDetector = new GestureDetector(view.getContext(), this);
		// Pinch handling: no pinch starts while the soft keyboard is shown, and each scale factor
		// is passed straight to the client's zoom.
		scaleGestureDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				if (osConfig.F_SHOWING_KEYBOARD) {
					return false;
				}
				pinchZooming = true;
				lastPinchZoomMs = SystemClock.uptimeMillis();
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (!osConfig.F_SHOWING_KEYBOARD) {
					mc.androidApplyPinchZoom(detector.getScaleFactor());
					lastPinchZoomMs = SystemClock.uptimeMillis();
				}
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// The end time is recorded too, so the post-pinch guard still covers the samples
				// that follow the pinch.
				pinchZooming = false;
				lastPinchZoomMs = SystemClock.uptimeMillis();
			}
		});
		audioManager = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);
		// Uses the main looper so posted runnables run on the same thread as the touch and key
		// callbacks that share these fields.
		longPressHandler = new Handler(view.getContext().getMainLooper());
		view.setOnTouchListener(this);
		view.setOnKeyListener(this);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Only outside hold-and-choose mode. Width divisor example: a 1024 px view over a 512 px
		// game gives 2.0, so x 300 maps to mouseX 150; height uses game height plus 12 rows.
		if (!osConfig.C_HOLD_AND_CHOOSE) {
			mudclient.mouseX = (int) (e.getX() / (getWidth() / mudclient.getGameWidth()));
			mudclient.mouseY = (int) (e.getY() / (getHeight() / (mudclient.getGameHeight() + 12)));
		}
		// Returning false makes GestureDetector report the down as unhandled, so onTouch goes on
		// to its own down handling.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// Outside hold-and-choose mode a held press reports button 2 at the finger position, the
		// same button value the long press uses.
		if (!osConfig.C_HOLD_AND_CHOOSE) {
			mudclient.mouseX = (int) (e.getX() / (getWidth() / mudclient.getGameWidth()));
			mudclient.mouseY = (int) (e.getY() / (getHeight() / (mudclient.getGameHeight() + 12)));
			mudclient.currentMouseButtonDown = 2;
			mudclient.lastMouseButtonDown = mudclient.currentMouseButtonDown;
			mudclient.lastMouseAction = 0;
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (!osConfig.C_HOLD_AND_CHOOSE) {
			// Confident UI taps should land exactly where they were pressed, even
			// if a tiny wobble makes Android's tap release sample a neighboring row.
			if (mudclient.androidIsDirectTapUi(downGameX, downGameY) && !movedSinceDown) {
				mudclient.mouseX = downGameX;
				mudclient.mouseY = downGameY;
			} else {
				mudclient.mouseX = (int) (e.getX() / (getWidth() / mudclient.getGameWidth()));
				mudclient.mouseY = (int) (e.getY() / (getHeight() / (mudclient.getGameHeight() + 12)));
			}
			dispatchPrimaryTapOnRelease();
			return true;
		}
		return false;
	}

	/**
	 * Reports a primary click on release, unless the rapid ground-item take capture consumes the tap.
	 */
	private void dispatchPrimaryTapOnRelease() {
		// When the rapid ground-take capture consumes the tap, the release is still reported but
		// with no click, so the tap is not applied twice.
		boolean rapidTapConsumed = mudclient.captureRapidGroundTakeTap(1, mudclient.mouseX, mudclient.mouseY);
		mudclient.currentMouseButtonDown = 0;
		mudclient.lastMouseButtonDown = rapidTapConsumed ? 0 : 1;
		mudclient.mouseButtonClick = rapidTapConsumed ? 0 : 1;
		mudclient.lastMouseAction = 0;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Long-press is handled directly in onTouch for stable right-click menu behavior.
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Once a menu is open or the long press has fired, drags are swallowed so they cannot
		// rotate or scroll behind the menu.
		if (mudclient.topMouseMenuVisible || longPressRightClickSent) {
			return true;
		}
		// Ignore pans while the soft keyboard is showing.
		if (osConfig.F_SHOWING_KEYBOARD) {
			return true;
		}
		if (mudclient.androidIsCustomWorldMapOpen()) {
			// The fullscreen map takes no drags; the world behind it must not move.
			return true;
		}
		// Marks the gesture as a drag so the release does not become a tap or long press.
		scrolledOrRotatedSinceDown = true;

		float absX = Math.abs(distanceX);
		float absY = Math.abs(distanceY);
		// Game rows per screen pixel, the inverse of the height mapping; a 692 px view over 334 +
		// 12 rows gives 0.5. Height is clamped to 1 to avoid dividing by zero.
		float uiScale = (float) (mudclient.getGameHeight() + 12) / (float) Math.max(1, getHeight());
		int startY = (int) (e1.getY() * uiScale);
		int endY = (int) (e2.getY() * uiScale);
		// The message band is the 72 game rows ending at getGameHeight; with height 334 that is
		// rows 262 to 334, tested at both the start and current sample.
		int messageBandTop = mudclient.getGameHeight() - 72;
		boolean touchesMessageBox = (startY >= messageBandTop && startY <= mudclient.getGameHeight())
			|| (endY >= messageBandTop && endY <= mudclient.getGameHeight());

		boolean onMessageTabScroll = mudclient.hasScroll(mudclient.messageTabSelected) && touchesMessageBox;
		boolean blockingMapLikeUi = (mudclient.highscoresInterface != null && mudclient.highscoresInterface.isVisible())
			|| (mudclient.npcDatabaseInterface != null && mudclient.npcDatabaseInterface.isVisible())
			|| (mudclient.groundItemFilterInterface != null && mudclient.groundItemFilterInterface.isVisible())
			|| (mudclient.commandCenterInterface != null && mudclient.commandCenterInterface.isVisible());
		boolean blockingDeathItemMenu = Config.S_ITEMS_ON_DEATH_MENU
			&& mudclient.lostOnDeathInterface != null
			&& mudclient.lostOnDeathInterface.isVisible();
		// The death-item menu counts as a paged overlay only when the press began inside it;
		// elsewhere it may still allow camera rotation.
		boolean touchInDeathItemMenu = blockingDeathItemMenu
			&& mudclient.lostOnDeathInterface.containsPoint(downGameX, downGameY);
		boolean allowDeathItemMenuCameraRotate = blockingDeathItemMenu
			&& !blockingMapLikeUi
			&& mudclient.lostOnDeathInterface.allowsCameraRotationAt(downGameX, downGameY);
		boolean pagedModalOverlay = blockingMapLikeUi || touchInDeathItemMenu;
		boolean messageTabsVisible = mudclient.showUiTab != 0;
		// Total vertical travel of 70 screen pixels since down; once reached, world pans stop
		// rotating for the rest of the drag.
		boolean hasVerticalFling = Math.abs(e2.getY() - e1.getY()) >= 70f;
		// A move counts as horizontal when it is at least 1.5 px and 15% larger than the vertical
		// part; 3 px across by 2 px down passes because 3 is at least 2.3.
		boolean rotateIsHorizontal = absX >= 1.5f && absX >= absY * 1.15f;
		// Reads as (not on a scrollable message tab and no tabs showing) or scroll mode 0.
		boolean scrollWithPanDrag = !onMessageTabScroll && !messageTabsVisible || osConfig.C_SWIPE_TO_SCROLL_MODE == 0;
		boolean blocksWorldPanDrag = pagedModalOverlay
			|| (Config.S_SPAWN_AUCTION_NPCS && mudclient.auctionHouse.isVisible())
			|| (mudclient.onlineList.isVisible() && mudclient.onlineList.containsPoint(mudclient.mouseX, mudclient.mouseY))
			|| (Config.S_WANT_SKILL_MENUS && mudclient.skillGuideInterface.isVisible())
			|| (Config.S_WANT_QUEST_MENUS && mudclient.questGuideInterface.isVisible())
			|| mudclient.clan.getClanInterface().isVisible()
			|| mudclient.party.getPartyInterface().isVisible()
			|| mudclient.experienceConfigInterface.isVisible()
			|| mudclient.ironmanInterface.isVisible()
			|| mudclient.achievementInterface.isVisible()
			|| (Config.S_WANT_SKILL_MENUS && mudclient.doSkillInterface.isVisible())
			|| mudclient.territorySignupInterface.isVisible()
			|| mudclient.isShowDialogBank();

		// Rotation has first priority whenever no overlay blocks the world (or the death menu
		// allows it), the drag is not on the message box and the inventory lock permits it.
		if ((!blocksWorldPanDrag || allowDeathItemMenuCameraRotate)
			&& !onMessageTabScroll
			&& mudclient.canRotateCameraBehindLockedInventory(downGameX, downGameY)
			&& osConfig.C_SWIPE_TO_ROTATE_MODE != 0
			&& rotateIsHorizontal) {
			int sign = osConfig.C_SWIPE_TO_ROTATE_MODE == 2 ? -1 : 1;
			handleCameraSwipe(sign * distanceX);
			return true;
		}

		// World pans that are not scrolls: vertical motion only clears the rotation remainder, and
		// horizontal motion rotates if rotation is enabled.
		if (!blocksWorldPanDrag && scrollWithPanDrag) {
			if (hasVerticalFling) {
				cameraSwipeAccum = 0f;
				return true;
			}

			if (osConfig.C_SWIPE_TO_ROTATE_MODE != 0 && rotateIsHorizontal) {
				int sign = osConfig.C_SWIPE_TO_ROTATE_MODE == 2 ? -1 : 1;
				handleCameraSwipe(sign * distanceX);
			} else {
				cameraSwipeAccum = 0f;
			}
			return true;
		}

		if (osConfig.C_SWIPE_TO_SCROLL_MODE != 0) {
			int sign = osConfig.C_SWIPE_TO_SCROLL_MODE == 2 ? -1 : 1;
			if (onMessageTabScroll) {
				// Example: 20 screen px at uiScale 0.5 is 10 game px, which is 2 lines; steps are
				// clamped to ±8 per sample and only the whole steps are subtracted.
				messageScrollAccumulator += sign * distanceY * uiScale / MESSAGE_SCROLL_GAME_PIXELS_PER_LINE;
				int steps = (int) messageScrollAccumulator;
				if (steps != 0) {
					steps = Math.max(-8, Math.min(8, steps));
					mudclient.runMessageScroll(steps);
					messageScrollAccumulator -= steps;
				}
			} else if (pagedModalOverlay) {
				messageScrollAccumulator = 0f;
				panelScrollAccumulator = 0f;
				// The paged accumulator is in game pixels, not lines; returning on a reversed step
				// leaves it untouched so a back-and-forth wobble cannot flip pages.
				pagedScrollAccumulator += sign * distanceY * uiScale;
				if (Math.abs(pagedScrollAccumulator) >= PAGED_SCROLL_GAME_PIXELS_PER_STEP
					&& SystemClock.uptimeMillis() - lastPagedScrollStepAt >= PAGED_SCROLL_STEP_INTERVAL_MS) {
					int steps = pagedScrollAccumulator > 0f ? 1 : -1;
					if (pagedOverlayScrollDirection == 0) {
						pagedOverlayScrollDirection = steps;
					} else if (steps != pagedOverlayScrollDirection) {
						return true;
					}
					runScrollFromTouchStart(steps);
					pagedScrollAccumulator -= steps * PAGED_SCROLL_GAME_PIXELS_PER_STEP;
					lastPagedScrollStepAt = SystemClock.uptimeMillis();
				}
			} else {
				messageScrollAccumulator = 0f;
				pagedScrollAccumulator = 0f;
				// Panels scroll one line per 3.5 game px, so 14 game px gives 4 lines; at most 12
				// per sample.
				panelScrollAccumulator += sign * distanceY * uiScale / PANEL_SCROLL_GAME_PIXELS_PER_LINE;
				int steps = (int) panelScrollAccumulator;
				if (steps != 0) {
					steps = Math.max(-12, Math.min(12, steps));
					runScrollFromTouchStart(steps);
					panelScrollAccumulator -= steps;
				}
			}
		}
		// Any drag that reached this point is not a rotation, so a pending rotation remainder is
		// dropped.
		cameraSwipeAccum = 0f;
		return true;
	}

	/**
	 * Scroll panels hit-test using {@code mouse*}. Android sends move/drag samples as the finger moves,
	 * so the live hover position is a tiny step ahead of the finger-down position. While scrolling a panel we
	 * intentionally freeze hover at the finger-down position, then restore live hover for the next drag sample.
	 */
	private void runScrollFromTouchStart(int steps) {
		int oldX = mudclient.mouseX;
		int oldY = mudclient.mouseY;
		// The finally block restores the live position even if runScroll throws.
		try {
			mudclient.mouseX = downGameX;
			mudclient.mouseY = downGameY;
			mudclient.runScroll(steps);
		} finally {
			mudclient.mouseX = oldX;
			mudclient.mouseY = oldY;
		}
	}

	private void handleCameraSwipe(float distanceX) {
		// Samples under 0.65 px are dropped so finger jitter does not slowly drift the camera.
		if (Math.abs(distanceX) < 0.65f) {
			return;
		}
		// Example: 10 px adds 3.4, rounds to 3 steps, leaving 0.4 for the next sample; steps are
		// capped at ±10 per sample.
		cameraSwipeAccum += distanceX * CAMERA_ROTATE_UNITS_PER_PIXEL;
		int steps = Math.round(cameraSwipeAccum);
		if (steps != 0) {
			if (steps > 10) steps = 10;
			else if (steps < -10) steps = -10;
			mudclient.androidDragCameraRotation(steps);
			cameraSwipeAccum -= steps;
		}
	}

	private boolean releaseTopMenuSelection() {
		// Reports whether the client accepted a top-menu release at the current mouse position.
		return mudclient.queueAndroidTopMenuRelease(mudclient.mouseX, mudclient.mouseY);
	}

	private void releaseTopMenuSelectionWhenReady(final int releaseX, final int releaseY, final int generation,
		final int attemptsRemaining) {
		// A newer touch has started since this retry was scheduled, so the old release must not
		// select anything.
		if (generation != touchGeneration) {
			return;
		}
		// Stops once the client accepts the release or retries run out; otherwise tries again in
		// 16 ms, so a first call with 8 makes at most 9 attempts over about 128 ms.
		if (mudclient.queueAndroidTopMenuRelease(releaseX, releaseY) || attemptsRemaining <= 0) {
			return;
		}

		longPressHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					releaseTopMenuSelectionWhenReady(releaseX, releaseY, generation, attemptsRemaining - 1);
				}
			}, 16L);
	}

	private boolean isSettingsTouchModal() {
		return mudclient.settingsInterface != null && mudclient.settingsInterface.isVisible();
	}

	private void cancelScheduledLongPress() {
		// Safe to call repeatedly; with nothing pending it does nothing.
		if (pendingLongPress != null) {
			longPressHandler.removeCallbacks(pendingLongPress);
			pendingLongPress = null;
		}
	}

	private boolean triggerLongPressIfEligible(int generation, long now) {
		// The long press fires only for the current press, outside direct UI taps, while armed,
		// before any movement or drag, and only once per press.
		if (generation != touchGeneration || directTapUiGesture || !isLongPress || movedSinceDown
			|| scrolledOrRotatedSinceDown || longPressRightClickSent || mudclient.topMouseMenuVisible) {
			return false;
		}
		int longPressDelay = getActiveLongPressDelayMillis();
		// Also called on release, where this check keeps a release that comes before the
		// configured delay from turning into a right click.
		if (now - touchDownAtMs < longPressDelay) {
			return false;
		}
		// The right click is reported at the frozen finger-down point with button 2 held; onTouch
		// later releases the menu choice.
		longPressRightClickSent = true;
		mudclient.mouseX = downGameX;
		mudclient.mouseY = downGameY;
		mudclient.currentMouseButtonDown = 2;
		mudclient.lastMouseButtonDown = mudclient.currentMouseButtonDown;
		return true;
	}

	private int getActiveLongPressDelayMillis() {
		return osConfig.getLongPressDelayMillis();
	}

	private void scheduleLongPress(final int generation) {
		// Cancels first so at most one long press is pending; the runnable keeps the generation it
		// was scheduled for.
		cancelScheduledLongPress();
		pendingLongPress = new Runnable() {
			@Override
			public void run() {
				pendingLongPress = null;
				triggerLongPressIfEligible(generation, SystemClock.uptimeMillis());
			}
		};
		longPressHandler.postDelayed(pendingLongPress, getActiveLongPressDelayMillis());
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Volume keys: mode 0 holds keyLeft or keyRight while pressed, mode 1 holds keyUp or
		// keyDown only with custom camera controls or zoom toggle, mode 2 changes the music volume
		// with the system UI.
		if (osConfig.C_VOLUME_FUNCTION == 0) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				mudclient.keyLeft = event.getAction() == KeyEvent.ACTION_DOWN;
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				mudclient.keyRight = event.getAction() == KeyEvent.ACTION_DOWN;
				return true;
			}
		} else if (osConfig.C_VOLUME_FUNCTION == 1) {
			if (mudclient.useCustomCameraControls() || Config.S_ZOOM_VIEW_TOGGLE) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					mudclient.keyUp = event.getAction() == KeyEvent.ACTION_DOWN;
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					mudclient.keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
					return true;
				}
			}
		} else if (osConfig.C_VOLUME_FUNCTION == 2) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				return true;
			}
		}

		// Keys the volume modes do not consume, including volume keys in mode 1 without camera
		// controls, fall through to character handling.
		int c = event.getUnicodeChar();
		String characters = event.getCharacters();
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Delete is sent as 8, the value handleClientKey treats as backspace.
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				c = 8;
			}
			// Special keys are checked before the duplicate guard, so arrow and page flags are set
			// even when the character is suppressed.
			checkSpecialKeys(keyCode, characters);
			if (shouldSuppressDuplicateImeKey(c)) {
				return true;
			}
			handleClientKey(c);
			return true;
		}

		// Key releases and other actions are left unhandled.
		return false;
	}

	public boolean handleImeText(CharSequence text) {
		// Null or empty commits are reported as handled and change nothing.
		if (text == null || text.length() == 0) {
			return true;
		}
		String commit = stripAutoSpaceAfterCommandPrefix(text.toString());
		if (commit.length() == 0) {
			return true;
		}
		// Recorded before dispatch so a matching key event arriving right after is caught by
		// shouldSuppressDuplicateImeKey.
		lastImeCommitText = commit;
		lastImeCommitMs = SystemClock.uptimeMillis();
		for (int i = 0; i < commit.length(); i++) {
			char c = commit.charAt(i);
			// Both newline forms become 10, the enter value handleClientKey uses to commit input.
			if (c == '\n' || c == '\r') {
				handleClientKey(10);
			} else {
				handleClientKey(c);
			}
		}
		return true;
	}

	public boolean handleImeBackspace(int amount) {
		if (amount <= 0) {
			return true;
		}
		// At most 32 backspaces per call; 100 becomes 32.
		amount = Math.max(1, Math.min(32, amount));
		for (int i = 0; i < amount; i++) {
			handleClientKey(8);
		}
		return true;
	}

	public boolean handleImeEnter() {
		handleClientKey(10);
		return true;
	}

	public boolean isDirectChatInputActive() {
		return mudclient.androidIsDirectChatInputActive();
	}

	public boolean isPersistentDirectTextInputActive() {
		return mudclient.androidIsPersistentDirectTextInputActive();
	}

	public String getDirectChatInputText() {
		return mudclient.androidGetDirectChatInputText();
	}

	public boolean replaceDirectChatInput(CharSequence text) {
		return mudclient.androidReplaceDirectChatInput(text);
	}

	public String cleanDirectChatInput(CharSequence text) {
		return mudclient.androidCleanDirectChatInput(text);
	}

	public boolean handleImeKeyEvent(KeyEvent event) {
		// A null event is reported as handled; others go through onKey as if they came from the
		// view.
		if (event == null) {
			return true;
		}
		return onKey(view, event.getKeyCode(), event);
	}

	private String stripAutoSpaceAfterCommandPrefix(String commit) {
		// Only leading spaces are removed and only when the entry holds exactly "::"; a commit "
		// home" then becomes "home", and one made only of spaces becomes empty.
		if (commit.length() == 0 || commit.charAt(0) != ' ' || !isAtBareCommandPrefix()) {
			return commit;
		}
		int skip = 0;
		while (skip < commit.length() && commit.charAt(skip) == ' ') {
			skip++;
		}
		return commit.substring(skip);
	}

	private boolean isAtBareCommandPrefix() {
		return "::".equals(mudclient.getCurrentMessageEntryText())
			|| "::".equals(mudclient.inputTextCurrent);
	}

	private boolean shouldSuppressDuplicateImeKey(int c) {
		// Example: an IME commit of "a" at time t suppresses a key 'a' at t+100 but not at t+150;
		// multi-character commits never suppress.
		return c > 0
			&& lastImeCommitText.length() == 1
			&& lastImeCommitText.charAt(0) == (char) c
			&& SystemClock.uptimeMillis() - lastImeCommitMs < IME_DUPLICATE_GUARD_MS;
	}

	private boolean isInputFilterChar(int c) {
		// Linear scan of the font's accepted input characters.
		for (int i = 0; i < Fonts.inputFilterChars.length(); i++) {
			if (Fonts.inputFilterChars.charAt(i) == c) {
				return true;
			}
		}
		return false;
	}

	private void handleClientKey(int c) {
		boolean inputChar = isInputFilterChar(c);
		// The client sees every key first; the lines after mirror it into the short input buffer
		// (20 chars) and the chat buffer (80 chars).
		mudclient.handleKeyPress((byte) 126, c);
		if (inputChar && mudclient.inputTextCurrent.length() < 20) {
			mudclient.inputTextCurrent = mudclient.inputTextCurrent + (char) c;
		}
		if (inputChar && mudclient.chatMessageInput.length() < 80) {
			mudclient.chatMessageInput = mudclient.chatMessageInput + (char) c;
		}
		// Backspace trims one character from each buffer that is not empty.
		if (c == 8 && mudclient.inputTextCurrent.length() > 0) {
			mudclient.inputTextCurrent =
				mudclient.inputTextCurrent.substring(0, mudclient.inputTextCurrent.length() - 1);
		}
		if (c == 8 && mudclient.chatMessageInput.length() > 0) {
			mudclient.chatMessageInput =
				mudclient.chatMessageInput.substring(0, mudclient.chatMessageInput.length() - 1);
		}
		// Enter copies both buffers to their final fields but leaves the current text as is.
		if (c == 10 || c == 13) {
			mudclient.inputTextFinal = mudclient.inputTextCurrent;
			mudclient.chatMessageInputCommit = mudclient.chatMessageInput;
		}
	}

	public void checkSpecialKeys(int keyChar, String character) {
		// Each check matches either a key code or the IME character string, which may be null for
		// plain key events.
		if (keyChar == 131 || character != null && character.equalsIgnoreCase("¹")) {
			mudclient.interlace = !mudclient.interlace;
		}
		if (keyChar == 21 || character != null && character.equalsIgnoreCase("←")) {
			mudclient.keyLeft = true;
			// Each arrow or page key sets its flag and clears it after 100 ms on the main
			// looper, so a single key event acts like a short hold.
			longPressHandler.postDelayed(new TimerTask() {
				@Override
				public void run() {
					mudclient.keyLeft = false;
				}
			}, 100);
		}
		if (keyChar == 22 || character != null && character.equalsIgnoreCase("→")) {
			mudclient.keyRight = true;
			longPressHandler.postDelayed(new TimerTask() {
				@Override
				public void run() {
					mudclient.keyRight = false;
				}
			}, 100);
		}
		if (keyChar == 19 || character != null && character.equalsIgnoreCase("↑")) {
			mudclient.keyUp = true;
			longPressHandler.postDelayed(new TimerTask() {
				@Override
				public void run() {
					mudclient.keyUp = false;
				}
			}, 100);
		}
		if (keyChar == 20 || character != null && character.equalsIgnoreCase("↓")) {
			mudclient.keyDown = true;
			longPressHandler.postDelayed(new TimerTask() {
				@Override
				public void run() {
					mudclient.keyDown = false;
				}
			}, 100);
		}
		// Page flags are set from key codes only, with the same 100 ms reset as the arrows.
		if (keyChar == 92) {
			mudclient.pageUp = true;
			longPressHandler.postDelayed(new TimerTask() {
				@Override
				public void run() {
					mudclient.pageUp = false;
				}
			}, 100);
		}
		if (keyChar == 93) {
			mudclient.pageDown = true;
			longPressHandler.postDelayed(new TimerTask() {
				@Override
				public void run() {
					mudclient.pageDown = false;
				}
			}, 100);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Every sample is mapped first, so the mouse tracks the finger even on branches that
		// return early.
		mudclient.mouseX = (int) (event.getX() / (getWidth() / mudclient.getGameWidth()));
		mudclient.mouseY = (int) (event.getY() / (getHeight() / (mudclient.getGameHeight() + 12)));
		mudclient.lastMouseAction = 0;
		int action = event.getActionMasked();
		long now = SystemClock.uptimeMillis();

		// A lifted second finger or a cancelled gesture ends any pinch and drops the press.
		if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
			clearScrollAccumulators();
			cancelScheduledLongPress();
			// Bumping the generation voids any pending long press and any queued menu-release
			// retry.
			touchGeneration++;
			mudclient.cancelAndroidInventoryLockHold();
			inventoryTabHoldGesture = false;
			directTapUiGesture = false;
			tradeItemGesture = false;
			// A cancel copy resets the scale detector; the copy is recycled because it came from
			// obtain.
			MotionEvent cancelEvent = MotionEvent.obtain(event);
			cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
			scaleGestureDetector.onTouchEvent(cancelEvent);
			cancelEvent.recycle();
			pinchZooming = false;
			lastPinchZoomMs = now;
			// Taps are suppressed for 180 ms, and movedSinceDown is forced true so a later release
			// is not a click.
			suppressTapUntilMs = now + 180L;
			cameraSwipeAccum = 0f;
			movedSinceDown = true;
			isLongPress = false;
			longPressRightClickSent = false;
			bankOrganizeDragGesture = false;
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			return true;
		}

		boolean twoFingerGestureFrame = event.getPointerCount() >= 2
			|| action == MotionEvent.ACTION_POINTER_DOWN;
		if (twoFingerGestureFrame) {
			// A second finger turns the press into a pinch; drop any single-finger state.
			clearScrollAccumulators();
			cancelScheduledLongPress();
			// The generation bump stops a long press scheduled before the second finger landed.
			touchGeneration++;
			mudclient.cancelAndroidInventoryLockHold();
			inventoryTabHoldGesture = false;
			directTapUiGesture = false;
			tradeItemGesture = false;
			pinchZooming = true;
			scrolledOrRotatedSinceDown = true;
			scaleGestureDetector.onTouchEvent(event);
			lastPinchZoomMs = now;
			suppressTapUntilMs = now + 180L;
			movedSinceDown = true;
			// Two-finger frames go to the scale detector only, not the gesture detector.
			return true;
		}
		// Swallows while pinching, within 160 ms of pinch activity or before suppressTapUntilMs;
		// if a pinch event was at t=1000, a DOWN at 1100 is ignored and one at 1200 proceeds.
		if ((pinchZooming || now - lastPinchZoomMs < POST_PINCH_GUARD_MS || now < suppressTapUntilMs)
			&& (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN)) {
			// Single-pointer samples right after a pinch are swallowed so they do not turn into a drag or tap.
			if (action == MotionEvent.ACTION_UP) {
				// reset per-gesture state so next down starts clean.
				cancelScheduledLongPress();
				// Only the release clears hold and button state; swallowed downs and moves leave
				// them as they were.
				mudclient.cancelAndroidInventoryLockHold();
				inventoryTabHoldGesture = false;
				isLongPress = false;
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
			}
			return true;
		}

		// Hit tests for the whole gesture run once here, against the frozen game coordinates.
		if (action == MotionEvent.ACTION_DOWN) {
			cancelScheduledLongPress();
			touchGeneration++;
			touchDownAtMs = now;
			scrolledOrRotatedSinceDown = false;
			cameraSwipeAccum = 0f;
			messageScrollAccumulator = 0f;
			pagedOverlayScrollDirection = 0;
			pagedScrollAccumulator = 0f;
			panelScrollAccumulator = 0f;
			worldMapResultsScrollAccumulator = 0f;
			worldMapResultsGesture = false;
			lastPagedScrollStepAt = 0L;
			downX = event.getX();
			downY = event.getY();
			downGameX = mudclient.mouseX;
			downGameY = mudclient.mouseY;
			lastWorldMapTouchY = event.getY();
			worldMapResultsGesture = mudclient.androidIsCustomWorldMapSearchResultsHit(downGameX, downGameY);
			directTapUiGesture = mudclient.androidIsDirectTapUi(downGameX, downGameY);
			tradeItemGesture = mudclient.androidIsTradeItemActionArea(downGameX, downGameY);
			movedSinceDown = false;
			// A bank item drag start makes the gesture a bank drag, which also rules out the
			// inventory lock hold.
			bankOrganizeDragGesture = mudclient.isShowDialogBank()
				&& mudclient.getBank() != null
				&& mudclient.getBank().isTouchBankItemDragStart(mudclient.mouseX, mudclient.mouseY);
			// beginAndroidInventoryLockHold decides whether the inventory lock takes this press.
			inventoryTabHoldGesture = !isSettingsTouchModal()
				&& !bankOrganizeDragGesture
				&& mudclient.beginAndroidInventoryLockHold(downGameX, downGameY);
		} else if (action == MotionEvent.ACTION_MOVE) {
			// Treat short finger wobble as tap intent to keep hit-testing stable;
			// confident UI taps get a looser threshold so adjacent menu rows do not drift.
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			// Uses the looser 28 px slop on dense menus and direct UI targets, and the
			// device-based slop elsewhere.
			float slopSquared = isSettingsTouchModal() || directTapUiGesture || tradeItemGesture
				|| mudclient.androidIsMessageTabBarHit(downGameX, downGameY)
				|| mudclient.androidIsDuelModalOpen() || mudclient.clan.getClanInterface().isVisible()
				? SETTINGS_MENU_TAP_SLOP * SETTINGS_MENU_TAP_SLOP
				: tapSlopSquared;
			// After a right click or with a menu open, movement does not count, so a
			// hold-and-choose release can still pick a menu row.
			if (!longPressRightClickSent && !mudclient.topMouseMenuVisible
					&& (dx * dx + dy * dy) > slopSquared) {
				movedSinceDown = true;
				cancelScheduledLongPress();
			}
		}

		// An inventory hold consumes every event, reports no button while held, and never reaches
		// the gesture detector.
		if (inventoryTabHoldGesture) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (action == MotionEvent.ACTION_MOVE) {
				// A failed update ends the hold and marks the gesture moved, so the release makes
				// no click.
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
				boolean consumed = mudclient.finishAndroidInventoryLockHold();
				inventoryTabHoldGesture = false;
				mudclient.currentMouseButtonDown = 0;
				// The release clicks at the down point only if the hold did not consume it and the
				// finger stayed within slop.
				if (consumed || movedSinceDown) {
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
				} else {
					mudclient.mouseX = downGameX;
					mudclient.mouseY = downGameY;
					mudclient.lastMouseButtonDown = 1;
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

		// Settings is a modal touch surface; keep its tap targets at the finger-down point.
		if (isSettingsTouchModal()) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (action == MotionEvent.ACTION_DOWN) {
				mudclient.mouseX = downGameX;
				mudclient.mouseY = downGameY;
				mudclient.currentMouseButtonDown = 1;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				return true;
			}
			if (action == MotionEvent.ACTION_MOVE) {
				mudclient.mouseX = downGameX;
				mudclient.mouseY = downGameY;
				// The button stays held until the finger leaves the slop, then drops so the
				// release makes no click.
				mudclient.currentMouseButtonDown = movedSinceDown ? 0 : 1;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				return true;
			}
			if (action == MotionEvent.ACTION_UP) {
				mudclient.mouseX = downGameX;
				mudclient.mouseY = downGameY;
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = movedSinceDown ? 0 : 1;
				mudclient.mouseButtonClick = movedSinceDown ? 0 : 1;
				movedSinceDown = false;
				directTapUiGesture = false;
				return true;
			}
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			return true;
		}

		if (mudclient.androidIsCustomWorldMapOpen()) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			if (worldMapResultsGesture && action == MotionEvent.ACTION_MOVE) {
				float uiScale = (float) (mudclient.getGameHeight() + 12) / (float) Math.max(1, getHeight());
				// Finger up makes the delta positive; 20 px up at uiScale 0.5 is 10 game px, which
				// is 2 result lines.
				worldMapResultsScrollAccumulator += (lastWorldMapTouchY - event.getY()) * uiScale
					/ WORLD_MAP_RESULTS_SCROLL_GAME_PIXELS_PER_LINE;
				lastWorldMapTouchY = event.getY();
				// Distance accumulates from the start but scrolls only after the slop is passed,
				// so wobble does not scroll yet the first real move is not lost.
				if (movedSinceDown) {
					int steps = (int) worldMapResultsScrollAccumulator;
					if (steps != 0) {
						steps = Math.max(-12, Math.min(12, steps));
						mudclient.androidScrollCustomWorldMapSearchResults(steps);
						worldMapResultsScrollAccumulator -= steps;
					}
					scrolledOrRotatedSinceDown = true;
				}
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				return true;
			}
			// Other map touches hold button 1 and the release clicks, unless the finger moved or
			// the results were scrolled.
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				mudclient.currentMouseButtonDown = 1;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				return true;
			}
			if (action == MotionEvent.ACTION_UP) {
				mudclient.currentMouseButtonDown = 0;
				boolean resultsScrolled = worldMapResultsGesture
					&& (movedSinceDown || scrolledOrRotatedSinceDown);
				mudclient.lastMouseButtonDown = !resultsScrolled && !movedSinceDown ? 1 : 0;
				mudclient.mouseButtonClick = !resultsScrolled && !movedSinceDown ? 1 : 0;
				movedSinceDown = false;
				scrolledOrRotatedSinceDown = false;
				worldMapResultsScrollAccumulator = 0f;
				worldMapResultsGesture = false;
				return true;
			}
			// Any other action drops the press and the results-scroll state.
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			worldMapResultsScrollAccumulator = 0f;
			worldMapResultsGesture = false;
			return true;
		}

		if (bankOrganizeDragGesture) {
			cancelScheduledLongPress();
			isLongPress = false;
			longPressRightClickSent = false;
			// The button stays held through down and move so the bank's drag logic sees a
			// continuous press.
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				mudclient.currentMouseButtonDown = 1;
				mudclient.lastMouseButtonDown = 0;
				mudclient.mouseButtonClick = 0;
				return true;
			}
			if (action == MotionEvent.ACTION_UP) {
				mudclient.currentMouseButtonDown = 0;
				mudclient.lastMouseButtonDown = movedSinceDown ? 0 : 1;
				mudclient.mouseButtonClick = movedSinceDown ? 0 : 1;
				movedSinceDown = false;
				bankOrganizeDragGesture = false;
				return true;
			}
			mudclient.currentMouseButtonDown = 0;
			mudclient.lastMouseButtonDown = 0;
			mudclient.mouseButtonClick = 0;
			bankOrganizeDragGesture = false;
			return true;
		}

		// Hold-and-choose: dispatch menu choice on pointer up. Intercept UP before gestureDetector.
		if (osConfig.C_HOLD_AND_CHOOSE && action == MotionEvent.ACTION_UP) {
			// Checked again at release in case the handler has not run yet but the delay has
			// passed.
			triggerLongPressIfEligible(touchGeneration, now);
			if (longPressRightClickSent || mudclient.topMouseMenuVisible) {
				// The position and generation are captured before state is cleared and passed to
				// the retried release.
				int mx = mudclient.mouseX;
				int my = mudclient.mouseY;
				int generation = touchGeneration;
				cancelScheduledLongPress();
				isLongPress = false;
				longPressRightClickSent = false;
				movedSinceDown = false;
				directTapUiGesture = false;
				tradeItemGesture = false;
				mudclient.currentMouseButtonDown = 0;
				releaseTopMenuSelectionWhenReady(mx, my, generation, 8);
				return true;
			}
		}

		// When the detector handles the event (a tap or a scroll), onTouch returns false and skips
		// the hold-and-choose handling below.
		if (gestureDetector.onTouchEvent(event)) {
			return false;
		}

		// Hold-and-choose mode: the down arms the long press unless the press is on a direct UI
		// target.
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
				if (!longPressRightClickSent) {
					if (movedSinceDown) {
						mudclient.currentMouseButtonDown = 0;
						mudclient.lastMouseButtonDown = 0;
					} else {
						// Do not pulse dispatch state here. RSC is polled from the render/game loop; a sub-frame
						// press/release pair can disappear before the client samples it.
						mudclient.currentMouseButtonDown = 0;
						mudclient.lastMouseButtonDown = 0;
					}
				}
			} else if (action == MotionEvent.ACTION_UP) {
				cancelScheduledLongPress();
				isLongPress = false;
				// Direct UI and trade-item taps without movement release at the frozen down point.
				if ((directTapUiGesture || tradeItemGesture) && !movedSinceDown) {
					mudclient.mouseX = downGameX;
					mudclient.mouseY = downGameY;
				}
				// An open menu takes the release first; only when it declines do the move, drag
				// and tap checks below apply.
				if (releaseTopMenuSelection()) {
					longPressRightClickSent = false;
					movedSinceDown = false;
					tradeItemGesture = false;
					return true;
				}
				if (movedSinceDown) {
					mudclient.currentMouseButtonDown = 0;
					mudclient.lastMouseButtonDown = 0;
					movedSinceDown = false;
					directTapUiGesture = false;
					tradeItemGesture = false;
					return true;
				}
				if (scrolledOrRotatedSinceDown) {
					mudclient.currentMouseButtonDown = 0;
					mudclient.lastMouseButtonDown = 0;
					mudclient.mouseButtonClick = 0;
					directTapUiGesture = false;
					tradeItemGesture = false;
					return true;
				}
				// Only a release that neither moved nor dragged becomes a primary click.
				dispatchPrimaryTapOnRelease();
				directTapUiGesture = false;
				tradeItemGesture = false;
			}
		}

		return false;
	}

	private void clearScrollAccumulators() {
		// Clearing the direction lock lets the next paged scroll pick a new direction.
		pagedOverlayScrollDirection = 0;
		pagedScrollAccumulator = 0f;
		panelScrollAccumulator = 0f;
		worldMapResultsScrollAccumulator = 0f;
		worldMapResultsGesture = false;
	}

	private float getHeight() {
		// Returned as float so the coordinate divisors above are computed in floating point, not
		// integer division.
		return view.getHeight();
	}

	private float getWidth() {
		return view.getWidth();
	}
}

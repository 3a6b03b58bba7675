/*
 * Presents the game client's software-rendered frames on an Android View, and acts as the client's
 * platform port for loading screens, sprites, status icons, sound stop and the soft keyboard. The
 * game thread calls draw() to copy the client surface's pixel array into an RGB_565 bitmap under
 * frameLock, then posts an invalidate. onDraw, on the UI thread, stretches that bitmap over the
 * view and reports the frame's presentation tag back to the client. Loading screens are painted
 * into the same bitmap and shown while lastLoadingPercent is between 0 and 99 and the client has
 * no sized surface. IME input goes through either a legacy connection that forwards to the
 * activity, or a direct connection whose validity is checked against generation counters, the
 * field identity and the editor session.
 */
package org.alredor.android.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.alredor.client.android.GameActivity;
import org.alredor.client.model.Sprite;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.multiclient.ClientPort;
import org.alredor.core.osConfig;
import org.alredor.core.soundPlayer;
import org.alredor.core.util.AndroidWorldFramePresentationGate;
import org.alredor.core.util.Utils;

/**
 * Client view that presents the game's frames as a scaled bitmap.
 */
public abstract class RSCBitmapSurfaceView extends View implements ClientPort {

	private static final String DELETE_TRACE_TAG = "RSC_DELETE";
	private static final boolean DEBUG_ANDROID_DELETE = false;
    /**
     * Selects red error styling and hides the logo on the loading screen; read by
     * drawLoadingScreen and drawTextBox.
     */
    private boolean loadingError;
    /**
     * Volatile because setCrispRendering may run on a different thread than drawing; true turns
     * off bitmap filtering and dithering so scaled pixels keep hard edges.
     */
    private volatile boolean crispRendering;
    /**
     * -1 means no loading screen is active. Values 0..99 make doDraw show the loading bitmap while
     * no sized surface exists, and 100 is reset to -1 once the surface has dimensions.
     */
    private volatile int lastLoadingPercent;
	private volatile String lastLoadingStatus;
    /**
     * Set while backgrounded, so doDraw paints plain black and trimMemory is allowed to drop the
     * status sprites.
     */
    private volatile boolean lifecycleBlank;
	private Bitmap loadingLogo;
    protected final Paint bitmapPaint;

    /**
     * Each refresh request takes a new value, and a posted runnable acts only if its captured
     * value is still current, so only the latest request runs. Cancelling is just another
     * increment.
     */
    private final AtomicInteger directInputRefreshGeneration = new AtomicInteger();
	/**
	 * Captured by each direct connection's Owner when it is created; bumping it makes every
	 * earlier connection report not current.
	 */
	private final AtomicInteger directInputLifecycleGeneration = new AtomicInteger();
	/**
	 * One-shot flag that the next direct-mode onCreateInputConnection consumes, starting the
	 * editor with empty text instead of the game's chat text.
	 */
	private boolean discardNextDirectInitialText;

	private AndroidGameInputConnection activeDirectInputConnection;

	/**
	 * Resolves a drawable id by name at runtime; getIdentifier returns 0 when no drawable has that
	 * name.
	 */
	private int drawableId(String name) {
        return getResources().getIdentifier(name, "drawable", getContext().getPackageName());
    }

    /**
     * Keyed by drawable resource id, so getBattery and getConnectivity map a level to an id and
     * only read this map; they get null once it has been cleared.
     */
    private Map<Integer, Sprite> statusSprites = new HashMap<Integer, Sprite>();
    /**
     * Guards currentFrame, currentFrameTag and bitmapPaint between the game thread writing them
     * and the UI thread drawing them. Writers use tryLock and drop their work when the lock is
     * busy.
     */
    private final ReentrantLock frameLock = new ReentrantLock();
    private Bitmap currentFrame;
    /**
     * The presentation tag for the pixels now in currentFrame; loading-screen drawing resets it to
     * nonWorld.
     */
    private AndroidWorldFramePresentationGate.Tag currentFrameTag;
    private final int client_width = 512;
	private final int client_height = 334;
	
	private final GameActivity gameActivity;
	
	public RSCBitmapSurfaceView(Context context) {
        super(context);

		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// The starting 512x346 bitmap holds the loading screen; draw() replaces it whenever the
		// game surface has a different size.
		currentFrame = Bitmap.createBitmap(client_width, client_height + 12, Bitmap.Config.RGB_565);
		currentFrameTag = AndroidWorldFramePresentationGate.Tag.nonWorld();
		crispRendering = true;
		lastLoadingPercent = -1;
		lastLoadingStatus = "Starting game...";

		// The context must be a GameActivity, otherwise this cast throws ClassCastException.
		this.gameActivity = ((GameActivity)context);
        setBackgroundColor(Color.BLACK);
        setWillNotDraw(false);
		currentFrame.eraseColor(Color.BLACK);
        Utils.setContext(context);
		loadLoadingLogo();

        setLongClickable(true);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDefaultFocusHighlightEnabled(false);
        setKeepScreenOn(true);
		applyRenderingMode();
        loadStatusSprites();
    }

	@Override
	public void setCrispRendering(boolean crisp) {
		crispRendering = crisp;
		applyRenderingMode();
		postInvalidate();
	}

	@Override
	public boolean isCrispRendering() {
		return crispRendering;
	}

	/**
	 * Copies crispRendering into the paint flags. When another thread holds frameLock, this call
	 * waits for it so the paint always follows the setting.
	 */
	private void applyRenderingMode() {
		frameLock.lock();
		try {
			bitmapPaint.setFilterBitmap(!crispRendering);
			bitmapPaint.setDither(!crispRendering);
			bitmapPaint.setAntiAlias(false);
		} finally {
			frameLock.unlock();
		}
	}

	/**
	 * Decodes each battery and network drawable into a Sprite once. The list must cover every id
	 * that getBattery and getConnectivity can choose, since those methods only look ids up.
	 */
	private void loadStatusSprites() {
		int[] statusDrawableIds = new int[] {
			drawableId("battery_empty"), drawableId("battery_1_bar"),
			drawableId("battery_2_bar"), drawableId("battery_3_bar"),
			drawableId("battery_4_bar"), drawableId("battery_5_bar"),
			drawableId("battery_6_bar"), drawableId("battery_full"),
			drawableId("battery_charging"), drawableId("network_none"),
			drawableId("network_cell"), drawableId("network_wifi")
		};
		for (int id : statusDrawableIds) {
			statusSprites.put(id, getSpriteFromDrawableId(id));
		}
	}

	/**
	 * Pauses ping telemetry and sets lifecycleBlank, so the next onDraw paints black instead of a
	 * game frame.
	 */
	public void prepareForBackground() {
		mudclient clientForLifecycle = gameActivity.getMudclient();
		if (clientForLifecycle != null) {
			clientForLifecycle.pausePingTelemetryForAndroid();
		}
		lifecycleBlank = true;
		reassertOpaqueFrame();
	}

	public void prepareForForeground() {
		lifecycleBlank = false;
		// trimMemory may have cleared the sprites while in the background, so they are rebuilt
		// before the status icons are needed.
		if (statusSprites.isEmpty()) {
			loadStatusSprites();
		}
		reassertOpaqueFrame();
	}

	/**
	 * Drops sprites only while blank, because in the foreground getBattery and getConnectivity
	 * still read them; prepareForForeground reloads them.
	 */
	public void trimMemory() {
		frameLock.lock();
		try {
			if (lifecycleBlank) {
				statusSprites.clear();
			}
		} finally {
			frameLock.unlock();
		}
	}

    /**
     * Restores full opacity, a black background and drawing, then schedules a redraw on the next
     * animation frame. Called on visibility, size and lifecycle changes.
     */
    public void reassertOpaqueFrame() {
        setAlpha(1.0f);
        setBackgroundColor(Color.BLACK);
        setWillNotDraw(false);
        postInvalidateOnAnimation();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            reassertOpaqueFrame();
        }
    }

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        reassertOpaqueFrame();
        // Every size change also resets the activity's input implementation for the lifecycle.
        if (gameActivity != null && gameActivity.getInputImpl() != null) {
            gameActivity.getInputImpl().resetForLifecycle(true);
        }
	}

    @Override
    public boolean onCheckIsTextEditor() {
        // The view claims to be a text editor only while the activity authorizes it, so no IME
        // attaches otherwise.
        return gameActivity.isImeEditorAuthorized();
    }

    /**
     * Posts a UI-thread push of the game's chat text into the active direct connection. Example:
     * three quick calls take generations 1, 2 and 3; the runnables holding 1 and 2 see 3 and
     * return, so only the last applies.
     */
    public void refreshDirectChatInputConnection() {
        final int refreshGeneration = directInputRefreshGeneration.incrementAndGet();
        post(new Runnable() {
            @Override public void run() {
                if (refreshGeneration != directInputRefreshGeneration.get()) {
                    return;
                }
                // The keyboard may have closed, or direct input ended, between posting and
                // running.
                if (!osConfig.F_SHOWING_KEYBOARD || !gameActivity.isDirectChatInputActive()) {
                    return;
                }
                AndroidGameInputConnection connection = activeDirectInputConnection;
                if (connection != null) {
                    connection.replaceFromGame(gameActivity.getDirectChatInputText());
                }
            }
        });
    }

	@Override
	public void refreshDirectChatInputFromGame() {
		refreshDirectChatInputConnection();
	}

	/**
	 * A bare increment is enough to invalidate every refresh runnable already posted.
	 */
	public void cancelPendingDirectChatInputRefresh() {
		directInputRefreshGeneration.incrementAndGet();
	}

	/**
	 * Cancels pending refreshes first, then clears the field before closing, so code running
	 * during or after closeConnection sees no active connection.
	 */
	public void retireActiveDirectInputConnection() {
		cancelPendingDirectChatInputRefresh();
		AndroidGameInputConnection connection = activeDirectInputConnection;
		activeDirectInputConnection = null;
		if (connection != null) {
			connection.closeConnection();
		}
	}

	public void discardNextDirectInitialText() {
		discardNextDirectInitialText = true;
	}

	/**
	 * Bumping the lifecycle generation first makes any connection the IME still holds fail
	 * Owner.isCurrent, even if it was not the active one.
	 */
	public void retireDirectInputConnectionsForDestroyedView() {
		directInputLifecycleGeneration.incrementAndGet();
		retireActiveDirectInputConnection();
	}

    /**
     * Builds the IME editor for the activity's current input mode, returning null to refuse the
     * IME when editing is not authorized. Only direct chat input gets a tracked
     * AndroidGameInputConnection.
     */
    @Override
    public InputConnection onCreateInputConnection(final EditorInfo info) {
        if (!gameActivity.isImeEditorAuthorized()) {
            return null;
        }
        info.actionLabel = null;
        final boolean strictAmount = gameActivity.isStrictAmountInputActive();
        final boolean direct = gameActivity.isDirectChatInputActive();
        final boolean loginUsername = gameActivity.isLoginUsernameInputActive();
        final boolean loginPassword = gameActivity.isLoginPasswordInputActive();
        // Outside direct input this is 0, so the context-range checks below never match.
        final int directContext = direct ? gameActivity.getDirectInputContext() : 0;
        final boolean discardInitialText = discardNextDirectInitialText;
        String initialText;
        if (direct) {
            if (discardNextDirectInitialText) {
                discardNextDirectInitialText = false;
                initialText = "";
            } else {
                initialText = gameActivity.cleanDirectChatInput(gameActivity.getDirectChatInputText());
            }
        } else {
            initialText = "";
        }
        // Only direct input in context 6, with no amount or login field active, can carry
        // commands. When its initial text starts with "::", the keyboard switches to a
        // visible-password, no-suggestion type so the command is not autocorrected.
        final boolean commandCapable = direct && directContext == 6
            && !strictAmount && !loginUsername && !loginPassword;
        final boolean video = commandCapable && initialText.startsWith("::");
        // Branch order sets priority: strict amount first, then password (login password or direct
        // contexts 410 through 429), then username. Example: direct context 415 with no strict
        // amount gets a masked password type.
        if (strictAmount) {
            info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        } else if (loginPassword || (directContext >= 410 && directContext < 430)) {
            info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if (loginUsername) {
            info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        } else if (commandCapable) {
            info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
            if (video) {
                info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            }
        } else {
            info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        // The username field offers a Next action and everything else offers Send. Extract UI and
        // fullscreen are disabled so the IME does not cover the game with its own editor.
        info.imeOptions = (loginUsername ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_SEND)
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        // Strict amounts and non-login direct input ask the keyboard not to learn from what is
        // typed.
        if (strictAmount || (direct && !loginUsername && !loginPassword)) {
            info.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        }
        // Puts the cursor at the end of the initial text. It is set again below because
        // initialText may be replaced by the previous connection's snapshot.
        info.initialSelStart = info.initialSelEnd = initialText.length();

        // Only one direct connection exists at a time. A previous one that is still current hands
        // its snapshot over as the initial text, unless discarding the initial text was requested,
        // and it is always closed.
        AndroidGameInputConnection previous = activeDirectInputConnection;
        if (previous != null) {
            if (!discardInitialText && previous.isCurrent()) {
                initialText = previous.snapshot();
            }
            previous.closeConnection();
            activeDirectInputConnection = null;
        }
        // Non-direct input uses the legacy connection, which is never stored in
        // activeDirectInputConnection.
        if (!direct) {
            return new LegacyInputConnection();
        }
        final long fieldIdentity = gameActivity.editorFieldIdentity();
        final int generation = directInputLifecycleGeneration.get();
        final long editorSession = gameActivity.beginEditorSession();
        // Folds the 64-bit field identity into the int fieldId by XORing its high and low halves.
        // Example: 0x0000000100000002 gives 1 ^ 2 = 3.
        info.fieldId = (int) ((fieldIdentity >>> 32) ^ fieldIdentity);
        AndroidGameInputConnection connection = new AndroidGameInputConnection(this, initialText,
            new AndroidGameInputConnection.Owner() {
                // The connection stays valid only while all five checks hold: the editor is
                // authorized, the view has not been destroyed since creation, and the direct
                // context, field identity and editor session are all unchanged. Any change makes
                // it stale.
                @Override
                public boolean isCurrent() {
                    return gameActivity.isImeEditorAuthorized()
                        && generation == directInputLifecycleGeneration.get()
                        && directContext == gameActivity.getDirectInputContext()
                        && fieldIdentity == gameActivity.editorFieldIdentity()
                        && gameActivity.isEditorSessionCurrent(editorSession);
                }

                @Override
                public String clean(CharSequence text) {
                    return gameActivity.cleanDirectChatInput(text);
                }

                @Override
                public void textChanged(String cleanText) {
                    gameActivity.enqueueEditorText(editorSession, directContext, cleanText,
                        false, false);
                }

                // Normalizes commands. It keeps "::", trims the rest, and lowercases the command
                // word up to the first space. Example: "::  TELE Lumbridge " becomes "::TELE
                // Lumbridge" and then "::tele Lumbridge". It is enqueued as a submit, carrying the
                // loginUsername flag.
                @Override
                public void submit(String cleanText) {
                    if (cleanText.startsWith("::")) {
                        String command = ("::" + cleanText.substring(2).trim());
                        int space = command.indexOf(' ');
                        int end = space < 0 ? command.length() : space;
                        cleanText = command.substring(0, end).toLowerCase(Locale.US)
                            + command.substring(end);
                    }
                    gameActivity.enqueueEditorText(editorSession, directContext, cleanText,
                        true, loginUsername);
                }
            });
        activeDirectInputConnection = connection;
        // Enqueues the initial text as a non-submit edit right away, so the game's field matches
        // what the IME starts with, including any adopted snapshot.
        gameActivity.enqueueEditorText(editorSession, directContext, initialText, false, false);
        info.initialSelStart = info.initialSelEnd = initialText.length();
        return connection;
    }

    /**
     * Routes a hardware key to the direct editor only while it is current; false lets the caller
     * handle the key.
     */
    public boolean dispatchActiveEditorKey(KeyEvent event) {
        AndroidGameInputConnection connection = activeDirectInputConnection;
        return connection != null && connection.isCurrent() && connection.sendKeyEvent(event);
    }

    /**
     * Forwards commits, deletions and key events to the activity's handlers, while composing text
     * stays in the base class's editable. Only the count before the cursor is passed on for
     * deletions.
     */
    private final class LegacyInputConnection extends BaseInputConnection {
        LegacyInputConnection() { super(RSCBitmapSurfaceView.this, false); }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            return gameActivity.handleImeText(text);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            return super.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean deleteSurroundingText(int before, int after) {
            return gameActivity.handleImeBackspace(before);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            return gameActivity.handleImeKeyEvent(event);
        }
    }

    /**
     * Back is consumed before the IME sees it, on both down and up. Only a release that was not
     * canceled posts the activity's handler, so it runs after this event returns.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                post(gameActivity::handleKeyboardBackButton);
            }
            return true;
	    }
        return super.onKeyPreIme(keyCode, event);
    }

	/**
	 * Paints the starting screen at 0%, then sets the percent to 0 so doDraw keeps showing the
	 * loading bitmap until the surface exists.
	 */
	@Override
	public boolean drawLoading(int dots) {
		lastLoadingPercent = -1;
		lastLoadingStatus = "Starting game...";
		drawLoadingScreen(0);
		lastLoadingPercent = 0;
		postInvalidate();
		return true;
	}

	/**
	 * Paints the whole loading screen into currentFrame in 512x334 coordinates: logo, bar outline
	 * at 115..397 by 181..206, fill, status, footer text and version label. If the lock is busy,
	 * nothing is drawn for this update.
	 */
	private void drawLoadingScreen(int percent) {
		try {
			final int clampedPercent = Math.max(0, Math.min(100, percent));
			Objects.requireNonNull(this);
			Objects.requireNonNull(this);
			final Paint textPaint = new Paint();
			textPaint.setTextSize(15);
			textPaint.setTextAlign(Align.CENTER);
			if (!frameLock.tryLock()) {
				return;
			}
			try {
				if (currentFrame == null || currentFrame.isRecycled()) {
					currentFrame = Bitmap.createBitmap(client_width, client_height + 12,
						Bitmap.Config.RGB_565);
				}
				currentFrameTag = AndroidWorldFramePresentationGate.Tag.nonWorld();
				final Canvas frameCanvas = new Canvas(currentFrame);
				frameCanvas.drawColor(Color.BLACK);
				textPaint.setColor(Color.BLACK);
				textPaint.setStyle(Style.FILL);
				frameCanvas.drawRect(0, 0, 512, 334, textPaint);
				if (!loadingError && loadingLogo != null && !loadingLogo.isRecycled()) {
					drawLoadingLogoAboveBar(frameCanvas, 115, 93);
				}
				textPaint.setColor(loadingError ? Color.rgb(220, 0, 0) : Color.rgb(132, 132, 132));
				textPaint.setStyle(Style.STROKE);
				frameCanvas.drawRect(115, 181, 397, 206, textPaint);
				textPaint.setStyle(Style.FILL);
				// The fill spans 277 pixels at 100%. Example: 50% gives 117 + 13850 / 100 = 117 +
				// 138 = 255.
				final int fillRight = 117 + clampedPercent * 277 / 100;
				frameCanvas.drawRect(117, 183, fillRight, 203, textPaint);
				textPaint.setStyle(Style.STROKE);
				textPaint.setColor(loadingError ? Color.WHITE : Color.rgb(198, 198, 198));
				frameCanvas.drawText(lastLoadingStatus, 255, 193, textPaint);
				if (!loadingError) {
					frameCanvas.drawText("AlreDor", 255, 213, textPaint);
					frameCanvas.drawText("AlreDor.org", 255, 227, textPaint);
				} else {
					textPaint.setColor(Color.rgb(132, 132, 152));
					frameCanvas.drawText("AlreDor.org", 255, 314, textPaint);
				}
				textPaint.setStyle(Style.FILL);
				textPaint.setTextAlign(Align.RIGHT);
				textPaint.setTextSize(11);
				textPaint.setColor(Color.rgb(198, 198, 198));
				frameCanvas.drawText(runtimeVersionLabel(), 504, 14, textPaint);
			} finally {
				frameLock.unlock();
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales the logo to fit a box above the bar and centers it horizontally. With progressTop 93
	 * the box is 420 by 171. Example: a 600x300 source scales by min(0.7, 0.57) = 0.57 to 342x171,
	 * with left (512-342)/2 = 85 and top 0 + 6 = 6.
	 */
	private void drawLoadingLogoAboveBar(final Canvas frameCanvas, int left, int progressTop) {
		if (loadingLogo == null || loadingLogo.isRecycled()) {
			return;
		}
		final int sourceWidth = loadingLogo.getWidth();
		final int sourceHeight = loadingLogo.getHeight();
		if (sourceWidth <= 0 || sourceHeight <= 0) {
			return;
		}
		final int availableHeight = Math.max(48, progressTop + 78);
		final int availableWidth = Math.max(96, Math.min(488, 420));
		final double scale = Math.min(availableWidth / (double) sourceWidth, availableHeight / (double) sourceHeight);
		final int drawWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
		final int drawHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
		final int drawLeft = (512 - drawWidth) / 2;
		final int drawTop = Math.max(0, (availableHeight - drawHeight) / 2) + 6;
		final Rect source = new Rect(0, 0, sourceWidth, sourceHeight);
		final Rect destination = new Rect(drawLeft, drawTop, drawLeft + drawWidth, drawTop + drawHeight);
		final Paint logoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		frameCanvas.drawBitmap(loadingLogo, source, destination, logoPaint);
	}

	/**
	 * Tries the class loader path first, then the class's absolute resource path. On any failure
	 * the logo stays null and the loading screen omits it. The stream is always closed.
	 */
	private void loadLoadingLogo() {
		InputStream input = null;
		try {
			ClassLoader classLoader = RSCBitmapSurfaceView.class.getClassLoader();
			if (classLoader != null) {
				input = classLoader.getResourceAsStream("res/loading_logo.png");
			}
			if (input == null) {
				input = RSCBitmapSurfaceView.class.getResourceAsStream("/res/loading_logo.png");
			}
			if (input != null) {
				loadingLogo = BitmapFactory.decodeStream(input);
			}
		} catch (Exception ignored) {
			loadingLogo = null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Reads MODULE_RELEASE_ID reflectively. When the class or field is missing, or the id is not
	 * positive, the label carries no Android suffix.
	 */
	private String runtimeVersionLabel() {
		try {
			Class<?> buildConfig = Class.forName("org.alredor.client.BuildConfig");
			int androidReleaseId = buildConfig.getField("MODULE_RELEASE_ID").getInt(null);
			if (androidReleaseId > 0) {
				return "2.15 / Android " + androidReleaseId;
			}
		} catch (ReflectiveOperationException | LinkageError ignored) {
		}
		return "2.15";
	}

	/**
	 * Clamps the percent to 0..100 and maps the raw status to display text. It repaints only when
	 * the percent or the displayed text changes, so repeated identical callbacks cost nothing.
	 */
	@Override
	public void showLoadingProgress(final int percent, final String status) {
		final int clamped = Math.max(0, Math.min(100, percent));
		final String customerStatus = customerLoadingStatus(status, clamped);
		if (clamped == lastLoadingPercent && customerStatus.equals(lastLoadingStatus)) {
			return;
		}
		lastLoadingPercent = clamped;
		lastLoadingStatus = customerStatus;
		drawLoadingScreen(clamped);
		postInvalidate();
	}

	/**
	 * Case-insensitive substring checks in priority order; the first match wins. Example:
	 * "Connecting to server, retrying" hits "connecting to server" before "retrying" and shows
	 * "Connecting to world…". A null status falls through to the percent text, so 42 shows
	 * "Starting game… 42%".
	 */
	private String customerLoadingStatus(String status, int percent) {
		String normalized = status == null ? "" : status.toLowerCase(java.util.Locale.ENGLISH);
		if (normalized.contains("out of memory") || normalized.contains("low memory")) {
			return "Out of memory - returning to account…";
		}
		if (normalized.contains("server offline") || normalized.contains("saved files")) {
			return "Server offline - using saved client";
		}
		if (normalized.startsWith("repairing")) {
			return "Repairing local game files";
		}
		if (normalized.contains("returning to account")) {
			return "Startup failed - returning to account…";
		}
		if (normalized.contains("signing") || normalized.contains("please wait")
				|| normalized.contains("connecting to server") || normalized.contains("connecting to world")) {
			return "Connecting to world…";
		}
		if (normalized.contains("retrying") || normalized.contains("network")) {
			return "Reconnecting…";
		}
		return percent >= 100 ? "Starting game…" : ("Starting game… " + percent + "%");
	}

	@Override
	public void drawLoadingError() {
		// A percent of 0 keeps doDraw on the loading bitmap, so the failure message stays visible.
		lastLoadingPercent = 0;
		loadingError = true;
		lastLoadingStatus = "Startup failed - return to account and try again";
		drawLoadingScreen(0);
		postInvalidate();
	}

	@Override
	public void drawOutOfMemoryError() {
		// As with drawLoadingError, percent 0 keeps this message on screen.
		lastLoadingPercent = 0;
		loadingError = true;
		lastLoadingStatus = "Out of memory - restarting…";
		drawLoadingScreen(0);
		postInvalidate();
	}

	@Override
	public void drawTextBox(final String s, final byte pct, final String name) {
		// Draws a filled, outlined box with the name and message into the current frame; skipped
		// when the lock is busy.
		if (!frameLock.tryLock()) {
			return;
		}
		try {
			final Canvas frameCanvas = new Canvas(currentFrame);
			final Paint textPaint = new Paint();
			textPaint.setColor(Color.rgb(132, 132, 132));
			if (loadingError) {
				textPaint.setColor(Color.rgb(220, 0, 0));
			}
			textPaint.setStyle(Style.FILL);
			final int left = 116;
			final int top = 142;
			final int right = 396;
			final int bottom = 192;
			frameCanvas.drawRect(left, top, right, bottom, textPaint);
			textPaint.setStyle(Style.STROKE);
			textPaint.setColor(Color.WHITE);
			frameCanvas.drawRect(left, top, right, bottom, textPaint);
			textPaint.setTextAlign(Align.CENTER);
			frameCanvas.drawText(name, 256, 157, textPaint);
			frameCanvas.drawText(s, 256, 177, textPaint);
			textPaint.setColor(Color.BLACK);
		} finally {
			frameLock.unlock();
		}
	}
	
	@Override public void initGraphics() {}

	@Override public void initListeners() {}
	
	/**
	 * The game-thread side of a frame. It does nothing when the activity is not resumed, there is
	 * no client, the lock is busy, or the surface is missing, unsized or has too short a pixel
	 * array. A bitmap of the wrong size is recycled and reallocated.
	 */
	@Override
	public void draw() {
		if (!gameActivity.isGameActivityResumed()) {
			return;
		}
		final mudclient clientForFrame = gameActivity.getMudclient();
		if (clientForFrame == null) {
			return;
		}
		if (!frameLock.tryLock()) {
			return;
		}
		try {
			final MudClientGraphics surface = clientForFrame.getSurface();
			if (surface == null) {
				return;
			}
			final int pixelWidth = surface.width2;
			final int pixelHeight = surface.height2;
			if (pixelWidth <= 0 || pixelHeight <= 0) {
				return;
			}
			final int[] rgb = surface.pixelData;
			// setPixels throws when the array holds fewer than width*height entries, so short
			// arrays are rejected first.
			if (rgb == null || rgb.length < pixelWidth * pixelHeight) {
				return;
			}
			if (currentFrame == null || currentFrame.isRecycled()
				|| currentFrame.getWidth() != pixelWidth || currentFrame.getHeight() != pixelHeight) {
				if (currentFrame != null && !currentFrame.isRecycled()) {
					currentFrame.recycle();
				}
				currentFrame = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.RGB_565);
			}
			currentFrame.setPixels(rgb, 0, pixelWidth, 0, 0, pixelWidth, pixelHeight);
			// The tag is stamped under the same lock as the pixel copy, so onDraw never pairs
			// these pixels with another frame's tag.
			final AndroidWorldFramePresentationGate.Tag tag = clientForFrame.androidStampWorldFrameProducer();
			currentFrameTag = tag != null ? tag : AndroidWorldFramePresentationGate.Tag.nonWorld();
		}
		finally {
			frameLock.unlock();
		}
		// Reached only after a successful copy, because the early returns inside the try skip this
		// line.
		postInvalidate();
	}
	
	/**
	 * Decides what one UI frame shows. Blank lifecycle shows black. While loading (0..99) with no
	 * sized surface, the loading bitmap is shown. A bitmap whose size differs from the surface
	 * shows black. Otherwise the frame is presented under the lock.
	 */
	private void doDraw(final Canvas c) {
		if (lifecycleBlank) {
			c.drawColor(Color.BLACK);
			return;
		}
		final mudclient clientForDraw = gameActivity.getMudclient();
		final MudClientGraphics surface = clientForDraw == null ? null : clientForDraw.getSurface();
		// When loading reached 100% and the surface now has a size, loading mode ends so world
		// frames take over.
		if (lastLoadingPercent >= 100 && surface != null && surface.width2 > 0 && surface.height2 > 0) {
			lastLoadingPercent = -1;
		}
		if (currentFrame != null && (lastLoadingPercent >= 0 && lastLoadingPercent < 100)
			&& (surface == null || surface.width2 <= 0 || surface.height2 <= 0)) {
			frameLock.lock();
			try {
				presentScaledBitmap(c, currentFrame);
			} finally {
				frameLock.unlock();
			}
			return;
		}
		// Example: the 512x346 loading bitmap is still current after the surface gets its size,
		// because draw() has not yet copied a frame; black is shown until it does.
		if (clientForDraw == null || surface == null || currentFrame == null
			|| surface.width2 <= 0 || surface.height2 <= 0
			|| currentFrame.getWidth() != surface.width2
			|| currentFrame.getHeight() != surface.height2) {
			c.drawColor(Color.BLACK);
			return;
		}
		AndroidWorldFramePresentationGate.Tag tag;
		frameLock.lock();
		try {
			tag = currentFrameTag;
			presentScaledBitmap(c, currentFrame);
		} finally {
			frameLock.unlock();
		}
		// Called after unlocking, so the client's callback never runs while frameLock is held.
		clientForDraw.androidNotifyWorldFramePresented(tag);
	}

	/**
	 * Stretches the bitmap independently on each axis to fill the canvas, without keeping the
	 * aspect ratio. Example: 512x346 onto 1920x1080 scales by 3.75 and about 3.12. bitmapPaint's
	 * crisp-mode flags control filtering.
	 */
	private void presentScaledBitmap(final Canvas c, final Bitmap bitmap) {
		if (c == null || bitmap == null || bitmap.isRecycled()) {
			if (c != null) {
				c.drawColor(Color.BLACK);
			}
			return;
		}
		final int targetWidth = Math.max(1, c.getWidth());
		final int targetHeight = Math.max(1, c.getHeight());
		final int sourceWidth = bitmap.getWidth();
		final int sourceHeight = bitmap.getHeight();
		if (sourceWidth <= 0 || sourceHeight <= 0) {
			c.drawColor(Color.BLACK);
			return;
		}
		c.drawColor(Color.BLACK);
		final float scaleX = targetWidth / (float) sourceWidth;
		final float scaleY = targetHeight / (float) sourceHeight;
		final int save = c.save();
		try {
			c.scale(scaleX, scaleY);
			c.drawBitmap(bitmap, 0, 0, bitmapPaint);
		} finally {
			c.restoreToCount(save);
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		doDraw(c);
	}

	@Override
	public boolean isDisplayable() {
		return true;
	}

	@Override
	public String getCacheLocation() {
		// The trailing separator lets callers append file names directly.
		return getContext().getFilesDir().getAbsolutePath() + File.separator;
	}

	@Override
	public void resized() {}

	@Override
	public Sprite getSpriteFromByteArray(final ByteArrayInputStream bais) {
		return getSpriteFromByteArray(bais, 1);
	}

	/**
	 * maxDecodeDimension becomes inSampleSize, with values below 1 treated as 1. Returns null when
	 * the stream cannot be decoded. The decoded bitmap is recycled once its pixels are copied into
	 * the array the Sprite takes.
	 */
	@Override
	public Sprite getSpriteFromByteArray(final ByteArrayInputStream bais, final int maxDecodeDimension) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(1, maxDecodeDimension);
		final Bitmap bmp = BitmapFactory.decodeStream(bais, null, options);
		if (bmp == null) {
			return null;
		}
		final int w = bmp.getWidth();
		final int h = bmp.getHeight();
		final int[] rgb;
		try {
			rgb = new int[w * h];
			bmp.getPixels(rgb, 0, w, 0, 0, w, h);
		} finally {
			bmp.recycle();
		}
		final Sprite out = new Sprite(rgb, w, h);
		out.setFullSize(w, h);
		return out;
	}

	private Sprite getSpriteFromDrawableId(final int id) {
		// The cast fails for any drawable that is not a BitmapDrawable.
		final BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(id);
		final Bitmap bmp = drawable.getBitmap();
		final int w = bmp.getWidth();
		final int h = bmp.getHeight();
		final int arr[] = new int[w * h];
		bmp.getPixels(arr, 0, w, 0, 0, w, h);
		final Sprite sprite = new Sprite(arr, w, h);
		sprite.setFullSize(w, h);
		return sprite;
	}

	@Override
	public void crashed() {}
	
	@Override
	public boolean getBatteryCharging() {
		return gameActivity.getBatteryCharging();
	}
	
	@Override
	public int getBatteryPercent() {
		return gameActivity.getBatteryPercent();
	}
	
	/**
	 * Levels 0 through 8 select a drawable, and any other level falls back to the empty battery.
	 * Returns null while the sprites are cleared.
	 */
	@Override
	public Sprite getBattery(final int level) {
		int v = drawableId("battery_empty");
		switch (level) {
			case 0:
				v = drawableId("battery_empty");
				break;
			case 1:
				v = drawableId("battery_1_bar");
				break;
			case 2:
				v = drawableId("battery_2_bar");
				break;
			case 3:
				v = drawableId("battery_3_bar");
				break;
			case 4:
				v = drawableId("battery_4_bar");
				break;
			case 5:
				v = drawableId("battery_5_bar");
				break;
			case 6:
				v = drawableId("battery_6_bar");
				break;
			case 7:
				v = drawableId("battery_full");
				break;
			case 8:
				v = drawableId("battery_charging");
				break;
		}
		return statusSprites.get(v);
	}
	
	@Override
	public String getConnectivityText() {
		return gameActivity.getConnectivityText();
	}
	
	/**
	 * Types 0 through 2 select none, cell or wifi, and any other type falls back to none.
	 */
	@Override
	public Sprite getConnectivity(final int type) {
		int v = drawableId("network_none");
		switch (type) {
			case 0:
				v = drawableId("network_none");
				break;
			case 1:
				v = drawableId("network_cell");
				break;
			case 2:
				v = drawableId("network_wifi");
				break;
		}
		return statusSprites.get(v);
	}
	
	@Override
	public void playSound(final byte[] pcm, final int off, final int len) {
	}

	@Override
	public void stopSoundPlayer() {
		soundPlayer.stopAll();
	}

	@Override
	public void drawKeyboard() {
		gameActivity.drawKeyboard();
	}

	@Override
	public void closeKeyboard() {
		gameActivity.closeKeyboard();
	}

	@Override
	public void retireDirectEditor() {
		// Posted because activeDirectInputConnection is otherwise read and written on the UI
		// thread.
		post(this::retireActiveDirectInputConnection);
	}

	@Override
	public void discardNextDirectEditorInitialText() {
		discardNextDirectInitialText();
	}

    /**
     * Recycles the bitmaps under the lock so draw() and loading-screen painting cannot write into
     * them meanwhile. Both paths reallocate currentFrame when it is null. A percent of -1 turns
     * loading mode off.
     */
    @Override public void close() {
		frameLock.lock();
		try {
			if (currentFrame != null && !currentFrame.isRecycled()) {
				currentFrame.recycle();
			}
			currentFrame = null;
			if (loadingLogo != null && !loadingLogo.isRecycled()) {
				loadingLogo.recycle();
			}
			loadingLogo = null;
			statusSprites.clear();
			lastLoadingPercent = -1;
		} finally {
			frameLock.unlock();
		}
	}
}

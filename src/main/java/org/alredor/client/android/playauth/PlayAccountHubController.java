/*
 * Runs the account hub inside PlayAuthActivity. The screens are built in code: sign-in, account
 * registration, the direct game login, the character list with create and play, the saved-account
 * switcher, the news feed, the companion links and the cape perks list. Every web call and every
 * read of an encrypted store runs on one worker thread; results come back on the UI thread and are
 * dropped once the hub is destroyed. Play hands the chosen game credentials to the activity's
 * callback, and a return from the game (the return_to_* and credentials_rejected extras) reopens
 * the screen the player came from with the game's message.
 */
package org.alredor.client.android.playauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.alredor.core.HubLoginOrigin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Screens and flows of the Play flavor account hub.
 */
public final class PlayAccountHubController {

    /** Receives the game login chosen in the hub. */
    public interface PlayCallback {
        /**
         * Called on the UI thread from a work result: finishPlay passes
         * HubLoginOrigin.CHARACTER_SELECT with the chosen character's name and game password, and
         * playLegacy passes HubLoginOrigin.LEGACY_LOGIN with the trimmed typed username.
         */
        void play(String username, String password, String loginOrigin);
    }

    /**
     * Screen ids for show(), which switches on them and builds the sign-in screen for
     * SCREEN_SIGN_IN and for any value it does not match; onBackPressed treats SCREEN_SIGN_IN or
     * SCREEN_CHARACTERS as the root screen.
     */
    private static final int SCREEN_SIGN_IN = 0;
    private static final int SCREEN_REGISTER = 1;
    private static final int SCREEN_LEGACY = 2;
    private static final int SCREEN_CHARACTERS = 3;
    private static final int SCREEN_CREATE = 4;
    private static final int SCREEN_GAME_PASSWORD = 5;
    private static final int SCREEN_ACCOUNTS = 6;
    private static final int SCREEN_NEWS = 7;
    private static final int SCREEN_LINKS = 8;
    private static final int SCREEN_CAPES = 9;

    /**
     * ARGB colours shared by the view helpers: COLOR_NOTICE is used for the notice line and for
     * section headings, and COLOR_PLACEHOLDER goes to the image loader for the logo and avatars.
     */
    private static final int COLOR_BACKGROUND = 0xFF101820;
    private static final int COLOR_CARD = 0xFF1E2A36;
    private static final int COLOR_TEXT = 0xFFE8E8E8;
    private static final int COLOR_DIM = 0xFF9AA4AE;
    private static final int COLOR_NOTICE = 0xFFFFC857;
    private static final int COLOR_PLACEHOLDER = 0xFF33424F;

    /**
     * destroy() sets activity and onPlay to null, while app keeps the application context so that
     * store calls made on the worker do not hold the activity.
     */
    private Activity activity;
    private Context app;
    private PlayCallback onPlay;
    /**
     * A single thread runs the jobs one at a time, in the order they were submitted, so a store
     * write made by an earlier job is done before a later job reads that store.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private PlayInAppBrowserOverlay browser;
    /**
     * Holds the views of the current screen and is rebuilt by show(); it stays null until
     * bindAndStart, so show() does nothing before that.
     */
    private LinearLayout content;
    /**
     * A new notice line is created at the top of every screen, and setNotice writes into whichever
     * one is current.
     */
    private TextView noticeView;
    /**
     * Volatile because the worker thread reads it after each job, while destroy() writes it on the
     * UI thread.
     */
    private volatile boolean destroyed;

    /**
     * Async results compare this with the screen they belong to, so that a late result does not
     * redraw a screen the player has already left.
     */
    private int screen = SCREEN_SIGN_IN;
    /**
     * show() writes this text into the new notice line, so a message survives a screen change;
     * open() clears it when the player moves on.
     */
    private String notice = "";
    /**
     * The signed-in session. A sign-in without remember-me stores nothing, so the hub keeps it
     * here for as long as it runs.
     */
    private String token = "";
    /**
     * Used as the key for the character list cache and the order store; refreshCharacters compares
     * it to drop results that belong to an account no longer shown.
     */
    private String forumUser = "";
    /**
     * Starts from the stored preference, is overwritten on every sign-in, and is the value a
     * registration saves the new session with.
     */
    private boolean remember;
    private List<PlayAuthApi.CharacterInfo> characters = new ArrayList<>();
    /**
     * Set from the server's counts; the Create character button appears only while count < limit,
     * so the values 0 / 0 set by signedIn hide it until a list arrives.
     */
    private int characterCount;
    private int characterLimit;
    private String logoUrl = "";
    /** The character whose game password is asked for. */
    private PlayAuthApi.CharacterInfo passwordFor;
    /** A character whose saved password the game refused; asked for once the list is loaded. */
    private String promptAfterLoad = "";
    /** Kept across retries of one registration form, so the server can tell repeats apart. */
    private String registerRequestId = "";
    /**
     * Written into the sign-in username field; useAccount sets it when a saved account has no
     * token, and Add another account clears it.
     */
    private String signInPrefill = "";
    /**
     * An empty value makes buildLegacy fill the username from the saved game login instead.
     */
    private String legacyPrefill = "";
    /**
     * Null while the feed is loading; buildNews shows "Loading…" in that state.
     */
    private PlayWhatsNewFeed.Result news;

    /**
     * Only stores references here; no views exist until bindAndStart runs.
     */
    public PlayAccountHubController(Activity activity, PlayCallback onPlay) {
        this.activity = activity;
        this.app = activity.getApplicationContext();
        this.onPlay = onPlay;
    }

    /**
     * Must run before any screen is shown. A normal launch shows sign-in with a waiting notice and
     * starts the remembered-session lookup, while a return from the game goes straight to its
     * target screen; the news feed starts loading in both cases.
     */
    public void bindAndStart(Intent intent) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(COLOR_BACKGROUND);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(16), dp(16), dp(16));
        scroll.addView(content);
        activity.setContentView(scroll);
        browser = new PlayInAppBrowserOverlay(activity);
        remember = PlayAuthSessionStore.wantsRemember(app);
        if (!handleReturn(intent)) {
            // restoreRemembered compares the notice with this exact text, so it clears only this
            // notice and leaves any message set in the meantime.
            notice = "Checking saved sign-in…";
            show(SCREEN_SIGN_IN);
            restoreRemembered();
        }
        loadNews();
    }

    /**
     * Closes the browser so that the screen handleReturn picks is visible. The result of
     * handleReturn is ignored, so a plain intent keeps the current screen as it is.
     */
    public void onNewIntent(Intent intent) {
        if (browser != null) {
            browser.close();
        }
        handleReturn(intent);
    }

    /** Back closes the browser, then the current sub-screen; false on the first screen. */
    public boolean onBackPressed() {
        if (browser != null && browser.onBackPressed()) {
            return true;
        }
        // While a token is held, the root is the character list. For example, Back on the create
        // screen returns to the list, and Back on the list itself returns false so that the
        // activity handles it.
        int root = token.isEmpty() ? SCREEN_SIGN_IN : SCREEN_CHARACTERS;
        if (screen != root) {
            notice = "";
            show(root);
            return true;
        }
        return false;
    }

    /**
     * The flag is set first, so jobs that finish later and UI posts that are still queued see it.
     * shutdownNow stops queued jobs, and every later call to work() returns at once.
     */
    public void destroy() {
        destroyed = true;
        worker.shutdownNow();
        if (browser != null) {
            browser.destroy();
            browser = null;
        }
        activity = null;
        onPlay = null;
    }

    // ---- flows ----

    /** Returns false when the intent is no return from the game. */
    private boolean handleReturn(Intent intent) {
        // Runs on every call, before the intent is checked, so the play guard set by startPlay or
        // playLegacy is cleared even for a null or plain intent.
        AccountHubPlayGuard.clear(app);
        if (intent == null) {
            return false;
        }
        boolean rejected = intent.getBooleanExtra(PlayAuthActivity.EXTRA_CREDENTIALS_REJECTED, false);
        boolean toCharacters = intent.getBooleanExtra(PlayAuthActivity.EXTRA_RETURN_TO_CHARACTER_SELECT, false);
        // A rejected login whose origin normalizes to LEGACY_LOGIN also leads back to the game
        // login form, even when the return_to_legacy extra is false.
        boolean toLegacy = intent.getBooleanExtra(PlayAuthActivity.EXTRA_RETURN_TO_LEGACY_LOGIN, false)
                || (rejected && HubLoginOrigin.LEGACY_LOGIN.equals(
                HubLoginOrigin.normalize(intent.getStringExtra(PlayAuthActivity.EXTRA_LOGIN_ORIGIN))));
        String message = intent.getStringExtra(PlayAuthActivity.EXTRA_LOGIN_FAILURE_MESSAGE);
        // An intent that carries only a failure message still counts as a return and shows that
        // message.
        if (!rejected && !toCharacters && !toLegacy && message == null) {
            return false;
        }
        notice = message == null ? "" : message;
        if (toLegacy) {
            if (rejected) {
                // Runs on the UI thread before buildLegacy queues its prefill job, so that job
                // reads the saved game login only after this call.
                DirectLegacyGameLoginAccess.clearPasswordKeepUsername(app);
            }
            String name = intent.getStringExtra(PlayAuthActivity.EXTRA_LEGACY_USERNAME);
            legacyPrefill = name == null ? "" : name;
            show(SCREEN_LEGACY);
            return true;
        }
        String rejectedName = intent.getStringExtra(PlayAuthActivity.EXTRA_REJECTED_CHARACTER_NAME);
        if (rejected && rejectedName != null && !rejectedName.trim().isEmpty()) {
            // The saved password was refused: forget it and ask again.
            PlayCharacterVault.clearGamePassword(app, rejectedName);
            // Stored trimmed and later matched against the list without regard to case.
            promptAfterLoad = rejectedName.trim();
        }
        // Without a token, the prompt waits until restoreRemembered leads to signedIn and then
        // showList. With a token, the list is already in memory, so the prompt can open now.
        if (token.isEmpty()) {
            show(SCREEN_SIGN_IN);
            restoreRemembered();
        } else {
            show(SCREEN_CHARACTERS);
            promptIfPending();
        }
        return true;
    }

    /**
     * The worker first calls purgePlaintextFallbacks and then returns either the stored token and
     * forum name or null. The result signs in with checkSession true, so the server must confirm a
     * remembered session before it is used.
     */
    private void restoreRemembered() {
        work(null, () -> {
            PlayCharacterVault.purgePlaintextFallbacks(app);
            if (!PlayAuthSessionStore.hasRememberedSession(app)) {
                return null;
            }
            return new String[] {PlayAuthSessionStore.token(app), PlayAuthSessionStore.forumUsername(app)};
        }, session -> {
            if ("Checking saved sign-in…".equals(notice)) {
                notice = "";
            }
            if (session == null) {
                show(SCREEN_SIGN_IN);
            } else {
                signedIn(session[0], session[1], true);
            }
        });
    }

    private void signIn(String user, String password, boolean rememberMe) {
        // Stored at once, so the box keeps its state when the sign-in screen is redrawn, and
        // register() reuses it.
        remember = rememberMe;
        work("Signing in…", () -> {
            PlayAuthApi.Result r = PlayAuthApi.login(user, password, Build.MODEL);
            if (r.ok) {
                // Saved on the worker before the result is delivered; signedIn then skips the
                // session check because the server has just issued this token.
                PlayAuthSessionStore.save(app, r.sessionToken, r.forumUsername, r.expiresAt, rememberMe);
            }
            return r;
        }, r -> {
            if (r.ok) {
                notice = "";
                signedIn(r.sessionToken, r.forumUsername, false);
            } else {
                setNotice(r.message);
            }
        });
    }

    private void register(String[] f, boolean rulesAccepted) {
        // The id is created once per form and cleared only on success. For example, a first tap
        // that fails with a network error and a second tap both send the same id.
        if (registerRequestId.isEmpty()) {
            registerRequestId = UUID.randomUUID().toString();
        }
        String requestId = registerRequestId;
        // Read on the UI thread and captured, because the worker lambda must not read fields that
        // the UI thread may change.
        boolean rememberMe = remember;
        work("Creating your account…", () -> {
            PlayAuthApi.Result r = PlayAuthApi.register(f[0], f[1], f[2], f[3], f[4], f[5], f[6],
                    rulesAccepted, requestId);
            if (r.ok) {
                PlayAuthSessionStore.save(app, r.sessionToken, r.forumUsername, r.expiresAt, rememberMe);
                // The values in f follow the hints in buildRegister: f[4] is the typed character
                // name and f[5] its password. The server's character name is used when it returns
                // one, otherwise the typed name.
                PlayCharacterVault.saveGamePassword(app, r.characterName.isEmpty() ? f[4] : r.characterName, f[5]);
            }
            return r;
        }, r -> {
            if (r.ok) {
                registerRequestId = "";
                notice = "Account created.";
                signedIn(r.sessionToken, r.forumUsername, false);
            } else {
                setNotice(r.message);
            }
        });
    }

    private void signedIn(String sessionToken, String user, boolean checkSession) {
        // Clears the previous account's list, counts and logo before showing the character screen,
        // so none of that account's data appears while the new list loads.
        token = sessionToken;
        forumUser = user;
        characters = new ArrayList<>();
        characterCount = 0;
        characterLimit = 0;
        logoUrl = "";
        show(SCREEN_CHARACTERS);
        String owner = user;
        // The cached list shows at once; a missing or stale one, or a remembered session that
        // the server has not confirmed yet, is refreshed.
        work(null, () -> PlayCharacterListCache.readIfFresh(app, owner), cached -> {
            if (cached != null) {
                showList(cached.characters, cached.characterCount, cached.characterLimit, cached.logoNavUrl);
            }
            if (checkSession || cached == null || cached.stale) {
                refreshCharacters(checkSession);
            }
        });
    }

    private void refreshCharacters(boolean checkSession) {
        // Token and user are captured when the call is made. A session that the server rejects
        // clears only the stored session and returns a null list, which the UI side turns into a
        // sign-out; a list that loads is cached under the captured user.
        String sessionToken = token;
        String user = forumUser;
        work(null, () -> {
            PlayAuthApi.Result session = null;
            String current = sessionToken;
            if (checkSession) {
                session = PlayAuthApi.session(sessionToken);
                if (session.ok) {
                    PlayAuthSessionStore.saveRefreshing(app, session.sessionToken, session.forumUsername,
                            session.expiresAt);
                    if (!session.sessionToken.isEmpty()) {
                        // A renewed token is used for the list call straight away; an empty token
                        // from the server leaves the old one in use.
                        current = session.sessionToken;
                    }
                } else if (isSessionRejected(session)) {
                    AndroidDeviceUserData.clearAccountSessionOnly(app);
                    return new PlayAuthApi.Result[] {session, null};
                }
            }
            PlayAuthApi.Result list = PlayAuthApi.listCharacters(current);
            if (list.ok) {
                PlayCharacterListCache.save(app, user, list);
            }
            return new PlayAuthApi.Result[] {session, list};
        }, results -> {
            PlayAuthApi.Result session = results[0];
            PlayAuthApi.Result list = results[1];
            // Drops the result if the account has changed since the call. For example, a refresh
            // for A that lands after a switch to B is ignored, although the worker already cached
            // A's list under A.
            if (!user.equals(forumUser)) {
                return;
            }
            // A null list means the session check refused the token, so its message is shown. A
            // list refused for session reasons also signs out, while other errors fall through to
            // the notice below.
            if (list == null || (!list.ok && isSessionRejected(list))) {
                endSession(list == null ? session.message : list.message);
                return;
            }
            if (session != null && session.ok && !session.sessionToken.isEmpty()) {
                // Adopted only after the account check, so a renewed token for an account no
                // longer shown is not kept.
                token = session.sessionToken;
            }
            if (list.ok) {
                showList(list.characters, list.characterCount, list.characterLimit, list.logoNavUrl);
            } else {
                // A network failure keeps the cached list on screen.
                setNotice(list.message);
            }
        });
    }

    private void showList(List<PlayAuthApi.CharacterInfo> list, int count, int limit, String logo) {
        // The saved custom order is applied first. The screen is redrawn only while the character
        // list is visible, so a list that arrives on another screen just updates these fields; a
        // pending password prompt may then open.
        characters = PlayCharacterOrderStore.apply(app, forumUser, list);
        characterCount = count;
        characterLimit = limit;
        logoUrl = logo;
        if (screen == SCREEN_CHARACTERS) {
            show(SCREEN_CHARACTERS);
        }
        promptIfPending();
    }

    private void promptIfPending() {
        // Only the first name that matches without regard to case is used. When no character
        // matches, the request stays pending for a later list.
        if (promptAfterLoad.isEmpty()) {
            return;
        }
        for (PlayAuthApi.CharacterInfo c : characters) {
            if (c.username.equalsIgnoreCase(promptAfterLoad)) {
                promptAfterLoad = "";
                passwordFor = c;
                show(SCREEN_GAME_PASSWORD);
                return;
            }
        }
    }

    private void createCharacter(String name, String password, String confirm, boolean rulesAccepted) {
        // On success the typed password is saved under the server's character name, or under the
        // typed name when that is empty. The list is then reloaded without a session check.
        String sessionToken = token;
        work("Creating " + name + "…", () -> {
            PlayAuthApi.Result r = PlayAuthApi.createCharacter(sessionToken, name, password, confirm, rulesAccepted);
            if (r.ok) {
                PlayCharacterVault.saveGamePassword(app, r.characterName.isEmpty() ? name : r.characterName, password);
            }
            return r;
        }, r -> {
            if (r.ok) {
                notice = "Character created.";
                show(SCREEN_CHARACTERS);
                refreshCharacters(false);
            } else {
                setNotice(r.message);
            }
        });
    }

    /** Play with the saved game password, or ask for it when none is saved. */
    private void play(PlayAuthApi.CharacterInfo c) {
        // The banned check runs before any worker call, so a banned character never reaches the
        // server from here.
        if (c.banned) {
            setNotice(c.username + " is banned and cannot play.");
            return;
        }
        String sessionToken = token;
        work("Starting " + c.username + "…", () -> {
            String password = PlayCharacterVault.getGamePassword(app, c.username);
            // An empty saved password yields null, which the UI side turns into the game password
            // screen; otherwise startPlay asks the server for the go-ahead.
            return password.isEmpty() ? null : startPlay(sessionToken, c, password);
        }, start -> {
            if (start == null) {
                notice = "";
                passwordFor = c;
                show(SCREEN_GAME_PASSWORD);
            } else {
                finishPlay(start);
            }
        });
    }

    private void playWithPassword(PlayAuthApi.CharacterInfo c, String password) {
        // The password is checked first. A failure returns the same three-slot array with no name
        // or password, so finishPlay shows the check's message; on success the password is saved
        // before play, so the next play skips the prompt.
        String sessionToken = token;
        work("Checking password…", () -> {
            PlayAuthApi.Result v = PlayAuthApi.verifyGamePassword(sessionToken, c.userHash, c.username, password);
            if (!v.ok) {
                return new Object[] {v, null, null};
            }
            PlayCharacterVault.saveGamePassword(app, c.username, password);
            return startPlay(sessionToken, c, password);
        }, this::finishPlay);
    }

    /** Worker side of play: the server's go-ahead, then the guard, before the game starts. */
    private Object[] startPlay(String sessionToken, PlayAuthApi.CharacterInfo c, String password) {
        // Returns {result, name, password}. The name is the server's character name when one is
        // given, else the listed username, and the guard is marked only on success.
        PlayAuthApi.Result r = PlayAuthApi.gamePlay(sessionToken, c.userHash, c.username);
        if (r.ok) {
            AccountHubPlayGuard.markHubPlayStarting(app);
        }
        return new Object[] {r, r.characterName.isEmpty() ? c.username : r.characterName, password};
    }

    private void finishPlay(Object[] start) {
        // The casts depend on the three-slot layout built by startPlay and playWithPassword.
        PlayAuthApi.Result r = (PlayAuthApi.Result) start[0];
        if (!r.ok) {
            setNotice(r.message);
            return;
        }
        notice = "";
        // Back from the game finds the character list, not the password that was just used.
        show(SCREEN_CHARACTERS);
        if (onPlay != null) {
            // onPlay is null after destroy(), so a result that arrives late starts nothing.
            onPlay.play((String) start[1], (String) start[2], HubLoginOrigin.CHARACTER_SELECT);
        }
    }

    private void playLegacy(String user, String password, boolean rememberMe) {
        // The username must have text after trimming, while the password is checked as typed. For
        // example, a username of "  " shows the notice and makes no call.
        if (user.trim().isEmpty() || password.isEmpty()) {
            setNotice("Enter your game username and password.");
            return;
        }
        work(null, () -> {
            // Saving the login and marking the guard both happen on the worker before the
            // callback, which receives the trimmed name.
            DirectLegacyGameLoginAccess.save(app, user.trim(), password, rememberMe);
            AccountHubPlayGuard.markHubPlayStarting(app);
            return user.trim();
        }, name -> {
            setNotice("");
            if (onPlay != null) {
                onPlay.play(name, password, HubLoginOrigin.LEGACY_LOGIN);
            }
        });
    }

    private void useAccount(String name) {
        // The account is made active in the vault before its token is read. An empty token sends
        // the player to sign-in with the name filled in; otherwise signedIn runs with checkSession
        // true, so the server confirms the saved token.
        work(null, () -> {
            PlayAuthSessionVault.setActiveForumUsername(app, name);
            return PlayAuthSessionVault.tokenFor(app, name);
        }, savedToken -> {
            if (savedToken.isEmpty()) {
                signInPrefill = name;
                notice = "Sign in again to use " + name + ".";
                show(SCREEN_SIGN_IN);
            } else {
                notice = "";
                signedIn(savedToken, name, true);
            }
        });
    }

    private void removeAccount(String name) {
        // Removing the active account clears the session store, while other accounts are only
        // removed from the vault. If the removed name is the account in memory, token and
        // forumUser are emptied, so Back then roots at sign-in.
        work(null, () -> {
            if (name.equalsIgnoreCase(PlayAuthSessionVault.activeForumUsername(app))) {
                PlayAuthSessionStore.clear(app);
            } else {
                PlayAuthSessionVault.remove(app, name);
            }
            return name;
        }, removed -> {
            if (removed.equalsIgnoreCase(forumUser)) {
                token = "";
                forumUser = "";
            }
            show(SCREEN_ACCOUNTS);
        });
    }

    /** Sign out, or with wipeAll remove every account, password and cached list on the device. */
    private void signOut(boolean wipeAll) {
        // The server's reply to logout is ignored. With wipeAll every account store and the legacy
        // login store are cleared; otherwise the active account loses only its session, and an
        // account that is not active loses only the list cache.
        String sessionToken = token;
        String user = forumUser;
        work("Signing out…", () -> {
            if (!sessionToken.isEmpty()) {
                // Best effort: the device forgets the session whatever the server says.
                PlayAuthApi.logout(sessionToken);
            }
            if (wipeAll) {
                AndroidDeviceUserData.clearAllAccountDeviceData(app);
                PlayLegacyGameLoginStore.clearAll(app);
            } else if (user.equalsIgnoreCase(PlayAuthSessionVault.activeForumUsername(app))) {
                AndroidDeviceUserData.clearAccountSessionOnly(app);
            } else {
                PlayCharacterListCache.clear(app);
            }
            return wipeAll;
        }, wiped -> endSession(wiped ? "All account data was removed from this device." : "Signed out."));
    }

    private void endSession(String message) {
        // Count, limit and logo are not reset here, because signedIn resets them before the next
        // list is shown.
        token = "";
        forumUser = "";
        characters = new ArrayList<>();
        notice = message;
        show(SCREEN_SIGN_IN);
    }

    private void loadNews() {
        // Resetting to null makes an open news screen show "Loading…"; the result redraws only if
        // the news screen is still open.
        news = null;
        work(null, () -> PlayWhatsNewFeed.fetchLatest(PlayWhatsNewFeed.DEFAULT_LIMIT), result -> {
            news = result;
            if (screen == SCREEN_NEWS) {
                show(SCREEN_NEWS);
            }
        });
    }

    /** Site pages open in the in-app browser (which refuses what its allow-list refuses); Discord outside. */
    private void openLink(String url) {
        // Links that must open in another app go out through ACTION_VIEW with the trimmed URL, and
        // a toast appears when no activity can handle them; all other links use the in-app
        // overlay.
        if (PlayCompanionCatalog.isExternalAppUrl(url)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "No app can open that link.", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        browser.open(url);
    }

    /** Errors from the transport itself leave the session alone; any other refusal ends it. */
    private static boolean isSessionRejected(PlayAuthApi.Result r) {
        if (r.ok) {
            return false;
        }
        String error = r.error;
        // 401 and 403 always count as a rejection, while other http_ codes do not. For example,
        // "http_500" gives false, "network" or an empty error gives false, and any other code,
        // such as "invalid_session", gives true.
        if (error.equals("http_401") || error.equals("http_403")) {
            return true;
        }
        return !(error.isEmpty() || error.equals("network") || error.equals("parse_error")
                || error.equals("verify_unavailable") || error.equals("client_error")
                || error.equals("misconfigured") || error.startsWith("http_"));
    }

    private <T> void work(String waitText, Supplier<T> job, Consumer<T> onResult) {
        // Each result is dropped if the hub was destroyed before the job was queued, after the job
        // ran, or before the UI post runs. A non-null waitText becomes the notice at once, and
        // null leaves the notice alone.
        if (destroyed) {
            return;
        }
        if (waitText != null) {
            setNotice(waitText);
        }
        worker.execute(() -> {
            // Runs on the worker thread, so jobs must not touch views; they only read or write
            // stores and call the server.
            T value = job.get();
            Activity host = activity;
            if (destroyed || host == null) {
                return;
            }
            // onResult runs on the UI thread and may run after a screen change, which is why the
            // callbacks check screen or forumUser.
            host.runOnUiThread(() -> {
                if (!destroyed) {
                    onResult.accept(value);
                }
            });
        });
    }

    // ---- screens ----

    private void show(int next) {
        // screen is set before the builder runs, so builders and the results they start see the
        // new value. The notice line is added first, so it always sits at the top.
        if (content == null) {
            return;
        }
        screen = next;
        content.removeAllViews();
        noticeView = text("", COLOR_NOTICE);
        setNotice(notice);
        switch (next) {
            case SCREEN_REGISTER -> buildRegister();
            case SCREEN_LEGACY -> buildLegacy();
            case SCREEN_CHARACTERS -> buildCharacters();
            case SCREEN_CREATE -> buildCreate();
            case SCREEN_GAME_PASSWORD -> buildGamePassword();
            case SCREEN_ACCOUNTS -> buildAccounts();
            case SCREEN_NEWS -> buildNews();
            case SCREEN_LINKS -> buildLinks();
            case SCREEN_CAPES -> buildCapes();
            default -> buildSignIn();
        }
    }

    private void buildSignIn() {
        // The username is trimmed but the password is sent as typed. The Saved accounts button
        // reads the vault on the UI thread and appears only when it has entries.
        title("Sign in");
        EditText user = field("Website username", false);
        user.setText(signInPrefill);
        EditText password = field("Website password", true);
        CheckBox rememberBox = check("Remember me", remember);
        button("Sign in", () -> signIn(user.getText().toString().trim(), password.getText().toString(),
                rememberBox.isChecked()));
        button("Create an account", () -> open(SCREEN_REGISTER));
        button("Log in with a game account", () -> {
            legacyPrefill = "";
            open(SCREEN_LEGACY);
        });
        if (!PlayAuthSessionVault.listEntries(app).isEmpty()) {
            button("Saved accounts", () -> open(SCREEN_ACCOUNTS));
        }
        hubLinks();
    }

    private void buildRegister() {
        title("Create an account");
        String[] hints = {"Website username", "Website password", "Confirm website password", "Email",
                "Character name", "Character password", "Confirm character password"};
        EditText[] fields = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            // The "assword" test matches both "Password" and "password", so the fields at indexes
            // 1, 2, 5 and 6 are masked. No value is trimmed before it is sent.
            fields[i] = field(hints[i], hints[i].contains("assword"));
        }
        CheckBox rules = check("I accept the rules", false);
        button("Create account", () -> {
            String[] values = new String[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = fields[i].getText().toString();
            }
            register(values, rules.isChecked());
        });
    }

    private void buildLegacy() {
        title("Game login");
        EditText user = field("Game username", false);
        EditText password = field("Game password", true);
        // The box starts unchecked and may be set by the prefill job below.
        CheckBox rememberBox = check("Remember me", false);
        button("Play", () -> playLegacy(user.getText().toString(), password.getText().toString(),
                rememberBox.isChecked()));
        String prefill = legacyPrefill;
        work(null, () -> new Object[] {
                prefill.isEmpty() ? DirectLegacyGameLoginAccess.getUsername(app) : prefill,
                DirectLegacyGameLoginAccess.getPassword(app),
                DirectLegacyGameLoginAccess.isRememberEnabled(app)}, saved -> {
            // Saved values are applied only if the player is still on this form and has not typed
            // a username yet, so typing done before the load finishes is kept. A prefill name
            // replaces the saved username, while the password and remember flag still come from
            // the store.
            if (screen == SCREEN_LEGACY && user.getText().length() == 0) {
                user.setText((String) saved[0]);
                password.setText((String) saved[1]);
                rememberBox.setChecked((Boolean) saved[2]);
            }
        });
    }

    private void buildCharacters() {
        // The image loader shows the placeholder colour until the logo loads, or keeps it when
        // logoUrl is empty.
        ImageView logo = image(dp(220), dp(56));
        PlayHubImageLoader.bind(activity, logo, logoUrl, COLOR_PLACEHOLDER);
        title("Characters");
        text("Signed in as " + forumUser + " · " + characterCount + " / " + characterLimit + " characters", COLOR_DIM);
        boolean custom = PlayCharacterOrderStore.MODE_CUSTOM.equals(PlayCharacterOrderStore.mode(app, forumUser));
        // Switching the mode reorders the list already in memory and redraws it without a network
        // call.
        button(custom ? "Order: custom" : "Order: most recent", () -> {
            PlayCharacterOrderStore.setMode(app, forumUser,
                    custom ? PlayCharacterOrderStore.MODE_RECENT : PlayCharacterOrderStore.MODE_CUSTOM);
            characters = PlayCharacterOrderStore.apply(app, forumUser, characters);
            show(SCREEN_CHARACTERS);
        });
        for (int i = 0; i < characters.size(); i++) {
            characterCard(i);
        }
        // Hidden when the counts are equal, for example at 3 / 3, and also while both counts are 0
        // after a sign-in.
        if (characterCount < characterLimit) {
            button("Create character", () -> open(SCREEN_CREATE));
        }
        button("Refresh", () -> refreshCharacters(false));
        button("Switch account", () -> open(SCREEN_ACCOUNTS));
        hubLinks();
        button("Sign out", () -> signOut(false));
        // Passes wipeAll as true, which also clears the legacy game login store and every saved
        // account.
        button("Remove all account data from this device", () -> signOut(true));
    }

    private void characterCard(int index) {
        // Empty label parts are skipped and the rest are joined with " · "; for example, "A", "",
        // "B", "" gives "A · B".
        PlayAuthApi.CharacterInfo c = characters.get(index);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackgroundColor(COLOR_CARD);
        card.setPadding(dp(8), dp(8), dp(8), dp(8));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(8);
        content.addView(card, cardParams);
        ImageView avatar = new ImageView(activity);
        card.addView(avatar, new LinearLayout.LayoutParams(dp(48), dp(48)));
        PlayHubImageLoader.bind(activity, avatar, c.avatarUrl, COLOR_PLACEHOLDER);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(8), 0, 0, 0);
        card.addView(body, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView name = label(body, c.username + (c.online ? " · online" : "") + (c.banned ? " · banned" : ""), COLOR_TEXT);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        label(body, "Combat " + c.combat + " · Skill total " + c.skillTotal, COLOR_DIM);
        StringBuilder labels = new StringBuilder();
        for (String part : new String[] {c.accountTypeLabel, c.lastLoginLabel, c.characterAgeLabel, c.playLabel}) {
            if (!part.isEmpty()) {
                labels.append(labels.length() > 0 ? " · " : "").append(part);
            }
        }
        if (labels.length() > 0) {
            label(body, labels.toString(), COLOR_DIM);
        }
        LinearLayout actions = new LinearLayout(activity);
        body.addView(actions);
        // Each button keeps the index its card was built with; every move redraws all cards, so
        // the indexes stay in step with the list.
        addButton(actions, "▲", () -> moveCharacter(index, -1));
        addButton(actions, "▼", () -> moveCharacter(index, 1));
        addButton(actions, "Play", () -> play(c));
    }

    private void moveCharacter(int index, int delta) {
        // The redraw shows the characters field, which is the same list that was passed to move().
        PlayCharacterOrderStore.move(app, forumUser, characters, index, delta);
        show(SCREEN_CHARACTERS);
    }

    private void buildCreate() {
        // The name is trimmed before it is sent, while both passwords are sent as typed.
        title("Create character");
        EditText name = field("Character name", false);
        EditText password = field("Character password", true);
        EditText confirm = field("Confirm character password", true);
        CheckBox rules = check("I accept the rules", false);
        button("Create", () -> createCharacter(name.getText().toString().trim(), password.getText().toString(),
                confirm.getText().toString(), rules.isChecked()));
    }

    private void buildGamePassword() {
        // passwordFor is captured when the screen is built; if it is null the title has no name
        // and Play does nothing.
        PlayAuthApi.CharacterInfo c = passwordFor;
        title("Game password for " + (c == null ? "" : c.username));
        EditText password = field("Game password", true);
        button("Play", () -> {
            if (c != null) {
                playWithPassword(c, password.getText().toString());
            }
        });
    }

    private void buildAccounts() {
        title("Saved accounts");
        // The active account is found without regard to case; each entry gets its own Use and
        // Remove row, both reading the vault through the worker.
        String active = PlayAuthSessionVault.activeForumUsername(app);
        List<PlayAuthSessionVault.Entry> entries = PlayAuthSessionVault.listEntries(app);
        if (entries.isEmpty()) {
            text("No accounts are remembered on this device.", COLOR_DIM);
        }
        for (PlayAuthSessionVault.Entry entry : entries) {
            String name = entry.forumUsername;
            text(name + (name.equalsIgnoreCase(active) ? " (active)" : ""), COLOR_TEXT);
            LinearLayout row = new LinearLayout(activity);
            content.addView(row);
            addButton(row, "Use", () -> useAccount(name));
            addButton(row, "Remove", () -> removeAccount(name));
        }
        button("Add another account", () -> {
            signInPrefill = "";
            open(SCREEN_SIGN_IN);
        });
    }

    private void buildNews() {
        title("What's new");
        // Try again resets news to null and redraws, so "Loading…" shows until the new result
        // arrives.
        if (news == null) {
            text("Loading…", COLOR_DIM);
            return;
        }
        if (!news.ok) {
            text(news.error, COLOR_DIM);
            button("Try again", () -> {
                loadNews();
                show(SCREEN_NEWS);
            });
            return;
        }
        for (PlayWhatsNewFeed.Item item : news.items) {
            button(item.title, () -> openLink(item.url));
            // Date and summary lines are added only when they have text, while each title is
            // always a button that opens its link.
            if (!item.date.isEmpty()) {
                text(item.date, COLOR_DIM);
            }
            if (!item.summary.isEmpty()) {
                text(item.summary, COLOR_TEXT);
            }
        }
    }

    private void buildLinks() {
        title("Links");
        linkSection("Community", PlayCompanionCatalog.communityLinks());
        linkSection("Website tools", PlayCompanionCatalog.publicToolLinks());
        // The account section appears only while a token is held; the other three sections always
        // appear.
        if (!token.isEmpty()) {
            linkSection("Your account", PlayCompanionCatalog.signedInToolLinks());
        }
        linkSection("Rules and privacy", PlayCompanionCatalog.complianceLinks());
    }

    private void linkSection(String heading, List<PlayCompanionCatalog.Link> links) {
        text(heading, COLOR_NOTICE);
        for (PlayCompanionCatalog.Link link : links) {
            button(link.label + " — " + link.detail, () -> openLink(link.url));
        }
    }

    private void buildCapes() {
        title("Cape perks");
        // A heading is printed each time the category differs from the previous perk's, so
        // grouping follows the order that allVisible() returns; starting from null ensures the
        // first perk gets one. For example, FEATURED, FEATURED, SKILL gives two headings, and any
        // category other than FEATURED or ACHIEVEMENT is labelled "Skill capes".
        PlayCapePerksCatalog.Category category = null;
        for (PlayCapePerksCatalog.CapePerk perk : PlayCapePerksCatalog.allVisible()) {
            if (perk.category != category) {
                category = perk.category;
                text(category == PlayCapePerksCatalog.Category.FEATURED ? "Featured capes"
                        : category == PlayCapePerksCatalog.Category.ACHIEVEMENT ? "Achievement capes"
                        : "Skill capes", COLOR_NOTICE);
            }
            TextView name = text(perk.name + (perk.featuredNew ? " · New" : ""), COLOR_TEXT);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            text(perk.summary, COLOR_DIM);
            text(perk.detail, COLOR_TEXT);
        }
    }

    private void hubLinks() {
        // Shared by the sign-in and character screens.
        button("What's new", () -> open(SCREEN_NEWS));
        button("Links", () -> open(SCREEN_LINKS));
        button("Cape perks", () -> open(SCREEN_CAPES));
    }

    // ---- view helpers ----

    private void open(int next) {
        // Clears the notice, unlike a direct call to show(), which keeps the current message.
        notice = "";
        show(next);
    }

    private void setNotice(String message) {
        // Null becomes empty and an empty notice hides the line; before the first screen exists
        // only the field is set.
        notice = message == null ? "" : message;
        if (noticeView != null) {
            noticeView.setText(notice);
            noticeView.setVisibility(notice.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private void title(String text) {
        TextView view = text(text, COLOR_TEXT);
        view.setTextSize(22);
        view.setTypeface(Typeface.DEFAULT_BOLD);
    }

    private TextView text(String text, int color) {
        return label(content, text, color);
    }

    private TextView label(LinearLayout parent, String text, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setPadding(0, dp(4), 0, dp(4));
        parent.addView(view);
        return view;
    }

    /**
     * A password field masks its input through the password variation, and every field is
     * single-line.
     */
    private EditText field(String hint, boolean password) {
        EditText view = new EditText(activity);
        view.setHint(hint);
        view.setTextColor(COLOR_TEXT);
        view.setHintTextColor(COLOR_DIM);
        view.setSingleLine(true);
        view.setInputType(password
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        content.addView(view);
        return view;
    }

    private CheckBox check(String text, boolean checked) {
        CheckBox view = new CheckBox(activity);
        view.setText(text);
        view.setTextColor(COLOR_TEXT);
        view.setChecked(checked);
        content.addView(view);
        return view;
    }

    private void button(String text, Runnable action) {
        addButton(content, text, action);
    }

    private void addButton(LinearLayout parent, String text, Runnable action) {
        Button view = new Button(activity);
        view.setText(text);
        view.setAllCaps(false);
        // Labels keep the case they were written in, because all-caps is turned off.
        view.setOnClickListener(v -> action.run());
        parent.addView(view);
    }

    private ImageView image(int width, int height) {
        ImageView view = new ImageView(activity);
        content.addView(view, new LinearLayout.LayoutParams(width, height));
        return view;
    }

    private int dp(int value) {
        // Converts using the screen's density and rounds; for example, dp(16) gives 32 px at
        // density 2.0 and 24 px at density 1.5.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}

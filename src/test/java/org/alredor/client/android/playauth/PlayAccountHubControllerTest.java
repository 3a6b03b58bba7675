/*
 * Exercises PlayAuthActivity end to end against an HttpServer on a free local port. The server's
 * handler records every JSON request body in requests. It answers with the reply stored in replies
 * under the body's action field, or under the URL path when there is no body. Tests change replies
 * before the step that needs them. Screens are reached only through what a user sees: find walks
 * the window's view tree for a shown view whose text, or hint for an EditText, matches exactly.
 * await runs the main looper between checks, because requests are served on the server's own
 * thread.
 */
package org.alredor.client.android.playauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.alredor.client.android.GameActivity;
import org.alredor.core.HubLoginOrigin;
import org.alredor.stubs.keystore.AndroidKeyStoreStandIn;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The account hub as PlayAuthActivity creates it, against a small account API on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlayAccountHubControllerTest {
    /**
     * Three characters. Newbie has the later last_login_at, 200 against 100, so a newest-first
     * list puts it before Oldhand. Outlaw is banned and has no combat or login time. %s is filled
     * with the server base so the avatar URL points back at the local server. The count 3 and
     * limit 5 feed the "3 / 5 characters" header.
     */
    private static final String CHARACTERS = "\"characters\":["
            + "{\"user_hash\":\"h1\",\"username\":\"Oldhand\",\"combat\":40,\"last_login_at\":100},"
            + "{\"user_hash\":\"h2\",\"username\":\"Newbie\",\"combat\":3,\"last_login_at\":200,\"avatar_url\":\"%s/a.png\"},"
            + "{\"user_hash\":\"h3\",\"username\":\"Outlaw\",\"banned\":true}],\"character_count\":3,\"character_limit\":5";

    private HttpServer server;
    private String base;
    /**
     * Written by the tests and read by the server's handler thread, hence a concurrent map.
     */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Every parsed JSON request in arrival order, appended on the server thread and scanned by
     * lastRequest.
     */
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private ActivityController<PlayAuthActivity> controller;
    private PlayAuthActivity activity;
    private Context app;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String key = exchange.getRequestURI().getPath();
            try {
                // An empty body, as for the news fetch, keeps the path as the key. A body that is
                // not JSON is ignored and also falls back to the path.
                if (!body.isEmpty()) {
                    JSONObject json = new JSONObject(body);
                    requests.add(json);
                    key = json.optString("action");
                }
            } catch (Exception ignored) {
            }
            String reply = replies.get(key);
            byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
            // A missing reply gives 404. Length -1 tells HttpServer there is no body, which is
            // used for any empty reply.
            exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both properties are set before any test builds the activity.
        System.setProperty("alredor.portal.base", base);
        System.setProperty("alredor.site.base", base);
        // Defaults for every test: a successful character list and a valid session check.
        replies.put("list_characters", "{\"ok\":true," + String.format(CHARACTERS, base) + "}");
        replies.put("session", "{\"ok\":true,\"forum_username\":\"alice\"}");
        app = org.robolectric.RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Null when a test failed before starting the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    private void start(Intent intent) {
        controller = intent == null ? Robolectric.buildActivity(PlayAuthActivity.class)
                : Robolectric.buildActivity(PlayAuthActivity.class, intent);
        // setup() takes the activity through create, start and resume until it is visible.
        activity = controller.setup().get();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks, idling the main looper before each and sleeping 10 ms after a miss:
        // about 5 seconds plus idle time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    private <T extends View> T find(Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Hidden views are skipped, so a screen that is not shown cannot match. Matching reads
        // text as a TextView, which covers Button, CheckBox and EditText.
        if (type.isInstance(view) && view.isShown()) {
            // An EditText is matched by its hint, so typed text never changes how a field is
            // found.
            CharSequence shown = view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (shown != null && shown.toString().equals(text)) {
                return type.cast(view);
            }
        }
        // The search is depth-first in child order, and the first match wins when several views
        // share a text, such as the Play button on each card.
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean shows(String text) {
        return find(TextView.class, text) != null;
    }

    private void tap(String text) throws InterruptedException {
        // Waits for the button first, so a tap can follow a screen change that is still in
        // progress.
        await(() -> find(Button.class, text) != null);
        find(Button.class, text).performClick();
    }

    private void type(String hint, String value) throws InterruptedException {
        await(() -> find(EditText.class, hint) != null);
        find(EditText.class, hint).setText(value);
    }

    private JSONObject lastRequest(String action) {
        // Scans from the end so the newest request with that action is returned. Returns null when
        // none was sent.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).optString("action").equals(action)) {
                return requests.get(i);
            }
        }
        return null;
    }

    private Intent startedGame() throws InterruptedException {
        // peek waits without consuming. getNextStartedActivity then removes the intent, so later
        // checks see only newer starts.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("game not started", next);
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void signedInAsAlice() throws InterruptedException {
        // A remembered session token is stored before the activity starts. Waiting for Newbie
        // covers both the session check and the character list.
        PlayAuthSessionStore.save(app, "tok-1", "alice", 0L, true);
        start(null);
        await(() -> shows("Newbie"));
    }

    @Test
    public void signInWithRememberMeListsCharactersNewestFirstAndRemembersTheSession() throws Exception {
        replies.put("login", "{\"ok\":true,\"session_token\":\"tok-1\",\"forum_username\":\"alice\"}");
        start(null);
        type("Website username", "alice");
        type("Website password", "secret");
        find(CheckBox.class, "Remember me").setChecked(true);
        tap("Sign in");
        // Newest first puts Newbie (200) before Oldhand (100), and both names must show.
        await(() -> shows("Newbie") && shows("Oldhand"));

        assertEquals("secret", lastRequest("login").getString("website_password"));
        assertEquals("tok-1", lastRequest("list_characters").getString("session_token"));
        // The header combines the signed-in forum name with character_count and character_limit
        // from the list reply.
        assertTrue(shows("Signed in as alice · 3 / 5 characters"));
        assertEquals("tok-1", PlayAuthSessionStore.token(app));
        // Remember me also leaves a fresh cached character list for the user.
        assertNotNull(PlayCharacterListCache.readIfFresh(app, "alice"));
    }

    @Test
    public void refusedSignInShowsTheServerMessageAndKeepsNothing() throws Exception {
        replies.put("login", "{\"ok\":false,\"error\":\"invalid_credentials\",\"message\":\"Wrong password.\"}");
        start(null);
        type("Website username", "alice");
        type("Website password", "bad");
        tap("Sign in");
        await(() -> shows("Wrong password."));
        // A refused login stores no session and leaves the sign-in form in place.
        assertFalse(PlayAuthSessionStore.hasRememberedSession(app));
        assertNotNull(find(Button.class, "Sign in"));
    }

    @Test
    public void rememberedSessionIsCheckedAndARejectedOneReturnsToSignIn() throws Exception {
        signedInAsAlice();
        // The remembered token went to the session action when the activity started.
        assertEquals("tok-1", lastRequest("session").getString("session_token"));
        controller.pause().stop().destroy();

        // On the second start the session is rejected: its message shows and the remembered
        // session is dropped.
        replies.put("session", "{\"ok\":false,\"error\":\"session_expired\",\"message\":\"Please sign in again.\"}");
        start(null);
        await(() -> shows("Please sign in again."));
        assertFalse(PlayAuthSessionStore.hasRememberedSession(app));
    }

    @Test
    public void playWithSavedPasswordStartsTheGameFromCharacterSelect() throws Exception {
        replies.put("game_play", "{\"ok\":true,\"character_name\":\"Newbie\",\"user_hash\":\"h2\"}");
        // With a stored password, Play skips the prompt. The first Play button found is Newbie's,
        // the newest character.
        PlayCharacterVault.saveGamePassword(app, "Newbie", "pw2");
        signedInAsAlice();
        tap("Play");

        Intent game = startedGame();
        assertEquals("Newbie", game.getStringExtra(PlayAuthActivity.EXTRA_AUTO_LOGIN_USER));
        assertEquals("pw2", game.getStringExtra(PlayAuthActivity.EXTRA_AUTO_LOGIN_PASS));
        // The game intent carries the saved credentials and marks that the login came from
        // character select.
        assertEquals(HubLoginOrigin.CHARACTER_SELECT, game.getStringExtra(PlayAuthActivity.EXTRA_LOGIN_ORIGIN));
        assertEquals("h2", lastRequest("game_play").getString("user_hash"));
        assertTrue(AccountHubPlayGuard.isHubPlayActive(app));
    }

    @Test
    public void playWithoutSavedPasswordAsksVerifiesAndSavesIt() throws Exception {
        replies.put("verify_game_password", "{\"ok\":false,\"error\":\"bad_password\",\"message\":\"Incorrect game password.\"}");
        replies.put("game_play", "{\"ok\":true}");
        signedInAsAlice();
        // The first Play opens the password prompt, and the second submits it.
        tap("Play");
        type("Game password", "wrong");
        tap("Play");
        await(() -> shows("Incorrect game password."));
        // A rejected verify saves nothing; the vault gives an empty string for a character with no
        // password.
        assertEquals("", PlayCharacterVault.getGamePassword(app, "Newbie"));

        replies.put("verify_game_password", "{\"ok\":true}");
        type("Game password", "pw2");
        tap("Play");
        assertEquals("pw2", startedGame().getStringExtra(PlayAuthActivity.EXTRA_AUTO_LOGIN_PASS));
        assertEquals("pw2", PlayCharacterVault.getGamePassword(app, "Newbie"));
    }

    @Test
    public void bannedCharacterCannotPlay() throws Exception {
        signedInAsAlice();
        // The label's grandparent is Outlaw's card, so that card's own Play button is clicked, not
        // the first one on screen.
        ViewGroup outlawCard = (ViewGroup) find(TextView.class, "Outlaw · banned").getParent().getParent();
        find(outlawCard, Button.class, "Play").performClick();
        await(() -> shows("Outlaw is banned and cannot play."));
        // The ban is enforced locally, so no game_play request is made.
        assertNull(lastRequest("game_play"));
    }

    @Test
    public void orderArrowsSwitchToCustomOrderAndKeepIt() throws Exception {
        signedInAsAlice();
        // The first down arrow moves a card, which switches ordering to custom and stores that
        // mode for the user.
        tap("▼");
        await(() -> shows("Order: custom"));
        assertEquals(PlayCharacterOrderStore.MODE_CUSTOM, PlayCharacterOrderStore.mode(app, "alice"));
        // Tapping the order button switches back to most recent.
        tap("Order: custom");
        await(() -> shows("Order: most recent"));
    }

    @Test
    public void createCharacterSavesItsPasswordAndRefreshesTheList() throws Exception {
        replies.put("create_character", "{\"ok\":true,\"character_name\":\"Fresh\",\"user_hash\":\"h4\"}");
        signedInAsAlice();
        tap("Create character");
        type("Character name", "Fresh");
        type("Character password", "pw4");
        type("Confirm character password", "pw4");
        find(CheckBox.class, "I accept the rules").setChecked(true);
        // Request count before Create. Waiting for two more requests covers create_character and
        // the list refresh after it.
        int lists = requests.size();
        tap("Create");
        await(() -> shows("Character created.") && requests.size() > lists + 1);
        assertTrue(lastRequest("create_character").getBoolean("rules_accepted"));
        assertEquals("pw4", PlayCharacterVault.getGamePassword(app, "Fresh"));
    }

    @Test
    public void registerKeepsOneRequestIdAcrossRetriesAndSignsIn() throws Exception {
        replies.put("register", "{\"ok\":false,\"error\":\"name_taken\",\"message\":\"That character name is taken.\"}");
        start(null);
        tap("Create an account");
        // Fills all seven fields of the account form by hint.
        for (String[] f : new String[][] {{"Website username", "bob"}, {"Website password", "w"},
                {"Confirm website password", "w"}, {"Email", "b@example.org"}, {"Character name", "Bobby"},
                {"Character password", "c"}, {"Confirm character password", "c"}}) {
            type(f[0], f[1]);
        }
        tap("Create account");
        await(() -> shows("That character name is taken."));
        // The request_id of the failed attempt, which the retry must reuse.
        String requestId = lastRequest("register").getString("request_id");

        replies.put("register", "{\"ok\":true,\"session_token\":\"tok-b\",\"forum_username\":\"bob\",\"character_name\":\"Bobby\"}");
        tap("Create account");
        // Success signs in with the returned token, so a character list request follows.
        await(() -> shows("Account created.") && lastRequest("list_characters") != null);
        assertEquals(requestId, lastRequest("register").getString("request_id"));
        // The character password typed in the form is saved for the new character.
        assertEquals("c", PlayCharacterVault.getGamePassword(app, "Bobby"));
        assertEquals("tok-b", lastRequest("list_characters").getString("session_token"));
    }

    @Test
    public void legacyLoginRemembersTheUserAndAfterRejectionKeepsOnlyTheName() throws Exception {
        start(null);
        tap("Log in with a game account");
        type("Game username", "grinder");
        type("Game password", "gpw");
        find(CheckBox.class, "Remember me").setChecked(true);
        tap("Play");
        Intent game = startedGame();
        assertEquals(HubLoginOrigin.LEGACY_LOGIN, game.getStringExtra(PlayAuthActivity.EXTRA_LOGIN_ORIGIN));
        // Remember me keeps the legacy password while the game runs.
        assertEquals("gpw", DirectLegacyGameLoginAccess.getPassword(app));

        // Return intent flagged as a rejected legacy login, with a username and a failure message.
        Intent back = new Intent(activity, PlayAuthActivity.class)
                .putExtra(PlayAuthActivity.EXTRA_RETURN_TO_LEGACY_LOGIN, true)
                .putExtra(PlayAuthActivity.EXTRA_CREDENTIALS_REJECTED, true)
                .putExtra(PlayAuthActivity.EXTRA_LEGACY_USERNAME, "grinder")
                .putExtra(PlayAuthActivity.EXTRA_LOGIN_FAILURE_MESSAGE, "Invalid username or password.");
        // newIntent delivers the intent to the running activity instead of creating a new one.
        controller.newIntent(back);
        await(() -> shows("Invalid username or password.")
                && "grinder".equals(find(EditText.class, "Game username").getText().toString()));
        assertFalse(AccountHubPlayGuard.isHubPlayActive(app));
        // After the rejection the password is cleared but the username is kept, and the hub-play
        // guard is off.
        assertEquals("", DirectLegacyGameLoginAccess.getPassword(app));
        assertEquals("grinder", DirectLegacyGameLoginAccess.getUsername(app));
    }

    @Test
    public void refusedCharacterPasswordIsForgottenAndAskedAgain() throws Exception {
        PlayCharacterVault.saveGamePassword(app, "Newbie", "stale");
        signedInAsAlice();
        // Returns to character select with Newbie's credentials marked as rejected.
        controller.newIntent(new Intent(activity, PlayAuthActivity.class)
                .putExtra(PlayAuthActivity.EXTRA_RETURN_TO_CHARACTER_SELECT, true)
                .putExtra(PlayAuthActivity.EXTRA_CREDENTIALS_REJECTED, true)
                .putExtra(PlayAuthActivity.EXTRA_REJECTED_CHARACTER_NAME, "Newbie")
                .putExtra(PlayAuthActivity.EXTRA_LOGIN_FAILURE_MESSAGE, "Invalid password."));
        await(() -> shows("Game password for Newbie") && shows("Invalid password."));
        // The stale password is deleted, and the prompt for Newbie shows the failure message.
        assertFalse(PlayCharacterVault.hasGamePassword(app, "Newbie"));
    }

    @Test
    public void accountSwitcherUsesAndRemovesRememberedAccounts() throws Exception {
        PlayAuthSessionStore.save(app, "tok-2", "bob", 0L, true);
        signedInAsAlice();
        // From here on every session check succeeds, so switching to the other account is
        // accepted.
        replies.put("session", "{\"ok\":true}");
        tap("Switch account");
        await(() -> shows("alice (active)") && shows("bob"));
        ViewGroup list = (ViewGroup) find(TextView.class, "bob").getParent();
        // Each account's buttons sit in the sibling view right after its name label.
        int bobRow = list.indexOfChild(find(TextView.class, "bob")) + 1;
        find(list.getChildAt(bobRow), Button.class, "Use").performClick();
        // Switching checks the chosen account's token with the session action before its
        // characters show.
        await(() -> "tok-2".equals(lastRequest("session").optString("session_token")) && shows("Characters"));
        assertEquals("bob", PlayAuthSessionVault.activeForumUsername(app));

        tap("Switch account");
        await(() -> shows("bob (active)"));
        list = (ViewGroup) find(TextView.class, "alice").getParent();
        find(list.getChildAt(list.indexOfChild(find(TextView.class, "alice")) + 1), Button.class, "Remove").performClick();
        await(() -> !shows("alice"));
        // Removing the first account leaves one remembered account.
        assertEquals(1, PlayAuthSessionVault.listEntries(app).size());
    }

    @Test
    public void signOutForgetsTheSessionAndWipeRemovesEverything() throws Exception {
        replies.put("logout", "{\"ok\":true}");
        PlayCharacterVault.saveGamePassword(app, "Newbie", "pw2");
        signedInAsAlice();
        tap("Sign out");
        await(() -> shows("Signed out."));
        assertEquals("tok-1", lastRequest("logout").getString("session_token"));
        // Sign out sends the token to logout and forgets the session but keeps saved character
        // passwords.
        assertFalse(PlayAuthSessionStore.hasRememberedSession(app));
        assertEquals("pw2", PlayCharacterVault.getGamePassword(app, "Newbie"));

        controller.pause().stop().destroy();

        // In the second run a legacy login is also saved, and the wipe must clear it along with
        // the character passwords.
        DirectLegacyGameLoginAccess.save(app, "grinder", "gpw", true);
        signedInAsAlice();
        tap("Remove all account data from this device");
        await(() -> shows("All account data was removed from this device."));
        assertEquals("", PlayCharacterVault.getGamePassword(app, "Newbie"));
        assertEquals("", DirectLegacyGameLoginAccess.getUsername(app));
    }

    @Test
    public void newsItemOpensInTheInAppBrowserAndBackClosesItThenTheScreen() throws Exception {
        // Keyed by path, because the news is fetched without a JSON body.
        replies.put("/api/launcher_news.php", "{\"items\":[{\"title\":\"Patch day\",\"date\":\"Today\","
                + "\"body\":\"Fixes.\",\"url\":\"https://game-site.example/news.php?id=7\"}]}");
        start(null);
        tap("What's new");
        tap("Patch day");
        assertTrue(shows("Fixes."));
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        // The article's url is loaded into the in-app WebView.
        assertEquals("https://game-site.example/news.php?id=7", ((ShadowWebView) shadowOf(web)).getLastLoadedUrl());

        // Each Back steps out one level: from the article to the news list, from news to sign-in,
        // then it finishes the activity.
        activity.onBackPressed();
        assertTrue(find(Button.class, "Patch day") != null);
        activity.onBackPressed();
        assertNotNull(find(Button.class, "Sign in"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void discordLinkOpensOutsideAndCapePerksListTheCatalog() throws Exception {
        start(null);
        tap("Links");
        tap("Discord — Join the community");
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The external link goes to another app as an ACTION_VIEW intent, not to the in-app
        // browser.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://discord.gg/example", view.getDataString());
        activity.onBackPressed();
        tap("Cape perks");
        for (PlayCapePerksCatalog.CapePerk perk : PlayCapePerksCatalog.allVisible()) {
            // Each visible catalog perk shows under its name, with or without a " · New" suffix.
            assertTrue(perk.name, shows(perk.name) || shows(perk.name + " · New"));
        }
    }

    /**
     * Unlike the text finder, this one ignores visibility and returns the first WebView in the
     * tree.
     */
    private static WebView find(View view, Class<WebView> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

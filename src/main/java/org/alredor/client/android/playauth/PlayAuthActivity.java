/*
 * Hosts the account hub. It starts a network monitor that warns when connectivity drops and gives
 * the controller a callback that launches GameActivity with the chosen credentials. New intents
 * and back presses are forwarded to the controller, and onDestroy tears both objects down.
 */
package org.alredor.client.android.playauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import org.alredor.client.android.AndroidNetworkPathMonitor;
import org.alredor.client.android.GameActivity;
import org.alredor.core.HubLoginOrigin;

/**
 * Hub shell for the Play flavor account/login experience.
 */
public class PlayAuthActivity extends Activity {

    /**
     * Intent extra keys; launchGame fills the auto-login and origin keys for GameActivity.
     */
    public static final String EXTRA_AUTO_LOGIN_PASS = "auto_login_pass";
    public static final String EXTRA_AUTO_LOGIN_USER = "auto_login_user";
    public static final String EXTRA_LEGACY_USERNAME = "legacy_username";
    public static final String EXTRA_RETURN_TO_LEGACY_LOGIN = "return_to_legacy_login";
    public static final String EXTRA_RETURN_TO_CHARACTER_SELECT = "return_to_character_select";
    public static final String EXTRA_CREDENTIALS_REJECTED = "credentials_rejected";
    public static final String EXTRA_REJECTED_CHARACTER_NAME = "rejected_character_name";
    public static final String EXTRA_LOGIN_ORIGIN = "login_origin";
    public static final String EXTRA_LOGIN_FAILURE_MESSAGE = "login_failure_message";

    private PlayAccountHubController hub;
    private AndroidNetworkPathMonitor networkPathMonitor;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a change to offline produces feedback; regaining connectivity is silent.
        networkPathMonitor = new AndroidNetworkPathMonitor(this, online -> {
            if (!online) {
                Toast.makeText(this,
                        "Network lost — reconnect, then tap Play.",
                        Toast.LENGTH_SHORT).show();
            }
        });
        networkPathMonitor.start();
        // The controller receives launchGame as its play callback and is then started with the
        // intent that created this activity.
        hub = new PlayAccountHubController(this, this::launchGame);
        hub.bindAndStart(getIntent());
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent rather than the original
        // one.
        setIntent(intent);
        if (hub != null) {
            hub.onNewIntent(intent);
        }
    }

    public void onBackPressed() {
        // The hub gets the first chance to handle back; the default behaviour runs only when it
        // returns false.
        if (hub != null && hub.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    protected void onDestroy() {
        if (networkPathMonitor != null) {
            networkPathMonitor.stop();
            networkPathMonitor = null;
        }
        // Fields are nulled after teardown so the null checks in launchGame, onNewIntent and
        // onBackPressed skip the released objects.
        if (hub != null) {
            hub.destroy();
            hub = null;
        }
        super.onDestroy();
    }

    private void launchGame(String username, String password, String loginOrigin) {
        if (networkPathMonitor != null) {
            // Asks the monitor to recheck connectivity before handing off; the launch goes ahead
            // whatever the outcome.
            networkPathMonitor.probeOnline();
        }
        Intent gameIntent = new Intent(this, GameActivity.class);
        gameIntent.putExtra(EXTRA_AUTO_LOGIN_USER, username);
        gameIntent.putExtra(EXTRA_AUTO_LOGIN_PASS, password);
        gameIntent.putExtra(EXTRA_LOGIN_ORIGIN, HubLoginOrigin.normalize(loginOrigin));
        // With CLEAR_TOP and SINGLE_TOP, a running GameActivity in the task is brought back and
        // gets these extras through onNewIntent instead of a second instance starting.
        gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(gameIntent);
    }
}

/*
 * Checks the playauth stores through their static methods on the Robolectric application context.
 * It covers remember-me sessions, a full wipe of account data, clearing character passwords by
 * name, reads after keystore entries disappear, and a round trip through SecureSavedLoginVault
 * with AndroidSavedLoginProtector. Several tests write through one class and read back through
 * another, such as PlayAuthSessionStore and PlayAuthSessionVault, which shows the two share the
 * same stored rows.
 */
package org.alredor.client.android.playauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import org.alredor.client.android.AndroidSavedLoginProtector;
import org.alredor.core.SecureSavedLoginVault;
import org.alredor.stubs.keystore.AndroidKeyStoreStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hub's encrypted stores: remember-me, wipe, clear by character name, lost keys. */
@RunWith(RobolectricTestRunner.class)
public class PlayAccountStoresTest {
    private Context app;

    @Before
    public void setUp() {
        // Installed before anything is saved, because every store here encrypts with keystore keys
        // and the lost-keys test lists and deletes aliases from the "AndroidKeyStore" instance.
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void rememberMeKeepsEachAccountAndClearDropsOnlyTheActiveOne() {
        // A save with the remember flag false leaves no remembered session, and this is checked
        // before any remembered account exists.
        PlayAuthSessionStore.save(app, "tok-x", "xena", 0L, false);
        assertFalse(PlayAuthSessionStore.hasRememberedSession(app));

        // Two remembered saves keep two vault entries, and the later one (bob) becomes the active
        // token.
        PlayAuthSessionStore.save(app, "tok-a", "alice", 0L, true);
        PlayAuthSessionStore.save(app, "tok-b", "bob", 0L, true);
        assertEquals("tok-b", PlayAuthSessionStore.token(app));
        assertEquals(2, PlayAuthSessionVault.listEntries(app).size());

        // clear drops only the active account, bob, so alice becomes active again and keeps her
        // token, while bob's token now reads as an empty string rather than null.
        PlayAuthSessionStore.clear(app);
        assertEquals("alice", PlayAuthSessionStore.forumUsername(app));
        assertEquals("tok-a", PlayAuthSessionVault.tokenFor(app, "alice"));
        assertEquals("", PlayAuthSessionVault.tokenFor(app, "bob"));
    }

    @Test
    public void fullWipeRemovesSessionsPasswordsAndTheCachedList() {
        PlayAuthSessionStore.save(app, "tok-a", "alice", 0L, true);
        PlayCharacterVault.saveGamePassword(app, "Hero", "pw");
        // Any cached result will do here, because the test only needs an entry under alice for the
        // wipe to remove.
        PlayCharacterListCache.save(app, "alice", PlayAuthApi.Result.failure("", ""));
        // One call clears all three stores, and each assert below reads a different store.
        AndroidDeviceUserData.clearAllAccountDeviceData(app);
        assertFalse(AndroidDeviceUserData.hasRememberedAccountSession(app));
        assertFalse(PlayCharacterVault.hasGamePassword(app, "Hero"));
        assertNull(PlayCharacterListCache.readIfFresh(app, "alice"));
    }

    @Test
    public void characterPasswordsClearByNameIgnoringCase() {
        PlayCharacterVault.saveGamePassword(app, "Hero", "pw1");
        PlayCharacterVault.saveGamePassword(app, "Sidekick", "pw2");
        // The name is trimmed and compared ignoring case, so " hero " removes the password saved
        // under "Hero", and a missing password then reads as "".
        PlayCharacterVault.clearGamePassword(app, " hero ");
        assertEquals("", PlayCharacterVault.getGamePassword(app, "Hero"));

        // A blank character name clears nothing even though the list holds "Sidekick".
        PlayCharacterVault.clearGamePasswordByCharacterName(app, " ", List.of("Sidekick"));
        assertEquals("pw2", PlayCharacterVault.getGamePassword(app, "Sidekick"));
        // With the name "Hero", whose password is already gone, a list containing "sidekick" still
        // leaves Sidekick's password in place, so the list alone does not choose which password is
        // cleared.
        PlayCharacterVault.clearGamePasswordByCharacterName(app, "Hero", Collections.singletonList("sidekick"));
        assertEquals("pw2", PlayCharacterVault.getGamePassword(app, "Sidekick"));
    }

    @Test
    public void lostKeystoreKeysReadAsEmptyAndDropTheRows() throws Exception {
        PlayAuthSessionStore.save(app, "tok-a", "alice", 0L, true);
        PlayCharacterVault.saveGamePassword(app, "Hero", "pw");
        // load(null) must run before aliases can be listed, and deleting every alias removes the
        // keys while the encrypted rows stay stored.
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        for (String alias : Collections.list(keys.aliases())) {
            keys.deleteEntry(alias);
        }
        // Rows that can no longer be decrypted read as "" instead of throwing, and listEntries
        // leaves out the unreadable session rows, so it returns an empty list.
        assertEquals("", PlayCharacterVault.getGamePassword(app, "Hero"));
        assertEquals("", PlayAuthSessionVault.tokenFor(app, "alice"));
        assertTrue(PlayAuthSessionVault.listEntries(app).isEmpty());
    }

    @Test
    public void savedLoginVaultEncryptsThroughTheDeviceKeystore() throws Exception {
        File dir = new File(app.getFilesDir(), "vault");
        AndroidSavedLoginProtector protector = new AndroidSavedLoginProtector(app);
        // The vault takes parallel name and password arrays of 15 slots, and only slot 0 is filled
        // while the rest stay null.
        String[] names = new String[15];
        String[] passwords = new String[15];
        names[0] = "ann";
        passwords[0] = "secret";
        assertEquals(SecureSavedLoginVault.Status.SAVED,
                SecureSavedLoginVault.save(dir, protector, names, passwords, 0).status);
        // Fresh arrays show that the password comes back through load and decryption, not from the
        // arrays that were passed to save.
        String[] loaded = new String[15];
        String[] loadedPasswords = new String[15];
        assertEquals(SecureSavedLoginVault.Status.LOADED,
                SecureSavedLoginVault.load(dir, protector, loaded, loadedPasswords).status);
        assertEquals("secret", loadedPasswords[0]);
    }
}

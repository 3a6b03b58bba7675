package org.alredor.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The saved-login vault's files and fallbacks, and the desktop profile rules that use it. */
public class SecureSavedLoginVaultTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Reversible byte flip; a blob that does not start with the mark is refused like a bad tag. */
    private static final SecureSavedLoginVault.Protector FLIP = new SecureSavedLoginVault.Protector() {
        public boolean isAvailable() {
            return true;
        }

        public byte[] protect(byte[] plain) {
            byte[] out = new byte[plain.length + 1];
            out[0] = 42;
            for (int i = 0; i < plain.length; i++) {
                out[i + 1] = (byte) ~plain[i];
            }
            return out;
        }

        public byte[] unprotect(byte[] blob) {
            if (blob.length == 0 || blob[0] != 42) {
                return null;
            }
            byte[] out = new byte[blob.length - 1];
            for (int i = 0; i < out.length; i++) {
                out[i] = (byte) ~blob[i + 1];
            }
            return out;
        }
    };

    private static String[] slots(String... values) {
        return Arrays.copyOf(values, DesktopClientProfileStore.MAX_PROFILES);
    }

    @Test
    public void saveThenLoadKeepsSlotsAndSelectionAndAPreviousCopy() throws Exception {
        File dir = temp.newFolder();
        assertEquals(SecureSavedLoginVault.Status.EMPTY,
                SecureSavedLoginVault.load(dir, FLIP, slots(), slots()).status);
        SecureSavedLoginVault.save(dir, FLIP, slots("ann"), slots("one"), 0);
        SecureSavedLoginVault.Result saved = SecureSavedLoginVault.save(dir, FLIP, slots("ann", "ben"), slots("one", "two"), 1);
        assertEquals(SecureSavedLoginVault.Status.SAVED, saved.status);
        assertTrue(new File(dir, "saved_accounts.vault.previous").isFile());
        assertTrue(!new String(Files.readAllBytes(new File(dir, "saved_accounts.vault").toPath())).contains("ben"));

        String[] names = slots();
        String[] passwords = slots();
        SecureSavedLoginVault.Result loaded = SecureSavedLoginVault.load(dir, FLIP, names, passwords);
        assertEquals(SecureSavedLoginVault.Status.LOADED, loaded.status);
        assertEquals(1, loaded.selectedSlot);
        assertArrayEquals(new String[] {"ann", "ben", ""}, Arrays.copyOf(names, 3));
        assertEquals("two", passwords[1]);
    }

    @Test
    public void brokenMainFileFallsBackToThePreviousCopyThenReportsCorrupt() throws Exception {
        File dir = temp.newFolder();
        SecureSavedLoginVault.save(dir, FLIP, slots("ann"), slots("one"), 0);
        SecureSavedLoginVault.save(dir, FLIP, slots("ann", "ben"), slots("one", "two"), 1);
        Files.write(new File(dir, "saved_accounts.vault").toPath(), new byte[] {1, 2, 3});
        String[] names = slots();
        SecureSavedLoginVault.Result recovered = SecureSavedLoginVault.load(dir, FLIP, names, slots());
        assertEquals(SecureSavedLoginVault.Status.RECOVERED, recovered.status);
        assertEquals("ann", names[0]);
        assertEquals("", names[1]);

        Files.write(new File(dir, "saved_accounts.vault.previous").toPath(), new byte[] {42, 0});
        assertEquals(SecureSavedLoginVault.Status.CORRUPT,
                SecureSavedLoginVault.load(dir, FLIP, slots(), slots()).status);
    }

    @Test
    public void missingOrFailingProtectorNeverWritesPlainText() throws Exception {
        File dir = temp.newFolder();
        SecureSavedLoginVault.Protector off = new SecureSavedLoginVault.Protector() {
            public boolean isAvailable() {
                return false;
            }

            public byte[] protect(byte[] plain) {
                return plain;
            }

            public byte[] unprotect(byte[] blob) {
                return blob;
            }
        };
        SecureSavedLoginVault.Protector failing = new SecureSavedLoginVault.Protector() {
            public boolean isAvailable() {
                return true;
            }

            public byte[] protect(byte[] plain) {
                return null;
            }

            public byte[] unprotect(byte[] blob) {
                return null;
            }
        };
        assertEquals(SecureSavedLoginVault.Status.UNAVAILABLE,
                SecureSavedLoginVault.save(dir, off, slots("ann"), slots("one"), 0).status);
        assertEquals(SecureSavedLoginVault.Status.UNAVAILABLE,
                SecureSavedLoginVault.load(dir, null, slots(), slots()).status);
        assertEquals(SecureSavedLoginVault.Status.WRITE_FAILED,
                SecureSavedLoginVault.save(dir, failing, slots("ann"), slots("one"), 0).status);
        assertEquals(0, dir.list().length);
    }

    @Test
    public void desktopMigrationMergesSlotVaultsAndRecentNamesOnce() throws Exception {
        File home = temp.newFolder();
        File slot2 = DesktopClientProfileStore.profileDirectory(home, "play-2");
        slot2.mkdirs();
        SecureSavedLoginVault.save(slot2, FLIP, slots("ann"), slots("one"), 0);
        File slot3 = DesktopClientProfileStore.profileDirectory(home, "client-3");
        slot3.mkdirs();
        Files.write(new File(slot3, "recent_login_username.txt").toPath(), "cat".getBytes());

        assertTrue(DesktopClientProfileStore.ensureSharedAccountMigrationOnce(home, FLIP));
        String[] names = slots();
        String[] passwords = slots();
        SecureSavedLoginVault.load(DesktopClientProfileStore.sharedAccountDirectory(home), FLIP, names, passwords);
        assertEquals(List.of("ann", "cat"), Arrays.asList(names).subList(0, 2));
        assertEquals("one", passwords[0]);
        assertEquals("", passwords[1]);
        assertTrue(DesktopClientProfileStore.hasMigrationMarker(home));
        assertTrue(!DesktopClientProfileStore.ensureSharedAccountMigrationOnce(home, FLIP));
    }

    @Test
    public void desktopMigrationWithoutAProtectorKeepsEverySlotVault() throws Exception {
        File home = temp.newFolder();
        File slot1 = DesktopClientProfileStore.profileDirectory(home, "client-1");
        File slot2 = DesktopClientProfileStore.profileDirectory(home, "client-2");
        slot1.mkdirs();
        slot2.mkdirs();
        SecureSavedLoginVault.save(slot1, FLIP, slots("ann"), slots("one"), 0);
        SecureSavedLoginVault.save(slot2, FLIP, slots("ben"), slots("two"), 0);
        DesktopClientProfileStore.ensureSharedAccountMigrationOnce(home, null);
        assertTrue(DesktopClientProfileStore.hasVault(slot1) && DesktopClientProfileStore.hasVault(slot2));
    }

    @Test
    public void profileIdsParseLegacyFormsAndAllocateLowestFreeSlots() {
        assertEquals("client-7", DesktopClientProfileStore.canonicalizeProfileId(" Play-07 "));
        assertEquals(-1, DesktopClientProfileStore.parseProfileSlot("client-16"));
        assertArrayEquals(new String[] {"client-2", "client-4", "client-5"},
                DesktopClientProfileStore.allocateConcurrentProfileIds(3, List.of("client-1", "play-3")));
        try {
            DesktopClientProfileStore.allocateConcurrentProfileIds(15, List.of("client-1"));
            throw new AssertionError("expected no free slots");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("Only 14 free"));
        }
    }
}

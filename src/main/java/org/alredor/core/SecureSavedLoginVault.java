/*
 * Keeps the saved-login slots (username and password per slot, plus the selected slot) in one
 * encrypted file, saved_accounts.vault, in a given folder. The plain bytes never touch the disk:
 * the Protector encrypts them before writing and decrypts them after reading. A save writes
 * saved_accounts.vault.pending first, moves the current file to saved_accounts.vault.previous,
 * then moves the pending file into place, so an interrupted save leaves a readable copy behind.
 * A load that cannot read the main file falls back to the previous and then the pending copy.
 */
package org.alredor.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Encrypted saved-login slots shared by the login screen and the desktop profile migration.
 */
public final class SecureSavedLoginVault {

    private static final String VAULT_NAME = "saved_accounts.vault";
    private static final String PREVIOUS_NAME = VAULT_NAME + ".previous";
    private static final String PENDING_NAME = VAULT_NAME + ".pending";
    private static final int FORMAT = 1;

    /** Encrypts and decrypts the vault bytes; both return null on failure. */
    public interface Protector {
        boolean isAvailable();

        byte[] protect(byte[] plain);

        byte[] unprotect(byte[] blob);
    }

    public enum Status {
        /** Read from saved_accounts.vault. */
        LOADED,
        /** Read from the previous or pending copy after the main file failed. */
        RECOVERED,
        /** No vault file exists yet. */
        EMPTY,
        SAVED,
        /** No protector, or it cannot work on this device. */
        UNAVAILABLE,
        /** Files exist but none decrypts and parses. */
        CORRUPT,
        WRITE_FAILED
    }

    public static final class Result {
        public final Status status;
        /** -1 when no slot is selected. */
        public final int selectedSlot;

        Result(Status status, int selectedSlot) {
            this.status = status;
            this.selectedSlot = selectedSlot;
        }
    }

    private SecureSavedLoginVault() {
    }

    /**
     * Fills the given arrays in place from the vault; slots beyond the stored ones are left as
     * they are.
     */
    public static Result load(File dir, Protector protector, String[] usernames, String[] passwords) {
        if (protector == null || !protector.isAvailable()) {
            return new Result(Status.UNAVAILABLE, -1);
        }
        if (dir == null || usernames == null || passwords == null) {
            return new Result(Status.EMPTY, -1);
        }
        String[] names = {VAULT_NAME, PREVIOUS_NAME, PENDING_NAME};
        boolean anyFile = false;
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            if (!file.isFile()) {
                continue;
            }
            anyFile = true;
            int selected = read(file, protector, usernames, passwords);
            if (selected != Integer.MIN_VALUE) {
                return new Result(i == 0 ? Status.LOADED : Status.RECOVERED, selected);
            }
        }
        return new Result(anyFile ? Status.CORRUPT : Status.EMPTY, -1);
    }

    public static Result save(File dir, Protector protector, String[] usernames, String[] passwords,
            int selectedSlot) {
        if (protector == null || !protector.isAvailable()) {
            return new Result(Status.UNAVAILABLE, selectedSlot);
        }
        if (dir == null || usernames == null || passwords == null
                || (!dir.isDirectory() && !dir.mkdirs())) {
            return new Result(Status.WRITE_FAILED, selectedSlot);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int count = Math.min(usernames.length, passwords.length);
            out.writeInt(FORMAT);
            out.writeInt(selectedSlot >= 0 && selectedSlot < count ? selectedSlot : -1);
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF(usernames[i] == null ? "" : usernames[i]);
                out.writeUTF(passwords[i] == null ? "" : passwords[i]);
            }
            out.flush();
            byte[] blob = protector.protect(bytes.toByteArray());
            if (blob == null) {
                return new Result(Status.WRITE_FAILED, selectedSlot);
            }
            File pending = new File(dir, PENDING_NAME);
            File main = new File(dir, VAULT_NAME);
            Files.write(pending.toPath(), blob);
            ownerOnly(pending);
            if (main.isFile()) {
                File previous = new File(dir, PREVIOUS_NAME);
                Files.copy(main.toPath(), previous.toPath(), StandardCopyOption.REPLACE_EXISTING);
                ownerOnly(previous);
            }
            try {
                Files.move(pending.toPath(), main.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(pending.toPath(), main.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            ownerOnly(main);
            return new Result(Status.SAVED, selectedSlot);
        } catch (Exception e) {
            return new Result(Status.WRITE_FAILED, selectedSlot);
        }
    }

    /** Returns the selected slot, or Integer.MIN_VALUE when the file cannot be used. */
    private static int read(File file, Protector protector, String[] usernames, String[] passwords) {
        try {
            byte[] plain = protector.unprotect(Files.readAllBytes(file.toPath()));
            if (plain == null) {
                return Integer.MIN_VALUE;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            if (in.readInt() != FORMAT) {
                return Integer.MIN_VALUE;
            }
            int selected = in.readInt();
            int count = in.readInt();
            if (count < 0) {
                return Integer.MIN_VALUE;
            }
            String[] names = new String[count];
            String[] secrets = new String[count];
            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
                secrets[i] = in.readUTF();
            }
            // Copied only once the whole file has parsed, so a broken file leaves the arrays as
            // they were for the next fallback.
            for (int i = 0; i < count && i < usernames.length && i < passwords.length; i++) {
                usernames[i] = names[i];
                passwords[i] = secrets[i];
            }
            return selected;
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    private static void ownerOnly(File file) {
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
    }
}

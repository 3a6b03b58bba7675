/*
 * Lets the saved-login vault encrypt through the Android Keystore: a SecureSavedLoginVault
 * Protector that hands every call to AndroidSecureLoginProtector with the application context.
 */
package org.alredor.client.android;

import android.content.Context;

import org.alredor.core.SecureSavedLoginVault;

/**
 * Android protector for the saved-login vault.
 */
public final class AndroidSavedLoginProtector implements SecureSavedLoginVault.Protector {

    private final Context context;

    public AndroidSavedLoginProtector(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    @Override
    public boolean isAvailable() {
        return context != null && AndroidSecureLoginProtector.isAvailable();
    }

    @Override
    public byte[] protect(byte[] plain) {
        return AndroidSecureLoginProtector.protect(context, plain);
    }

    @Override
    public byte[] unprotect(byte[] blob) {
        return AndroidSecureLoginProtector.unprotect(context, blob);
    }
}

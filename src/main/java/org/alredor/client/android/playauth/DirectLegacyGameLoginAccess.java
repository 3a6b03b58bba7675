/*
 * Calls static methods of PlayLegacyGameLoginStore by name through reflection, so this class
 * compiles with no direct reference to it. Every entry point returns early on a null context and
 * routes the call through invoke. invoke turns a missing class, a missing method or a failed call
 * into null, which callers then see as false, an empty string or no effect.
 */
package org.alredor.client.android.playauth;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reflective bridge to {@code org.alredor.client.android.playauth.PlayLegacyGameLoginStore}.
 *
 * <p>Methods are resolved at runtime; a missing class or method yields a default value instead of an error.
 */
final class DirectLegacyGameLoginAccess {

    private static final String STORE_CLASS = "org.alredor.client.android.playauth.PlayLegacyGameLoginStore";

    private DirectLegacyGameLoginAccess() {
    }

    static boolean isRememberEnabled(Context context) {
        if (context == null) {
            return false;
        }
        Object result = invoke("isRememberEnabled", new Class<?>[] { Context.class }, context);
        // Only a Boolean true gives true; a null or other-typed result reads as false.
        return result instanceof Boolean boolValue && boolValue;
    }

    static String getUsername(Context context) {
        if (context == null) {
            return "";
        }
        Object result = invoke("getUsername", new Class<?>[] { Context.class }, context);
        // A null result becomes an empty string, so a missing store looks the same as an empty
        // username.
        return result instanceof String text ? text : "";
    }

    static String getPassword(Context context) {
        if (context == null) {
            return "";
        }
        Object result = invoke("getPassword", new Class<?>[] { Context.class }, context);
        return result instanceof String text ? text : "";
    }

    static void save(Context context, String username, String password, boolean remember) {
        if (context == null) {
            return;
        }
        // The return value is dropped, so a failed save goes unreported.
        invoke(
                "save",
                new Class<?>[] { Context.class, String.class, String.class, boolean.class },
                context, username, password, remember);
    }

    static void clearPasswordKeepUsername(Context context) {
        if (context == null) {
            return;
        }
        invoke("clearPasswordKeepUsername", new Class<?>[] { Context.class }, context);
    }

    private static Object invoke(String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Class<?> storeClass = Class.forName(STORE_CLASS);
            // getMethod matches only public methods with these exact parameter types, so save is
            // found only if it takes a primitive boolean.
            Method method = storeClass.getMethod(methodName, parameterTypes);
            // The null receiver fits a static method. An exception thrown inside the store arrives
            // wrapped in InvocationTargetException, which is a ReflectiveOperationException, so it
            // also yields null.
            return method.invoke(null, args);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}

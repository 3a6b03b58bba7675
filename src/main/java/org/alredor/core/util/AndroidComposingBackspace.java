/*
 * Decides whether an edit is exactly one Backspace: the composing text after the edit must equal
 * the text before it with its last code point removed. The six-argument form first requires a
 * non-empty composing span inside the old buffer and a collapsed caret at that span's end, then
 * slices the span for the two-argument comparison.
 */
package org.alredor.core.util;

/** Recognizes the one editable-buffer mutation that represents one Backspace. */
public final class AndroidComposingBackspace {
    private AndroidComposingBackspace() {}

    public static boolean isSingleTrailingCodePointDelete(
            CharSequence before,
            CharSequence after,
            int composingStart,
            int composingEnd,
            int selectionStart,
            int selectionEnd) {
        if (before == null
                || after == null
                || composingStart < 0
                || composingEnd <= composingStart
                || composingEnd > before.length()
                || selectionStart != selectionEnd
                || selectionEnd != composingEnd) {
            return false;
        }
        return isSingleTrailingCodePointDelete(before.subSequence(composingStart, composingEnd), after);
    }

    public static boolean isSingleTrailingCodePointDelete(
            CharSequence beforeComposingText,
            CharSequence afterComposingText) {
        if (beforeComposingText == null || afterComposingText == null || beforeComposingText.length() == 0) {
            return false;
        }
        // Counts code points, so a surrogate pair is one unit: for "ab" followed by an emoji pair
        // (length 4), the expected length is 2.
        final int expectedLength = Character.offsetByCodePoints(beforeComposingText, beforeComposingText.length(), -1);
        if (afterComposingText.length() != expectedLength) {
            return false;
        }
        for (int i = 0; i < expectedLength; i++) {
            if (beforeComposingText.charAt(i) != afterComposingText.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}

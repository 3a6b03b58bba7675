/*
 * Edits a private Editable on behalf of the soft keyboard and hands the results to an Owner. Each
 * mutating call passes its outcome through changed, which works only outside batch edits. It
 * applies owner.clean, calls owner.textChanged only when the cleaned text differs from the last
 * one published, and reports the selection back to the IME. Enter, a committed newline or an
 * editor action finishes composing, flushes pending changes, closes the connection and then calls
 * owner.submit with the final text. Once closed, or when the owner is no longer current, calls are
 * ignored and mostly report success.
 */
package org.alredor.android.render;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputMethodManager;

/** Text-editor bridge with composing-text and IME action support. */
public class AndroidGameInputConnection extends BaseInputConnection {
    /**
     * Callbacks from the connection to the game side: isCurrent gates every call, clean normalizes
     * the text, textChanged receives each distinct cleaned value, and submit receives the final
     * line.
     */
    public interface Owner {
        boolean isCurrent();
        String clean(CharSequence text);
        void textChanged(String text);
        void submit(String text);
    }

    private final View view;
    private final Owner owner;
    private final Editable text;
    /**
     * Nesting count of IME batch edits; while it is positive, changed defers cleanup and
     * notifications until the outer endBatchEdit.
     */
    private int batchDepth;
    private boolean closed;
    /**
     * Last text passed to textChanged, seeded with the initial text so a first edit that leaves it
     * unchanged fires no callback.
     */
    private String published;
    /**
     * Copy of the previous key-down, used to drop a repeated delivery of the same event.
     */
    private KeyEvent lastKeyDown;

    public AndroidGameInputConnection(View targetView, String initialText, Owner owner) {
        super(targetView, true);
        this.view = targetView;
        this.owner = owner;
        this.text = new SpannableStringBuilder(initialText);
        this.published = initialText;
        Selection.setSelection(text, text.length());
    }

    @Override
    public Handler getHandler() {
        // A new handler on the main looper is returned on each call.
        return new Handler(Looper.getMainLooper());
    }

    @Override
    public Editable getEditable() {
        return text;
    }

    public boolean isCurrent() {
        return !closed && owner.isCurrent();
    }

    public String snapshot() {
        return text.toString();
    }

    private boolean changed(boolean result) {
        if (!isCurrent() || batchDepth > 0) return result;
        String cleaned = owner.clean(text);
        if (!cleaned.contentEquals(text)) {
            // The cursor stays at the old selection end, clamped to the cleaned length; e.g.
            // cleaning 10 chars with the cursor at 9 down to 6 chars puts the cursor at 6.
            // Composing spans are removed first because the replaced text no longer matches them.
            int cursor = Math.min(cleaned.length(), end());
            removeComposingSpans(text);
            text.replace(0, text.length(), cleaned);
            Selection.setSelection(text, cursor);
        }
        if (!cleaned.equals(published)) {
            published = cleaned;
            owner.textChanged(cleaned);
        }
        // The IME is told the current selection and composing range after every applied change,
        // even when cleaning altered nothing.
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.updateSelection(view, start(), end(), getComposingSpanStart(text),
                    getComposingSpanEnd(text));
        }
        return result;
    }

    private int start() {
        return Math.max(0, Math.min(text.length(), Selection.getSelectionStart(text)));
    }

    private int end() {
        return Math.max(0, Math.min(text.length(), Selection.getSelectionEnd(text)));
    }

    @Override public boolean beginBatchEdit() {
        if (!isCurrent()) return false;
        batchDepth++;
        return true;
    }

    @Override public boolean endBatchEdit() {
        if (!isCurrent()) return false;
        // Extra end calls do not push the depth below zero; changed does its work only once the
        // depth reaches zero.
        if (batchDepth > 0) batchDepth--;
        return changed(true);
    }

    @Override
    public boolean commitText(CharSequence committed, int newCursorPosition) {
        // A lone newline commit is treated as the submit action instead of as text.
        if (!isCurrent()) return true;
        if (committed == null) committed = "";
        if ("\n".contentEquals(committed) || "\r\n".contentEquals(committed)) {
            return performEditorAction(0);
        }
        return changed(super.commitText(committed, newCursorPosition));
    }

    @Override
    public boolean setComposingText(CharSequence composing, int newCursorPosition) {
        if (composing == null) composing = "";
        // When not current, this short-circuits to true without touching the text.
        return !isCurrent() || changed(super.setComposingText(composing, newCursorPosition));
    }

    @Override
    public boolean finishComposingText() {
        return !isCurrent() || changed(super.finishComposingText());
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        return !isCurrent() || changed(super.setComposingRegion(start, end));
    }

    @Override public boolean setSelection(int start, int end) {
        return !isCurrent() || changed(super.setSelection(start, end));
    }

    @Override public boolean deleteSurroundingText(int before, int after) {
        return delete(before, after, false);
    }

    @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
        return delete(before, after, true);
    }

    private boolean delete(int beforeRequested, int afterRequested, boolean codePoints) {
        if (!isCurrent()) return true;
        if (beforeRequested < 0 || afterRequested < 0) return false;
        // A non-empty selection is removed as it is, and the before and after counts are ignored.
        int start = Math.min(start(), end());
        int removeEnd = Math.max(start(), end());
        if (start == removeEnd) {
            if (codePoints) {
                // Code-point mode moves over whole code points, clamped to how many lie before and
                // after the cursor.
                start = Character.offsetByCodePoints(text, start,
                        -Math.min(beforeRequested, Character.codePointCount(text, 0, start)));
                removeEnd = Character.offsetByCodePoints(text, removeEnd,
                        Math.min(afterRequested, Character.codePointCount(text, removeEnd, text.length())));
            } else {
                // Counts are clamped to the text bounds. In char mode, a cut through a surrogate
                // pair is widened to the whole pair: with a, high, low, b and the cursor at 4,
                // deleting 2 gives start 2, which sits on the low surrogate, so start moves to 1
                // and the emoji goes together with b.
                start -= Math.min(beforeRequested, start);
                removeEnd += Math.min(afterRequested, text.length() - removeEnd);
                if (start > 0 && start < text.length()
                        && Character.isLowSurrogate(text.charAt(start))
                        && Character.isHighSurrogate(text.charAt(start - 1))) {
                    start--;
                }
                if (removeEnd > 0 && removeEnd < text.length()
                        && Character.isHighSurrogate(text.charAt(removeEnd - 1))
                        && Character.isLowSurrogate(text.charAt(removeEnd))) {
                    removeEnd++;
                }
            }
        }
        // The cursor collapses to where the removed range began.
        text.delete(start, removeEnd);
        Selection.setSelection(text, start);
        return changed(true);
    }

    @Override public boolean sendKeyEvent(KeyEvent event) {
        if (!isCurrent() || event == null) return true;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        // An event equal to the previous key-down in device, key code, down time, event time and
        // repeat count is taken as a duplicate and consumed.
        if (lastKeyDown != null && lastKeyDown.getDeviceId() == event.getDeviceId()
                && lastKeyDown.getKeyCode() == event.getKeyCode()
                && lastKeyDown.getDownTime() == event.getDownTime()
                && lastKeyDown.getEventTime() == event.getEventTime()
                && lastKeyDown.getRepeatCount() == event.getRepeatCount()) {
            return true;
        }
        lastKeyDown = new KeyEvent(event);
        int code = event.getKeyCode();
        // Backspace and forward delete remove one code point, or the whole selection if there is
        // one.
        if (code == KeyEvent.KEYCODE_DEL) return delete(1, 0, true);
        if (code == KeyEvent.KEYCODE_FORWARD_DEL) return delete(0, 1, true);
        // Tab is the game's (chat name completion), not text: the view's key listener takes it.
        if (code == KeyEvent.KEYCODE_TAB) return view.dispatchKeyEvent(event);
        if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return performEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);
        }
        // Other keys go to the stock text key listener, which edits the Editable directly.
        KeyListener keyListener = TextKeyListener.getInstance();
        return changed(keyListener.onKeyDown(view, text, code, event));
    }

    @Override public boolean performEditorAction(int actionCode) {
        if (!isCurrent()) return true;
        // The superclass call avoids an extra changed pass. Resetting the depth makes the
        // following changed apply even inside an unfinished batch.
        super.finishComposingText();
        batchDepth = 0;
        changed(true);
        String result = snapshot();
        // Close before submitting so repeated IME actions cannot submit the line twice.
        closeConnection();
        owner.submit(result);
        return true;
    }

    @Override public boolean performContextMenuAction(int id) {
        if (!isCurrent()) return true;
        if (id == android.R.id.selectAll) return setSelection(0, text.length());
        ClipboardManager clip = (ClipboardManager) view.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        int start = Math.min(start(), end());
        int stop = Math.max(start(), end());
        if (id == android.R.id.copy || id == android.R.id.cut) {
            clip.setPrimaryClip(ClipData.newPlainText("", text.subSequence(start, stop)));
            // Cut copies the selection and then deletes it through delete with zero counts, which
            // removes only the selection.
            if (id == android.R.id.cut) return delete(0, 0, true);
            return true;
        }
        if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
            if (!clip.hasPrimaryClip()) return false;
            // Only the first clip item is pasted, coerced to text and routed through commitText,
            // so a pasted lone newline submits the line.
            return commitText(clip.getPrimaryClip().getItemAt(0).coerceToText(view.getContext()), 1);
        }
        return false;
    }

    @Override public CharSequence getTextBeforeCursor(int n, int flags) {
        return isCurrent() ? super.getTextBeforeCursor(n, flags) : "";
    }

    @Override public CharSequence getTextAfterCursor(int n, int flags) {
        return isCurrent() ? super.getTextAfterCursor(n, flags) : "";
    }

    @Override public CharSequence getSelectedText(int flags) {
        return isCurrent() ? super.getSelectedText(flags) : "";
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        if (!isCurrent()) return null;
        ExtractedText extracted = new ExtractedText();
        extracted.text = snapshot();
        // Offsets of -1 mark the full text rather than a partial range.
        extracted.partialEndOffset = -1;
        extracted.partialStartOffset = -1;
        extracted.selectionStart = start();
        extracted.selectionEnd = end();
        return extracted;
    }

    /**
     * Replaces the whole text with a value from the game and puts the cursor at the end.
     * owner.textChanged fires only if the cleaned value differs from the last one published.
     */
    public void replaceFromGame(String value) {
        if (!isCurrent()) return;
        removeComposingSpans(text);
        text.replace(0, text.length(), value);
        Selection.setSelection(text, text.length());
        changed(true);
    }

    /**
     * Clears the text and the selection; published is left as it is.
     */
    @Override public void closeConnection() {
        closed = true;
        batchDepth = 0;
        removeComposingSpans(text);
        text.clear();
        Selection.setSelection(text, 0);
    }
}

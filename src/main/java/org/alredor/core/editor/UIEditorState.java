/*
 * Seven stages running from viewing and unsaved edits through validation to publishing, plus a
 * failed-and-rolled-back stage; the enum holds no transition rules, only each stage's fixed text.
 */
package org.alredor.core.editor;

/**
 * Lifecycle state of the editor, with its status text.
 */
public enum UIEditorState {
    VIEWING("Viewing"),
    UNSAVED_CHANGES("Unsaved Changes"),
    VALIDATING("Validating"),
    READY_TO_PUBLISH("Ready to Publish"),
    PUBLISHING("Publishing"),
    PUBLISHED("Published"),
    FAILED_ROLLED_BACK("Failed / Rolled Back");

    private final String statusText;

    UIEditorState(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusText() {
        return statusText;
    }
}

/*
 * Receives the trimmed, non-empty name a NameInputDialog user confirms.
 */
package app.archive;

public interface OnNameConfirmListener {
    void onNameConfirmed(String newName);
}

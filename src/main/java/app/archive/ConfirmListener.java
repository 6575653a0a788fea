/*
 * Callback with one no-argument method, run when a confirmation is accepted.
 */
package app.archive;

public interface ConfirmListener {
    void onConfirm();
}

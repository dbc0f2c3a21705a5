/*
 * Callback that LibraryApp.notifyPVStatusEvent invokes with each new status value.
 */
package kr.co.talrivo.confidencepdflibrary;

public interface ConfidencePVStatusListener {
    void onConfidencePVStatusEvent(ConfidencePVStatusEvent event);
}

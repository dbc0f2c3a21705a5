/*
 * Registers a caller's status listener on the shared LibraryApp singleton, which calls it from
 * notifyPVStatusEvent each time setStatus runs.
 */
package kr.co.talrivo.confidencepdflibrary;

public class ConfidencePVEvent {
    private ConfidencePVStatusListener listener;
    private LibraryApp libraryApp;

    public ConfidencePVEvent() {
        libraryApp = LibraryApp.getInstance();
    }

    /**
     * Only one listener is stored, so each call replaces the previous one.
     */
    public boolean setOnConfidencePVListener(ConfidencePVStatusListener inputListener) {
        this.listener = inputListener;
        if (libraryApp != null) {
            libraryApp.pvStatusListener = this.listener;
            return true;
        } else {
            return false;
        }
    }
}

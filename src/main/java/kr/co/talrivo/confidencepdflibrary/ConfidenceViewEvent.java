/*
 * Registers a caller's view listener on the shared LibraryApp singleton, and notifyViewEvent
 * reports each event code with the current working page to it.
 */
package kr.co.talrivo.confidencepdflibrary;

public class ConfidenceViewEvent {
    private ConfidenceViewListener listener;
    private LibraryApp libraryApp;

    public ConfidenceViewEvent() {
        libraryApp = LibraryApp.getInstance();
    }

    /**
     * Only one listener is stored, so each call replaces the previous one.
     */
    public boolean setOnConfidenceViewListener(ConfidenceViewListener inputListener) {
        this.listener = inputListener;
        if (libraryApp != null) {
            libraryApp.viewListener = this.listener;
            return true;
        } else {
            return false;
        }
    }
}

/*
 * Callback that LibraryApp.notifyViewEvent invokes with each event code and working page.
 */
package kr.co.talrivo.confidencepdflibrary;

public interface ConfidenceViewListener {
    void onConfidenceViewEvent(ConfidenceViewEventList event);
}

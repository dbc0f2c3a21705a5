/*
 * Carries the status code that LibraryApp.setStatus hands to status listeners.
 */
package kr.co.talrivo.confidencepdflibrary;

public class ConfidencePVStatusEvent {
    public int m_status;
    public ConfidencePVStatusEvent(int status) {
        m_status = status;
    }
}

package kr.co.talrivo.confidencepdflibrary;

public class ConfidencePVStatusEvent {
    public int m_status;
    public ConfidencePVStatusEvent(int message) {
        m_status = message;
    }
}

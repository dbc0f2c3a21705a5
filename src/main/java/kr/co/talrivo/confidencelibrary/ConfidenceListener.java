package kr.co.talrivo.confidencelibrary;

/**
 * Receives the library's book, data, device and error events.
 */
public interface ConfidenceListener {
    void onSelectBookEvent(ConfidenceSelectBookEvent event);

    void onDataReceiveEvent(ConfidenceDataReceiveEvent event);

    void onDeviceEvent(ConfidenceDeviceEvent event);

    void onErrorEvent(ConfidenceErrorEvent event);
}

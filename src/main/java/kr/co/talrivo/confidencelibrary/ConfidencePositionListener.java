package kr.co.talrivo.confidencelibrary;

/**
 * Receives the pen positions written on a book page.
 */
public interface ConfidencePositionListener {
    void onWritingPositionEvent(ConfidencePositionEvent event);
}

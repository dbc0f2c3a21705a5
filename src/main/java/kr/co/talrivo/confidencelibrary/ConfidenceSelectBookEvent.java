/*
 * Carries the selected book's code, title and original page size to
 * ConfidenceListener.onSelectBookEvent; the protected constructor keeps creation inside this
 * package or subclasses.
 */
package kr.co.talrivo.confidencelibrary;

/**
 * Sent when a book database has been selected.
 */
public class ConfidenceSelectBookEvent {

    public int bookcode;
    public String booktitle;
    public int OriginPageWidth;
    public int OriginPageHeight;

    protected ConfidenceSelectBookEvent(int bookcode, String booktitle, int originPageWidth, int originPageHeight) {
        super();
        this.bookcode = bookcode;
        this.booktitle = booktitle;
        OriginPageWidth = originPageWidth;
        OriginPageHeight = originPageHeight;
    }
}

package kr.co.talrivo.confidencepdflibrary;

import org.junit.Test;

import kr.co.talrivo.confidencetest.PdfAppTestBase;
import kr.co.talrivo.confidencetest.R;
import kr.co.talrivo.confidencetest.TestApplcation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PenModeTest extends PdfAppTestBase {

    private TUView view() {
        return pdf.findViewById(R.id.tuview);
    }

    /** Sends a book-unit position (sample book) as a view position. */
    private void sendBookPosition(float bookX, float bookY) {
        TUView v = view();
        TestApplcation.pdflib.sendPosition(v.scaleToViewX(bookX / 1.0403588f), v.scaleToViewY(bookY / 1.0262009f));
        settle();
    }

    @Test
    public void penLineReturnsTheWordsUnderItAndIsSaved() {
        openPdfView();
        main.findViewById(R.id.samplebook).performClick();
        shadowOf(pdf).clickMenuItem(R.id.action_modePen);
        sendBookPosition(124, 121);
        sendBookPosition(223, 127);
        assertEquals("stores a value", TestApplcation.pdflib.successLined());
        idle();
        java.util.ArrayList<PenStroke> saved = LibraryApp.drawState.loadPositions(TestApplcation.lib.getSelectBookTitle(), 1);
        assertEquals(1, saved.size());
        assertEquals("stores a value", saved.get(0).linedText);
    }
}

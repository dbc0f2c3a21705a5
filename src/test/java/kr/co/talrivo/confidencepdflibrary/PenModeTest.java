/*
 * Checks pen mode and pen writing in the test app's PDF view. In pen mode, a line drawn from two
 * positions returns the words under it and is stored by book title and page in
 * LibraryApp.positionDatabase. Cancel drops the line, and pen type and colour go with the next
 * line. Pen strokes are saved on their page and drawn again when the page is shown. Positions are
 * given in book units and turned into view coordinates with the TUView's scale, and saved() reads
 * a page's strokes back for the selected book.
 */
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
        // Book units are divided by fixed per-axis factors and then scaled to the view.
        TestApplcation.pdflib.sendPosition(v.scaleToViewX(bookX / 1.0403588f), v.scaleToViewY(bookY / 1.0262009f));
        settle();
    }

    private java.util.ArrayList<PenStroke> saved(int page) {
        // Strokes are looked up by the selected book's title and a page number.
        return LibraryApp.positionDatabase.loadPositions(TestApplcation.lib.getSelectBookTitle(), page);
    }

    private void openInPenMode() {
        // Opens the view, selects the sample book and picks the pen-mode menu item, in that order.
        openPdfView();
        main.findViewById(R.id.samplebook).performClick();
        shadowOf(pdf).clickMenuItem(R.id.action_modePen);
    }

    @Test
    public void penLineReturnsTheWordsUnderItAndIsSaved() {
        openInPenMode();
        // From (124, 121) to (223, 127) is the line that getLinedText reads as "stores a value" on
        // page 1.
        sendBookPosition(124, 121);
        sendBookPosition(223, 127);
        assertEquals("stores a value", TestApplcation.pdflib.successLined());
        idle();
        // The saved line is there once the looper has run.
        assertEquals(1, saved(1).size());
        assertEquals("stores a value", saved(1).get(0).linedText);
        assertEquals(1, LibraryApp.undoStrokes.size());       // the saved line stays drawn
    }

    @Test
    public void cancelDropsTheLine() {
        openInPenMode();
        sendBookPosition(124, 121);
        sendBookPosition(223, 127);
        // Cancel comes before success, so the later success saves nothing.
        shadowOf(pdf).clickMenuItem(R.id.action_penCancel);
        shadowOf(pdf).clickMenuItem(R.id.action_penSuccess);
        idle();
        assertEquals(0, saved(1).size());
    }

    @Test
    public void penTypeAndColourGoWithTheNextLine() {
        openInPenMode();
        TUPDFLibrary lib = TestApplcation.pdflib;
        lib.setPenType(TUPDFLibrary.penType_Highlighter);
        // Returns true for #00FF00 and false without the # or with digits that are not hex.
        assertTrue(lib.setPenColor("#00FF00"));
        assertFalse(lib.setPenColor("00FF00"));
        assertFalse(lib.setPenColor("#GG0000"));
        sendBookPosition(124, 121);
        sendBookPosition(223, 127);
        lib.successLined();
        idle();
        lib.setPenType(TUPDFLibrary.penType_Pen);
        // The colour picker's callback sets the colour that the next line takes.
        pdf.onColorSelected(0, android.graphics.Color.BLUE);   // the menu's colour picker
        sendBookPosition(124, 121);
        sendBookPosition(223, 127);
        lib.successLined();
        idle();
        java.util.ArrayList<PenStroke> strokes = saved(1);
        assertEquals(2, strokes.size());
        // Sorted by pen type, so the load order does not matter.
        strokes.sort((a, b) -> a.penType - b.penType);
        assertEquals(TUPDFLibrary.penType_Pen, strokes.get(0).penType);
        assertEquals(android.graphics.Color.BLUE, strokes.get(0).color);
        assertEquals(TUPDFLibrary.penType_Highlighter, strokes.get(1).penType);
        // #00FF00 is stored as an opaque ARGB int, 0xff00ff00.
        assertEquals(0xff00ff00, strokes.get(1).color);
    }

    @Test
    public void penWritingIsSavedForThePageAndShownAgain() {
        openPdfView();
        TUPDFLibrary lib = TestApplcation.pdflib;
        // Without a selected book, a stroke of one down and one move is still saved on page 1 with
        // two points.
        pen.penDown(200, 300, 10);
        pen.penMove(260, 320, 10);
        pen.penUp();
        idle();
        java.util.ArrayList<PenStroke> strokes = saved(1);
        assertEquals(1, strokes.size());
        assertEquals(2, strokes.get(0).points.size());
        assertEquals(250f, strokes.get(0).points.get(1).x, 0);    // book units of the pen's code points

        // Turning to page 2 clears the drawn strokes, and turning back to page 1 draws the saved
        // one again.
        lib.setImage(2);
        assertEquals(0, LibraryApp.undoStrokes.size());
        lib.setImage(1);
        assertEquals(1, LibraryApp.undoStrokes.size());
    }

    @Test
    public void penWritingOnPageTwoOfTheBookStaysThere() {
        openPdfView();
        main.findViewById(R.id.samplebook).performClick();   // 437 pen units a page
        org.robolectric.shadows.ShadowToast.reset();
        TestApplcation.pdflib.setImage(2);
        idleUntilToast("PAGE_CHANGE_COMPLETE");
        // Adding 437 to x puts the stroke on page 2 of the book, so it is saved there and not on
        // page 1.
        pen.penDown(437 + 60, 60, 160);
        pen.penMove(437 + 90, 70, 160);
        pen.penMove(437 + 120, 60, 160);
        pen.penUp();
        settle();
        assertEquals(2, TestApplcation.pdflib.getCurrentPage());
        assertEquals(0, saved(1).size());
        assertEquals(1, saved(2).size());
        assertEquals(3, saved(2).get(0).points.size());
    }

    @Test
    public void writingOnAnotherPageTurnsToIt() {
        openPdfView();
        org.robolectric.shadows.ShadowToast.reset();
        pen.penDown(1000, 300, 10);     // page 2 of the pen's code
        pen.penMove(1060, 320, 10);
        pen.penUp();
        idleUntilToast("PAGE_CHANGE_COMPLETE");   // page 2's tiles are loaded before the test ends
        // A stroke on another page turns the view to that page and is saved there.
        assertEquals(2, TestApplcation.pdflib.getCurrentPage());
        assertEquals(1, saved(2).size());
        assertEquals(2, saved(2).get(0).points.size());
    }
}

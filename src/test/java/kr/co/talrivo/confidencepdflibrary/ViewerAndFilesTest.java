/*
 * Covers TUPDFViewerActivity, the library's own viewer, and the .tpdf format. The first test opens
 * the viewer at a given page and steps through its menu while checking LibraryApp's pen type and
 * mode. The second writes a .tpdf with encode, opens it with setPDF and checks that the decoded
 * file equals the original PDF byte for byte.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import kr.co.talrivo.confidencetest.PdfAppTestBase;
import kr.co.talrivo.confidencetest.R;
import kr.co.talrivo.confidencetest.TestApplcation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The library's own viewer screen, and .tpdf files. */
public class ViewerAndFilesTest extends PdfAppTestBase {

    /**
     * The two-page book both tests open.
     */
    private static final File BOOK = new File(Environment.getExternalStorageDirectory(), "programming.pdf");

    @Test
    public void viewerShowsTheFirstPageAskedAndItsMenuStepsAndSwitches() {
        startAppWithPenInRange();
        // Taken with getInstance as MainActivity does, since this test does not go through PDF
        // VIEW.
        TUPDFLibrary lib = TUPDFLibrary.getInstance(main.getApplicationContext());   // as MainActivity does
        Intent intent = new Intent(main, TUPDFViewerActivity.class)
                .putExtra("FilePath", BOOK.getPath()).putExtra("FirstPage", 2);
        TUPDFViewerActivity viewer = Robolectric.buildActivity(TUPDFViewerActivity.class, intent).setup().get();
        idle();
        // The FirstPage extra of 2 opens the book at page 2.
        assertEquals(2, lib.getCurrentPage());
        assertEquals(2, lib.getPDFPageCount());

        LibraryApp app = LibraryApp.getInstance();
        shadowOf(viewer).clickMenuItem(R.id.action_setHighlighter);
        assertEquals(TUPDFLibrary.penType_Highlighter, app.penType);
        shadowOf(viewer).clickMenuItem(R.id.action_setPen);
        assertEquals(TUPDFLibrary.penType_Pen, app.penType);
        shadowOf(viewer).clickMenuItem(R.id.action_modeRect);
        assertEquals(TUPDFLibrary.ModeRect, app.viewMode);
        shadowOf(viewer).clickMenuItem(R.id.action_modePen);
        assertEquals(TUPDFLibrary.ModePen, app.viewMode);
        // Previous page then next page move between pages 1 and 2.
        shadowOf(viewer).clickMenuItem(R.id.action_prevPage);
        assertEquals(1, lib.getCurrentPage());
        shadowOf(viewer).clickMenuItem(R.id.action_nextPage);
        assertEquals(2, lib.getCurrentPage());
        viewer.onBackPressed();
    }

    /** The key stream LibraryApp.decodePdfFile XORs with, for writing a .tpdf. */
    private static byte[] encode(byte[] pdf, byte first, byte last) {
        // The output is two bytes longer: the first and last bytes are the seed and the body lies
        // between them.
        byte[] out = new byte[pdf.length + 2];
        out[0] = first;
        out[out.length - 1] = last;
        // 16-bit state with the last byte high and the first byte low: seeds 0x5a and 0xc3 give
        // 0xc35a.
        short s = (short) (((last & 0xff) << 8) + (first & 0xff));
        for (int i = 0; i < pdf.length; i++) {
            // Feedback bit: XOR of bits 0, 3, 5 and 7 of the state. The masks drop sign-extended
            // bits and the final &1 keeps one bit.
            short feed = (short) (((s >> 0) ^ (s >> 3 & 0x1FFF) ^ (s >> 5 & 0x7FF) ^ (s >> 7 & 0x1FF)) & 1);
            // Shifts the state right by one and puts the feedback bit into bit 15.
            s = (short) (((s >> 1) & 0x7FFF) | (feed << 15));
            // Each body byte is XORed with the low 8 bits of the state shifted right by 7, taken
            // after the step.
            out[i + 1] = (byte) (pdf[i] ^ (byte) (s >> 7 & 0x1FF));
        }
        return out;
    }

    @Test
    public void aTpdfIsDecodedAndShownAsAPdf() throws Exception {
        openPdfView();
        byte[] book = Files.readAllBytes(BOOK.toPath());
        File tpdf = new File(Environment.getExternalStorageDirectory(), "secret.tpdf");
        // Written with seed bytes 0x5a and 0xc3.
        Files.write(tpdf.toPath(), encode(book, (byte) 0x5a, (byte) 0xc3));

        ShadowToast.reset();
        assertTrue(TestApplcation.pdflib.setPDF(tpdf.getPath(), pdf.findViewById(R.id.tuview)));
        idleUntilToast("PAGE_CHANGE_COMPLETE");
        assertEquals(2, TestApplcation.pdflib.getPDFPageCount());
        // setPDF writes the decoded PDF to the app's data directory, under the same name with a
        // .pdf extension.
        File decoded = new File(main.getApplicationInfo().dataDir, "secret.pdf");
        assertTrue(Arrays.equals(book, Files.readAllBytes(decoded.toPath())));
    }
}

/*
 * Checks TUPDFLibrary's view calls against the TUView of the open PDFViewActivity. Native graphics
 * mode gives real pixels, so redPixels counts the exact Color.RED pixels of the frame that
 * ShadowBitmapSurfaceView captured. The tests cover the image scale range, panning with
 * sendPosition, showing an image file, and the state after ViewClear or LibraryClear.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.talrivo.confidencetest.PdfAppTestBase;
import kr.co.talrivo.confidencetest.R;
import kr.co.talrivo.confidencetest.TestApplcation;
import kr.co.talrivo.stubs.ShadowBitmapSurfaceView;

import static org.junit.Assert.*;
import static org.robolectric.shadow.api.Shadow.extract;

/** TUPDFLibrary's view calls on the open PDFViewActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewCallsTest extends PdfAppTestBase {

    private TUPDFLibrary lib;
    private TUView view;

    @Before
    public void open() {
        openPdfView();
        lib = TestApplcation.pdflib;
        view = pdf.findViewById(R.id.tuview);
        // Lets the draw thread render the first frames before any test reads the view.
        settle();
    }

    private int redPixels() {
        // Counts only pixels equal to Color.RED, so blended edge pixels are not counted.
        Bitmap frame = ((ShadowBitmapSurfaceView) extract(view)).getFrame();
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++)
                if (frame.getPixel(x, y) == Color.RED) n++;
        return n;
    }

    private String redPng() throws Exception {
        // A 40x30 all-red PNG written to external storage, used as a page image.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File file = new File(Environment.getExternalStorageDirectory(), "red.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void imageScaleIsKeptBetweenOneAndThree() {
        assertEquals(1f, lib.getImageScale(), 0.01f);
        // Scales from 1 to 3 are accepted, both ends included; 0.5 and 3.5 are refused and return
        // false.
        assertTrue(lib.setImageScale(2f));
        settle();
        assertEquals(2f, lib.getImageScale(), 0.01f);
        assertFalse(lib.setImageScale(0.5f));
        assertFalse(lib.setImageScale(3.5f));
        assertTrue(lib.setImageScale(3f));
        settle();
        assertEquals(3f, lib.getImageScale(), 0.01f);
    }

    @Test
    public void sendPositionPansThePageInViewMode() {
        lib.setImageScale(2f);
        settle();
        // The view Y of page Y 0, read before panning.
        float before = view.scaleToViewY(0);
        lib.sendPosition(100, 200);
        // Two positions 20 apart in Y move the page 20 view pixels up, allowing an error of 1.
        lib.sendPosition(100, 180);
        assertEquals(before - 20, view.scaleToViewY(0), 1f);
    }

    @Test
    public void anImageFileIsShownAndReadBack() throws Exception {
        String path = redPng();
        // getImageBitmap decodes the file at its full 40-pixel width, and returns null when the
        // file is missing.
        Bitmap read = lib.getImageBitmap(path);
        assertEquals(40, read.getWidth());
        assertEquals(Color.RED, read.getPixel(5, 5));
        assertNull(lib.getImageBitmap(path + ".missing"));

        // Cleared so an earlier PAGE_CHANGE_COMPLETE toast cannot satisfy the wait.
        ShadowToast.reset();
        lib.setImage(path);
        idleUntilToast("PAGE_CHANGE_COMPLETE");
        // A page shown from an image file counts as page 0.
        assertEquals(0, lib.getCurrentPage());
        // The image has 1200 pixels, so more than 1000 red pixels means it was drawn.
        idleUntil(() -> redPixels() > 1000);

        lib.setBlankTest(true);       // the page image is left out, only strokes are drawn
        idleUntil(() -> redPixels() == 0);

        lib.setImage(path + ".missing");   // a page that fails to load
        idleUntilToast("PAGE_CHANGE_FAILED");
    }

    @Test
    public void viewClearDropsTheView() throws Exception {
        view.drawThread.stopDrawing();   // as the surface's end does before the host clears the view
        lib.ViewClear();
        assertFalse(lib.setImageScale(2f));
        int ticks = view.timerCount;     // the idle timer stops with the view
        Thread.sleep(300);
        assertEquals(ticks, view.timerCount);
        lib.LibraryClear();              // a host closing the view, then the library
        // Set to null so switchPenOff does not press back on an activity whose view is gone.
        pdf = null;
    }

    @Test
    public void libraryClearDropsTheView() {
        // The draw thread is kept before LibraryClear, so the test can still stop it after the
        // view has been dropped.
        TUView.DrawThread thread = view.drawThread;
        lib.LibraryClear();
        assertFalse(lib.setImageScale(2f));
        thread.stopDrawing();
        pdf = null;
    }
}

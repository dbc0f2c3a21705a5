/*
 * Drives the PDF view the way a user does: opening the book, stepping pages, cropping a rect into
 * an image and writing with the pen. Native graphics mode gives real pixels in the frame
 * ShadowBitmapSurfaceView captures, which frame returns and inkPixels counts. cropARect switches
 * to rect mode, gives two corners with sendPosition and presses Crop; it returns the intent the
 * crop starts once it appears. The last tests show a .pv page built from a PNG, and a FilePath
 * that does not exist.
 */
package kr.co.talrivo.confidencetest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kr.co.talrivo.stubs.ShadowBitmapSurfaceView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadow.api.Shadow.extract;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfViewJobsTest extends PdfAppTestBase {

    private Bitmap frame() {
        return ((ShadowBitmapSurfaceView) extract(pdf.findViewById(R.id.tuview))).getFrame();
    }

    /** Counts pixels of the frame that are neither white nor transparent. */
    private int inkPixels() {
        Bitmap f = frame();
        int n = 0;
        for (int y = 0; y < f.getHeight(); y++)
            for (int x = 0; x < f.getWidth(); x++)
                if ((f.getPixel(x, y) & 0xffffff) != 0xffffff && f.getPixel(x, y) != 0) n++;
        return n;
    }

    /** Rect mode, a rect from (40, 60) to (200, 160), then Crop: returns the intent of the screen showing the image. */
    private Intent cropARect() {
        shadowOf(pdf).clickMenuItem(R.id.action_modeRect);
        // In rect mode the two positions give opposite corners of the rect.
        TestApplcation.pdflib.sendPosition(40, 60);
        TestApplcation.pdflib.sendPosition(200, 160);
        settle();
        shadowOf(pdf).clickMenuItem(R.id.action_crop);
        // The crop starts its activity later, so the test waits until one has been started.
        idleUntil(() -> shadowOf(pdf).peekNextStartedActivity() != null);
        return shadowOf(pdf).getNextStartedActivity();
    }

    @Test
    public void pdfViewOpensTheBookAndRendersPageOne() {
        openPdfView();
        settle();
        assertEquals(1, TestApplcation.pdflib.getCurrentPage());
        assertEquals(2, TestApplcation.pdflib.getPDFPageCount());
        // More than 500 inked pixels shows page 1 was rendered.
        assertTrue("page 1 drawn", inkPixels() > 500);
    }

    @Test
    public void pdfViewWithoutAConnectedPenAsksToConnect() {
        startAppWithPenInRange();
        main.findViewById(R.id.pdfview).performClick();
        idle();
        // Without a connected pen, PDF VIEW shows this toast and starts no activity.
        assertEquals("端末を接続してください。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pagesStepForwardAndBackWithinTheBook() {
        openPdfView();
        // Reset after the call, and the wait runs until the new page's PAGE_CHANGE_COMPLETE toast
        // appears.
        TestApplcation.pdflib.nextPage();
        ShadowToast.reset();
        idleUntilToast("PAGE_CHANGE_COMPLETE");
        assertEquals(2, TestApplcation.pdflib.getCurrentPage());
        TestApplcation.pdflib.nextPage();           // already the last page
        assertEquals(2, TestApplcation.pdflib.getCurrentPage());
        TestApplcation.pdflib.prevPage();
        ShadowToast.reset();
        idleUntilToast("PAGE_CHANGE_COMPLETE");
        assertEquals(1, TestApplcation.pdflib.getCurrentPage());
        TestApplcation.pdflib.prevPage();           // already the first page
        assertEquals(1, TestApplcation.pdflib.getCurrentPage());
    }

    @Test
    public void cropOfARectOpensTheImageOfThatPart() {
        openPdfView();
        main.findViewById(R.id.samplebook).performClick();
        // Crop does nothing until a rect has been drawn.
        shadowOf(pdf).clickMenuItem(R.id.action_crop);   // no rect yet: nothing
        idle();
        assertNull(shadowOf(pdf).getNextStartedActivity());

        Intent shown = cropARect();
        assertEquals(ImageViewActivity.class.getName(), shown.getComponent().getClassName());
        File png = new File(shown.getStringExtra("ImagePath"));
        // The crop is saved as TALRIVO/<book title>_test.png, and its path is passed as ImagePath.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "TALRIVO/Programming Basics_test.png"), png);
        Bitmap cropped = BitmapFactory.decodeFile(png.getPath());
        assertNotNull(cropped);
        // The size is only printed, not asserted.
        System.out.println("crop " + cropped.getWidth() + "x" + cropped.getHeight());
    }

    @Test
    public void aPenTapLeavesADot() {
        openPdfView();
        TestApplcation.pdflib.setPenColor(android.graphics.Color.RED);
        // A down and up with no move must still leave a mark.
        pen.penDown(200, 300, 10);
        pen.penUp();
        settle();
        Bitmap f = frame();
        int red = 0;
        for (int y = 0; y < f.getHeight(); y++)
            for (int x = 0; x < f.getWidth(); x++)
                if (android.graphics.Color.red(f.getPixel(x, y)) > 200 && android.graphics.Color.green(f.getPixel(x, y)) < 120) red++;
        assertTrue(red > 0);
    }

    /** A .pv page is shown from its bitmap; here no book is selected either. */
    @Test
    public void cropOfAPvPageOpensTheImageOfThatPart() throws Exception {
        openPdfView();
        // The PDF view is closed so the .pv page opens in a new one, with no book selected.
        pdf.onBackPressed();
        Bitmap page = Bitmap.createBitmap(1000, 1400, Bitmap.Config.ARGB_8888);
        page.eraseColor(android.graphics.Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.PNG, 100, png);
        File pv = new File(Environment.getExternalStorageDirectory(), "page.pv");
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(pv))) {
            // The .pv file here is an int 0, the PNG's length and the PNG bytes, written with
            // DataOutputStream.
            out.writeInt(0);
            out.writeInt(png.size());
            out.write(png.toByteArray());
        }
        pdf = org.robolectric.Robolectric.buildActivity(PDFViewActivity.class,
                new Intent(main, PDFViewActivity.class).putExtra("FilePath", pv.getPath())).setup().get();
        settle();
        Bitmap cropped = BitmapFactory.decodeFile(cropARect().getStringExtra("ImagePath"));
        // The whole page is red, so the crop's top-left pixel is red.
        assertEquals(android.graphics.Color.RED, cropped.getPixel(0, 0));
    }

    @Test
    public void aMissingFileClosesTheView() {
        startAppWithPen();
        // Set directly because this test never presses PDF VIEW.
        TestApplcation.pdflib = kr.co.talrivo.confidencepdflibrary.TUPDFLibrary.getInstance(main.getApplicationContext());
        Intent intent = new Intent(main, PDFViewActivity.class).putExtra("FilePath", "/nowhere/none.pdf");
        // Only create runs: a missing file finishes the activity during onCreate.
        PDFViewActivity activity = org.robolectric.Robolectric.buildActivity(PDFViewActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }
}

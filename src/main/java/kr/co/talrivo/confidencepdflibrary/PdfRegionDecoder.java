/*
 * Renders rectangular regions of one PDF page into bitmaps for tiled display. init opens the file,
 * the renderer and the page and keeps all three open, so it must run before decodeRegion, and
 * recycle closes them in the reverse order. Sizes and regions are in source pixels, which are page
 * units multiplied by scale.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * An {@link kr.co.talrivo.confidencepdflibrary.ImageRegionDecoder} that renders regions of one page of a PDF file.
 */
@TargetApi(21)
class PdfRegionDecoder implements ImageRegionDecoder {
    private final static String TAG = PdfRegionDecoder.class.getSimpleName();
    private File file;
    private float scale;
    private int pageIndex;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private PdfRenderer.Page page;

    public PdfRegionDecoder(int pageIndex, File pdfFile, float scale) {
        this.file = pdfFile;
        this.scale = scale;
        this.pageIndex = pageIndex;

    }

    @Override
    public Bitmap decodeRegion(Rect sRect, int sampleSize) {
        Bitmap bm = null;
        try {
            // The bitmap is the region size divided by sampleSize; a 1024x512 region at sampleSize
            // 2 gives a 512x256 bitmap.
            bm = Bitmap.createBitmap(sRect.width() / sampleSize, sRect.height() / sampleSize, Bitmap.Config.ARGB_8888);

            Matrix tx = new Matrix();
            // The whole page is scaled into source pixels and reduced by sampleSize, then shifted
            // so that the region's top-left corner lands at the bitmap origin.
            tx.setScale(scale / sampleSize, scale / sampleSize);
            tx.postTranslate(-sRect.left / sampleSize, -sRect.top / sampleSize);

            page.render(bm, null, tx, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } catch (Exception ex) {
            // On failure the exception is only logged, and the method returns the bitmap created
            // so far, or null if creating it failed.
            Log.d(TAG,"decodeRegion Exception: " + ex.getMessage());
        }

        return bm;
    }

    @Override
    public Point init(Context context, Uri uri) throws IOException {

        descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

        renderer = new PdfRenderer(descriptor);
        page = renderer.openPage(pageIndex);

        // Rounds the scaled page size to the nearest pixel; a width of 612 at scale 2 gives 1224.
        return new Point((int) (page.getWidth() * scale + 0.5f), (int) (page.getHeight() * scale + 0.5f));
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void recycle() {
        page.close();
        renderer.close();
        try {
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

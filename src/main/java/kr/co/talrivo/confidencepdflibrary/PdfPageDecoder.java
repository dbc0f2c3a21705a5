package kr.co.talrivo.confidencepdflibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * An {@link kr.co.talrivo.confidencepdflibrary.ImageDecoder} that renders one page of a PDF file.
 */
@TargetApi(21)
class PdfPageDecoder implements ImageDecoder {
    /**
     * Renders a whole page in one pass, opening and closing the file on every decode.
     */
    private File file;
    private float scale;
    private int pageIndex;

    public PdfPageDecoder(int pageIndex, File pdfFile, float scale) {
        this.file = pdfFile;
        this.scale = scale;
        this.pageIndex = pageIndex;
    }

    @Override
    public Bitmap decode(Context context, Uri uri) throws IOException {

        // The page is closed before its renderer, and the renderer before the descriptor, also
        // when opening or rendering throws.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor);
             PdfRenderer.Page current = renderer.openPage(pageIndex)) {

            // The size rounds to the nearest pixel: a 595-point page at scale 1.5 gives (int)(892.5 +
            // 0.5) = 893.
            Bitmap bitmap = Bitmap.createBitmap((int) (current.getWidth() * scale + 0.5), (int) (current.getHeight() * scale + 0.5f), Bitmap.Config.ARGB_8888);

            Log.d("PDFDecoder", "PDFDecoder Width: " + bitmap.getWidth());
            current.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            return bitmap;
        }
    }

}

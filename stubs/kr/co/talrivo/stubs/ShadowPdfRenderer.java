// Stand-in for the host, not product code: Android renders PDF pages with pdfium (native), which
// Robolectric does not have, so this Robolectric shadow of PdfRenderer and PdfRenderer.Page hands the
// work to Apache PDFBox (pure Java): page count, page size in points, and rendering into a Bitmap
// through the given Matrix.
package kr.co.talrivo.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;

    private ParcelFileDescriptor input;
    private PDDocument document;
    private PDFRenderer pdfRenderer;
    private boolean pageOpen;

    /** Reads the whole file behind the descriptor; like PdfRenderer, the renderer owns the descriptor. */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) {
            throw new NullPointerException("input cannot be null");
        }
        this.input = input;
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) >= 0) {
            // positional reads leave the descriptor's offset alone
        }
        document = PDDocument.load(bytes.array());
        pdfRenderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (pageOpen) {
            throw new IllegalStateException("Current page not closed");
        }
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        pageOpen = true;
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        // Closing while a page is still open is allowed here, whereas PdfRenderer throws
        // IllegalStateException. An IOException from closing the document or descriptor is
        // dropped.
        throwIfClosed();
        try {
            document.close();
            input.close();
        } catch (IOException ignored) {
        }
        document = null;
    }

    private void throwIfClosed() {
        if (document == null) {
            throw new IllegalStateException("Already closed");
        }
    }

    /** A page, with its size in points as pdfium gives it: the crop box, turned by /Rotate. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer outer, int index) {
            this.renderer = Shadow.extract(outer);
            this.index = index;
            PDPage page = renderer.document.getPage(index);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            width = (int) (turned ? box.getHeight() : box.getWidth());
            height = (int) (turned ? box.getWidth() : box.getHeight());
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        /**
         * Draws the page over the bitmap's pixels inside destClip (the whole bitmap when null).
         * Without a transform the page is stretched over the clip, as PdfRenderer does. PDFBox
         * clears the page area before drawing, so it draws on a transparent layer that is then
         * blended over the bitmap (source over), which works in both graphics modes.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            if (renderer == null || renderer.document == null) {
                throw new IllegalStateException("Already closed");
            }
            if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new IllegalArgumentException("Unsupported pixel format");
            }
            if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                    && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
                throw new IllegalArgumentException("Unsupported render mode");
            }
            // destClip is not checked against the bitmap's bounds. A clip that reaches outside it
            // fails later in getRGB or getPixels, whereas PdfRenderer throws
            // IllegalArgumentException up front.
            Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
            if (transform == null) {
                transform = new Matrix();
                transform.postScale((float) clip.width() / width, (float) clip.height() / height);
                transform.postTranslate(clip.left, clip.top);
            }
            // Only the six affine entries are used, so a perspective matrix is drawn as its affine
            // part, whereas PdfRenderer throws IllegalArgumentException for a transform that is
            // not affine.
            float[] m = new float[9];
            transform.getValues(m);

            int w = destination.getWidth();
            int h = destination.getHeight();
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = layer.createGraphics();
            g.setBackground(new Color(0, 0, 0, 0));
            g.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
                    m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
            try {
                renderer.pdfRenderer.renderPageToGraphics(index, g, 1f, 1f,
                        renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot render page " + index, e);
            } finally {
                g.dispose();
            }

            int cw = clip.width();
            int ch = clip.height();
            int[] src = layer.getRGB(clip.left, clip.top, cw, ch, null, 0, cw);
            int[] dst = new int[cw * ch];
            destination.getPixels(dst, 0, cw, clip.left, clip.top, cw, ch);
            for (int i = 0; i < dst.length; i++) {
                dst[i] = over(src[i], dst[i]);
            }
            destination.setPixels(dst, 0, cw, clip.left, clip.top, cw, ch);
        }

        @Implementation
        protected void close() {
            if (renderer == null) {
                throw new IllegalStateException("Already closed");
            }
            renderer.pageOpen = false;
            renderer = null;
        }

        /** Source-over of two unpremultiplied ARGB colours. */
        private static int over(int src, int dst) {
            int sa = src >>> 24;
            if (sa == 255) return src;
            if (sa == 0) return dst;
            int da = dst >>> 24;
            int outA = sa + da * (255 - sa) / 255;
            if (outA == 0) return 0;
            int color = outA << 24;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int s = (src >> shift) & 0xff;
                int d = (dst >> shift) & 0xff;
                int c = (s * sa + d * da * (255 - sa) / 255) / outA;
                color |= Math.min(255, c) << shift;
            }
            return color;
        }
    }
}

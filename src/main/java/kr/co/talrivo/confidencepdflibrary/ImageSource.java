package kr.co.talrivo.confidencepdflibrary;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Helper class used to set the source and additional attributes of an image. Supports
 * use of a bitmap or a URI.
 */
final class ImageSource {

    /**
     * Exactly one of bitmap and uri is set, depending on which factory built the instance.
     */
    private final Bitmap bitmap;
    private final Uri uri;
    private final Integer orientation;
    private boolean tiling;
    private int sourceWidth;
    private int sourceHeight;
    private Rect cropRect;
    private boolean preview;
    private Integer resource; // no factory sets a resource id, so it stays null

    /**
     * Width and height come from the bitmap, and tiling starts off; cached is stored as the
     * preview flag.
     */
    private ImageSource(Bitmap bitmap, boolean cached) {
        this.bitmap = bitmap;
        this.uri = null;
        this.orientation = null;
        this.tiling = false;
        this.sourceWidth = bitmap.getWidth();
        this.sourceHeight = bitmap.getHeight();
        this.preview = cached;
    }

    private ImageSource(Uri uri) {

        String uriString = uri.toString();

        if (uriString.startsWith("file:///")) {
            File uriFile = new File(uriString.substring("file:///".length() - 1));
            if (!uriFile.exists()) {
                try {
                    uri = Uri.parse(URLDecoder.decode(uriString, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Fallback encoding issue, fail with original URI
                }
            }
        }

        this.bitmap = null;
        this.uri = uri;
        this.orientation = null;
        // URI sources start with tiling on; sourceWidth, sourceHeight and cropRect keep their
        // defaults here.
        this.tiling = true;
    }

    /**
     * Create an instance from a URI. If the URI does not have a scheme ('http://', 'file://' etc.) then
     * 'file:///' is assumed.
     *
     * @param uri image URI.
     * @return an {@link ImageSource} instance.
     */
    public static ImageSource of(String uri) {
        if (uri == null) {
            throw new NullPointerException("Uri must not be null");
        }
        if (!uri.contains("://")) {
            if (uri.startsWith("/")) {
                uri = uri.substring(1);
            }
            uri = "file:///" + uri;
        }
        return new ImageSource(Uri.parse(uri));
    }

    /**
     * Provide an existing bitmap to be used as the source of the image.
     * @param bitmap loaded bitmap.
     * @return an {@link ImageSource} instance.
     */
    public static ImageSource of(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("Bitmap must not be null");
        }

        return new ImageSource(bitmap, false);
    }

    /**
     * Disable tiling.
     * @return this instance for chaining.
     */
    public ImageSource disableTiling() {
        return setTiling(false);
    }

    /**
     * Whether to use tiling or not.
     * @return this instance for chaining.
     */
    public ImageSource setTiling(boolean tile) {
        this.tiling = tile;
        return this;
    }

    protected final Uri getUri() {
        return uri;
    }

    protected final Bitmap getBitmap() {
        return bitmap;
    }

    protected final Integer getResource() {
        return resource;
    }

    protected final Integer getOrientation() {
        return orientation;
    }

    protected final boolean isTiling() {
        return tiling;
    }

    protected final int getSWidth() {
        return sourceWidth;
    }

    protected final int getSHeight() {
        return sourceHeight;
    }

    protected final Rect getSRegion() {
        return cropRect;
    }

    protected final boolean isCached() {
        return preview;
    }

}

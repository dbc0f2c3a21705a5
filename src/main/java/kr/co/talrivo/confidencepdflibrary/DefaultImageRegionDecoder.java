package kr.co.talrivo.confidencepdflibrary;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * The {@link kr.co.talrivo.confidencepdflibrary.ImageRegionDecoder} TUView uses until a PDF sets
 * its own: decodes regions of an image from a file:// or android.resource:// URI. init must run
 * before decodeRegion.
 */
class DefaultImageRegionDecoder implements ImageRegionDecoder {
    private BitmapRegionDecoder decoder;

    @Override
    public Point init(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            decoder = BitmapRegionDecoder.newInstance(uri.getPath(), false);
        } else {
            // android.resource://<package>/<id> is resolved by the content resolver.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            try {
                decoder = BitmapRegionDecoder.newInstance(inputStream, false);
            } finally {
                inputStream.close();
            }
        }

        return new Point(decoder.getWidth(), decoder.getHeight());
    }

    @Override
    public Bitmap decodeRegion(Rect sRect, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // TileLoadTask replaces transparent pixels in place, so the tile must be mutable.
        options.inMutable = true;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return decoder.decodeRegion(sRect, options);
    }

    @Override
    public boolean isReady() {
        return decoder != null && !decoder.isRecycled();
    }

    @Override
    public void recycle() {
        decoder.recycle();
    }
}

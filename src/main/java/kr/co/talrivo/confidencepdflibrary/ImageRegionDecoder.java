/*
 * Contract for decoding parts of a large image: init opens the URI and returns its size, and
 * decodeRegion returns a bitmap for a rectangle at a sample size until recycle releases it.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;

public interface ImageRegionDecoder {
    Point init(Context context, Uri uri) throws PackageManager.NameNotFoundException, IOException;

    Bitmap decodeRegion(Rect rect, int sampleSize);

    boolean isReady();

    void recycle();
}

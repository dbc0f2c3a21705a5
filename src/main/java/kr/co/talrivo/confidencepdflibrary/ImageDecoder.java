/*
 * Contract for turning a content URI into a whole Bitmap, passing missing-package and I/O failures
 * to the caller.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

public interface ImageDecoder {
    Bitmap decode(Context context, Uri uri) throws PackageManager.NameNotFoundException, IOException;
}

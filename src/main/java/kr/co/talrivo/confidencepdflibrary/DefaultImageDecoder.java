package kr.co.talrivo.confidencepdflibrary;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * The {@link kr.co.talrivo.confidencepdflibrary.ImageDecoder} TUView uses until a PDF sets its own:
 * decodes a whole image from a file:// or android.resource:// URI.
 */
class DefaultImageDecoder implements ImageDecoder {

    @Override
    public Bitmap decode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The load and crop tasks replace transparent pixels in place, so the bitmap must be
        // mutable.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return BitmapFactory.decodeFile(uri.getPath(), options);
        }

        // android.resource://<package>/<id> is resolved by the content resolver.
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            inputStream.close();
        }
    }
}

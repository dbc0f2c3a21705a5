package kr.co.talrivo.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Copies the asset named name to dir/name. An existing file is kept, and counts as copied,
     * unless overwrite is set. Returns false when the asset could not be copied; a partly
     * written file is removed then.
     */
    public static boolean copyAssetsFile(Context context, String dir, String name, boolean overwrite) {
        File file = new File(dir, name);
        if (file.exists() && !overwrite) {
            return true;
        }

        try (InputStream in = context.getAssets().open(name)) {
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // a partly written file would be taken as present next time
                file.delete();
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}

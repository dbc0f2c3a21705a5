/*
 * Keeps the pen library and the PDF library in static fields shared by both activities. At
 * start-up it copies the sample database and PDF from the app's assets to the root of external
 * storage, logging whether each copy succeeded.
 */
package kr.co.talrivo.confidencetest;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import kr.co.talrivo.confidencelibrary.TUConfidenceLib;
import kr.co.talrivo.confidencepdflibrary.TUPDFLibrary;
import kr.co.talrivo.util.FileUtil;

public class TestApplcation extends Application {

    public static TUConfidenceLib lib;
    public static TUPDFLibrary pdflib;

    private static final String TAG = TestApplcation.class.getSimpleName();
    private static TestApplcation instance;

    /**
     * Creates the instance on the first call; synchronized so that concurrent first calls share a
     * single object.
     */
    public static synchronized TestApplcation getInstance() {
        if (instance == null) {
            instance = new TestApplcation();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // A failed copy is only logged and start-up continues, so a missing file shows up later
        // when the activities use it.
        boolean db = FileUtil.copyAssetsFile(this, Environment.getExternalStorageDirectory().getAbsolutePath(), "programming.db", false);
        if (db) {
            Log.d(TAG, "db copy success");
        } else {
            Log.d(TAG, "db copy fail");
        }

        boolean pdf = FileUtil.copyAssetsFile(this, Environment.getExternalStorageDirectory().getAbsolutePath(), "programming.pdf", false);
        if (pdf) {
            Log.d(TAG, "pdf copy success");
        } else {
            Log.d(TAG, "pdf copy fail");
        }
    }
}

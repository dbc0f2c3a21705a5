/*
 * Shows the PDF named by the FilePath extra in a TUView that the shared TUPDFLibrary drives,
 * opening at the FirstPage extra or at page 1. onCreate fetches the library before setPDF uses it,
 * and the options menu forwards pen, mode, lined-text, crop and page commands to that library. A
 * back press closes the view before the activity finishes, and onDestroy clears the library's
 * view.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

public class TUPDFViewerActivity extends AppCompatActivity {

    //region Global Variables
    private static String TAG = TUPDFViewerActivity.class.getSimpleName();
    public Toolbar toolbar;
    TUView pdfView;

    /**
     * Holds the last page requested from the menu; it is read again from the library before each
     * move.
     */
    protected Integer currentPage = 1;
    private TUPDFLibrary pdfLibrary;
    private LibraryApp app = LibraryApp.getInstance();
    //endregion

    @Override
    public void onBackPressed() {

        // Closes the view first; onDestroy later clears the library's side of it.
        pdfView.CloseView();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tupdfviewer);


        Intent intent = getIntent();
        String filePath = intent.getStringExtra("FilePath");
        int startPage = intent.getIntExtra("FirstPage",1);

        toolbar = (Toolbar) findViewById(R.id.pdfviewToolbar);
        toolbar.setTitleTextColor(Color.parseColor("#df8113"));
        setSupportActionBar(toolbar);

        // Assigned before setPDF, which calls into this library.
        pdfLibrary = TUPDFLibrary.peekInstance();
        pdfView = (TUView) findViewById(R.id.tuview);
        setPDF(filePath,startPage);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pdf, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // The view's idle timer stops with the view.
        pdfLibrary.ViewClear();
        super.onDestroy();

        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_setPen) {
            // The two pen-type items return true at once, while every other item falls through to
            // the superclass result.
            pdfLibrary.setPenType(TUPDFLibrary.penType_Pen);
            return true;

        } else if (id == R.id.action_setHighlighter) {
            pdfLibrary.setPenType(TUPDFLibrary.penType_Highlighter);
            return true;

        } else if (id == R.id.action_modeView) {
            pdfLibrary.setMode(TUPDFLibrary.ModeView);

        } else if (id == R.id.action_modePen) {
            pdfLibrary.setMode(TUPDFLibrary.ModePen);

        } else if (id == R.id.action_modeRect) {
            pdfLibrary.setMode(TUPDFLibrary.ModeRect);

        } else if(id == R.id.action_penSuccess) {
            // The accepted lined text is only logged here.
            String line = pdfLibrary.successLined();

            Log.d(TAG, "Lined Text: "+line);
        } else if(id == R.id.action_penCancel) {
            pdfLibrary.cancelCommand();

        } else if(id == R.id.action_crop) {
            // 네모영역 저장
            pdfLibrary.cropImage(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PDFDATA/cropTest.png");

        } else if(id == R.id.action_prevPage) {
            // The page is read back from the library each time, so a page change made elsewhere is
            // counted; from page 4, previous asks for 3 and next asks for 5.
            currentPage = pdfLibrary.getCurrentPage();
            pdfLibrary.setImage(--currentPage);

        } else if(id == R.id.action_nextPage) {
            currentPage = pdfLibrary.getCurrentPage();
            pdfLibrary.setImage(++currentPage);

        } else if(id == R.id.action_showPVList) {

        }

        return super.onOptionsItemSelected(item);
    }
    public void setPDF(String path, int startPage) {

        // Binds the file and the view to the library and opens at startPage, with the two flags
        // passed as they stand.
        pdfLibrary.setPDF(path, pdfView, true, false, startPage);
    }
}

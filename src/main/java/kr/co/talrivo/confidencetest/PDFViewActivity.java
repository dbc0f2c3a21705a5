/*
 * Shows the PDF named by the FilePath extra in a TUView, using the PDF library that MainActivity
 * stores on the application. The user can switch between view, pen and rect modes, confirm or
 * cancel a lined selection, crop an image and pick a pen colour. Crop results come back through
 * onConfidenceViewEvent, which on success opens ImageViewActivity on the same path the crop item
 * wrote to. Back closes the view, and onDestroy clears the library's view, so app.pdflib must be
 * set before this activity starts.
 */
package kr.co.talrivo.confidencetest;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.ColorInt;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import kr.co.talrivo.confidencepdflibrary.ConfidenceViewEvent;
import kr.co.talrivo.confidencepdflibrary.ConfidenceViewEventList;
import kr.co.talrivo.confidencepdflibrary.ConfidenceViewListener;
import kr.co.talrivo.confidencepdflibrary.TUPDFLibrary;
import kr.co.talrivo.confidencepdflibrary.TUView;

public class PDFViewActivity extends AppCompatActivity implements ColorPickerDialogListener, ConfidenceViewListener {

    private static String TAG = PDFViewActivity.class.getSimpleName();

    TestApplcation app;
    TUView m_view;
    public Toolbar toolbar;
    protected Integer currentPosition = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfview);

        app = TestApplcation.getInstance();

        // MainActivity puts the path of the PDF copied to external storage into this extra.
        String filepath = getIntent().getStringExtra("FilePath");

        m_view = (TUView) findViewById(R.id.tuview);

        //view callback event handler
        ConfidenceViewEvent pdfcve = new ConfidenceViewEvent();
        // Registering here is what routes crop and page events to onConfidenceViewEvent.
        pdfcve.setOnConfidenceViewListener(this);

        setPDF(filepath);
    }

    @Override
    public void onBackPressed() {
        // The view is closed first; onDestroy then clears the library side through ViewClear.
        m_view.CloseView();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
    }

    @Override
    public void onDestroy() {
        m_view = null;
        app.pdflib.ViewClear();
        super.onDestroy();
    }

    public void setPDF(String filepath) {

        // An empty path or a missing TUView ends the activity at once, because there is nothing to
        // show.
        if (filepath.length() < 1 || m_view == null) {
            finish();
            return;
        }

        // If the library cannot load the file into the view, the screen closes. Pen touch input is
        // enabled only after a successful load.
        if (!app.pdflib.setPDF(filepath, m_view, true, false, 0)) {
            finish();
            return;
        }

        app.pdflib.setPenTouchEnable(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pdf, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Modes, pen actions and crop are tested in separate if groups. Each item has one id, so
        // at most one branch runs.
        if (id == R.id.action_modeView) {
            app.pdflib.setMode(TUPDFLibrary.ModeView);
        } else if (id == R.id.action_modePen) {
            app.pdflib.setMode(TUPDFLibrary.ModePen);
        } else if (id == R.id.action_modeRect) {
            app.pdflib.setMode(TUPDFLibrary.ModeRect);
        }

        if (id == R.id.action_penSuccess) {
            String linedText = app.pdflib.successLined();
            Log.d(TAG, "Lined Text: " + linedText);
        } else if (id == R.id.action_penCancel) {
            app.pdflib.cancelCommand();
        }

        if (id == R.id.action_crop) {
            // The crop file is named after the selected book title in a folder on external
            // storage. onConfidenceViewEvent builds the same path again, so the two must change
            // together.
            String cropfilename = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/TALRIVO/" + app.lib.getSelectBookTitle() + "_test.png";
            app.pdflib.cropImage(cropfilename);
        }

        if (id == R.id.action_ColorPicker) {
            // The picker starts at black and has an alpha slider, so the colour passed to
            // onColorSelected may include transparency.
            ColorPickerDialog.newBuilder()
                    .setDialogType(0)
                    .setAllowPresets(false)
                    .setColor(Color.BLACK)
                    .setShowAlphaSlider(true)
                    .show(this);
        }


        return super.onOptionsItemSelected(item);
    }

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        app.pdflib.setPenColor(color);

        // Printed as hex with no padding; opaque black, 0xFF000000, shows as ff000000.
        Toast.makeText(this, "Selected Color: #" + Integer.toHexString(color), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }


    @Override
    public void onConfidenceViewEvent(ConfidenceViewEventList event) {
        if (event.m_Event == ConfidenceViewEventList.CROP_IMAGE_COMPLETE) {

            // Opens the crop result, using a path built the same way as in the crop menu item.
            Intent imageIntent = new Intent(this, ImageViewActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String cropfilename = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/TALRIVO/" + app.lib.getSelectBookTitle() + "_test.png";
            imageIntent.putExtra("ImagePath", cropfilename);

            startActivity(imageIntent);
        } else if (event.m_Event == ConfidenceViewEventList.CROP_IMAGE_FAILED) {
            showMessage("CROP_IMAGE_FAILED");
        } else if (event.m_Event == ConfidenceViewEventList.NOT_FOUND_FILE) {
            showMessage("NOT_FOUND_FILE");
        } else if (event.m_Event == ConfidenceViewEventList.PAGE_CHANGE_COMPLETE) {
            showMessage("PAGE_CHANGE_COMPLETE");
        } else if (event.m_Event == ConfidenceViewEventList.PAGE_CHANGE_FAILED) {
            showMessage("PAGE_CHANGE_FAILED");
        }

    }
}

/*
 * A single shared object that opens a PDF, a .tpdf file or a .pv image in a TUView and turns its
 * pages. It routes pen, rectangle and pan input by mode, and it starts and stops PV recording and
 * playback. All state lives in the shared LibraryApp object, which the constructor wires up: the
 * view, the current page, status, mode, pending strokes and the undo list. workingPage counts
 * pages from 1, while the page decoders take 0-based indexes. Before a page change or a PV start,
 * pending strokes go to the handler as msgSaveStrokes messages. Call getInstance first, then
 * setPDF, because most other calls use libraryApp.view.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import kr.co.talrivo.confidencelibrary.ConfidenceEvent;

/**
 * Only onPageSelected acts on pager events, so a ViewPager can keep workingPage in step with the
 * page on screen.
 */
public class TUPDFLibrary implements ViewPager.OnPageChangeListener {

    private static final String logTag = TUPDFLibrary.class.getSimpleName();

    /**
     * These values go into libraryApp.viewMode. sendPosition, cropImage and successLined branch on
     * ModeView, ModeRect and ModePen, and this class never tests ModeWriting.
     */
    public static byte ModeView = 0;
    public static byte ModeRect = 1;
    public static byte ModePen = 2;
    public static byte ModeWriting = 3;

    /**
     * volatile so that the double-checked read in getInstance sees a fully built object.
     */
    private static volatile TUPDFLibrary instance = null;
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor fileDescriptor;
    /**
     * The document now open: setPDF sets it, and setImage(int) and both decoder factories read it.
     */
    private File pdfFile = null;
    /**
     * Set from PdfRenderer.getPageCount in setPDF; nextPage uses it as the upper bound for
     * workingPage.
     */
    public int pdfPageCount = 0;

    /**
     * True while a .pv image is shown rather than a PDF page, with pvFilePath holding its path;
     * setPDF, LibraryClear and ViewClear reset both.
     */
    public boolean b_isStartPV = false;

    protected String pvFilePath = "";
    /**
     * Shared state that the view, audio manager and database also reach; this class stores itself
     * in it.
     */
    private LibraryApp libraryApp = LibraryApp.getInstance();

    /**
     * getStatus reads these back, and setImage(int) and the PV start calls go ahead only in
     * status_normal or status_playEndPV.
     */
    public static int status_notReady = -1;
    public static int status_normal = 0;
    public static int status_playingPV = 1;
    public static int status_playEndPV = 2;
    public static int status_recordPV = 3;
    public static int status_recordingPV = 4;

    /**
     * setPenType takes only values below 2, so it can select Pen or Highlighter but not WritingPen
     * or Crop.
     */
    public static byte penType_Pen = 0;
    public static byte penType_Highlighter = 1;
    public static byte penType_WritingPen = 2;

    public static byte penType_Crop = 3;

    /**
     * The library, audio manager and database are stored in libraryApp before listeners are
     * registered and before onReset runs, so those steps can find them.
     */
    private TUPDFLibrary(Context context) {
        libraryApp.context = context;
        libraryApp.pdfLibrary = this;
        libraryApp.pvAudioManager = PvAudioManager.getInstance(this);
        libraryApp.positionDatabase = PositionDatabaseHelper.getInstance(libraryApp.context, this);

        ConfidenceEvent confidenceEvent = new ConfidenceEvent();
        confidenceEvent.setOnConfidenceWritingEventListener(libraryApp);
        confidenceEvent.setOnConfidencePositionDeviceListener(libraryApp);

        libraryApp.onReset();

    }

    /**
     * Returns the object without creating it, so the result is null until getInstance has run with
     * a non-null context.
     */
    protected static TUPDFLibrary peekInstance() {
        return instance;
    }

    /**
     * page is 1-based and the decoder takes a 0-based index: page 3 becomes index 2. pdfFile and
     * renderScale are read when the factory runs, not when the lambda is made.
     */
    private ImageRegionDecoder createRegionDecoder(int page) {

        return new PdfRegionDecoder(page-1, pdfFile, libraryApp.renderScale);
    }

    private ImageDecoder createBitmapDecoder(int page) {

        return new PdfPageDecoder(page-1, pdfFile, libraryApp.renderScale);
    }

    /**
     * A null context gives null even if an object exists. Otherwise context is used only on the
     * first call, and later calls return the same object whatever context they pass.
     */
    public static synchronized TUPDFLibrary getInstance(Context context) {
        if(context == null) { return null; }

        if (instance == null) {
            synchronized(TUPDFLibrary.class) {
                if (instance == null) {
                    instance = new TUPDFLibrary(context);
                }
            }
        }

        return instance;
    }

    /**
     * Detaches the collaborators and view from libraryApp, but the static instance stays set, so a
     * later getInstance returns this same object without running the constructor again.
     */
    public void LibraryClear() {
        libraryApp.context = null;
        libraryApp.pdfLibrary = null;
        libraryApp.pvAudioManager = null;
        libraryApp.positionDatabase = null;
        if (libraryApp.view != null) {
            libraryApp.view.drawThread = null;
            libraryApp.view = null;
        }

        b_isStartPV = false;
        pvFilePath = "";
    }

    /**
     * Empties the view and drops the reference to it, then asks the runtime to collect garbage.
     */
    public void ViewClear() {
        if(libraryApp.view != null) {
            libraryApp.view.clearAll();
            libraryApp.view = null;
        }

        b_isStartPV = false;
        pvFilePath = "";

        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Saves pending strokes without copying them into undoStrokes.
     */
    protected void savePositions(int page) {
        savePositionList2(page, false);
    }

    /**
     * An empty strokes list returns at once, so the database never gets an empty save.
     */
    protected void savePositionList2(int page, boolean makeNew){
        if(libraryApp.strokes.size() == 0){
            return;
        }

        if(libraryApp.debugEnabled){
            Log.d(logTag, "savePositionList()");
        }
        // savedStrokes points to the same list, so strokes gets a new list below rather than being
        // cleared. That way new input cannot change what is being saved.
        libraryApp.savedStrokes = libraryApp.strokes;

        // With makeNew, the strokes are also kept in the undo list before the swap.
        if (makeNew) {
            libraryApp.undoStrokes.addAll(libraryApp.strokes);
        }
        libraryApp.strokes = new ArrayList<PenStroke>();
        // Every stroke in the batch is filed under the page of the first stroke.
        libraryApp.positionDatabase.savePositions(libraryApp.savedStrokes, libraryApp.confidenceLib.getSelectBookTitle(), libraryApp.currentPdfName, libraryApp.savedStrokes.get(0).page);
    }

    /**
     * A .pv file starts with an int that is ignored, then an int byte count, then that many bytes
     * of image data. Any failure returns false and leaves the view and pending strokes unchanged.
     */
    protected boolean loadPvFile(String fileName) {
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
            // leading header value is skipped
            dis.readInt();
            int size = dis.readInt();

            byte[] imageByte = new byte[size];
            dis.read(imageByte, 0, size);

            // The image is built from the bytes read above, and tiling is turned off so the view
            // shows it as one bitmap.
            ImageSource imageSource = ImageSource.of(libraryApp.decodeBitmap(imageByte));
            imageSource.disableTiling();
            libraryApp.view.setImage(imageSource);

            // Pending strokes are dropped only after the new image has been set, so a failed load
            // keeps them.
            libraryApp.strokes.clear();
            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Each stored stroke is reduced to its first and last point, so any points in between are
     * lost. A one-point stroke gets the same start and end. A stroke must have at least one point,
     * since points.get(0) is read. The list is returned even if writing the file fails.
     */
    public ArrayList<BackupDataType> backupToServer(String databaseName) {
        ArrayList<BackupDataType> backupdata_List =new ArrayList<BackupDataType>();

        ArrayList<PenStroke> penStrokes = libraryApp.positionDatabase.loadAllPositions(databaseName);

        for (int i = 0; i < penStrokes.size(); i++) {
            BackupDataType backupdata_Type = new BackupDataType();

            backupdata_Type.database_Name = databaseName;
            backupdata_Type.action_Type = penStrokes.get(i).actionType;
            backupdata_Type.date_Time = penStrokes.get(i).dateTime;
            backupdata_Type.position_Page = penStrokes.get(i).page;
            backupdata_Type.pen_Type = penStrokes.get(i).penType;
            backupdata_Type.position_X = penStrokes.get(i).points.get(0).x;
            backupdata_Type.position_Y = penStrokes.get(i).points.get(0).y;
            backupdata_Type.position_X2 = penStrokes.get(i).points.get(penStrokes.get(i).points.size()-1).x;
            backupdata_Type.position_Y2 = penStrokes.get(i).points.get(penStrokes.get(i).points.size()-1).y;
            backupdata_Type.lined_Text = penStrokes.get(i).linedText;
            backupdata_Type.imgae_Path = penStrokes.get(i).imagePath;
            backupdata_Type.pen_Color = penStrokes.get(i).points.get(0).color;

            backupdata_List.add(backupdata_Type);
        }

        try{
            // The folder is made if missing, and the file is overwritten on every call.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TALRIVO";
            File dir = new File(path);

            if(!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, "backupToServer.txt");
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);

            OutputStreamWriter outputWriter = new OutputStreamWriter(fOut);

            for (int i = 0; i < backupdata_List.size(); i++) {
                // Twelve fields separated by underscores, in the order restoreFromServerTemp reads
                // them. Coordinates are cast to int, so 12.7 is written as 12.
                outputWriter.append(backupdata_List.get(i).database_Name + "_" + backupdata_List.get(i).action_Type + "_" + backupdata_List.get(i).date_Time + "_" + backupdata_List.get(i).position_Page + "_"
                        + backupdata_List.get(i).pen_Type + "_" +(int)backupdata_List.get(i).position_X + "_" + (int)backupdata_List.get(i).position_Y + "_" + (int)backupdata_List.get(i).position_X2 + "_" + (int)backupdata_List.get(i).position_Y2 + "_"
                        + backupdata_List.get(i).lined_Text + "_" + backupdata_List.get(i).imgae_Path + "_" + backupdata_List.get(i).pen_Color);
                outputWriter.append("\n");
            }

            outputWriter.close();
            fOut.close();

            Log.d(logTag, "backupToServer Complete");
        } catch(Exception e){
            // Write errors are only logged, and the caller still gets the full list.
            libraryApp.logWithLevel(logTag,"d", e.getMessage());
        }

        return backupdata_List;
    }

    public void cancelCommand() {
        libraryApp.view.cancelSelection();
    }

    /**
     * Works only in ModeRect; in other modes the call does nothing.
     */
    public void cropImage(String fileName){
        if(libraryApp.viewMode == ModeRect){
            libraryApp.view.cropRegion(fileName);
        }
    }

    public boolean deletePositionIntoDB(String name) {
        return libraryApp.positionDatabase.deletePositions(name);
    }

    public void deletePositionIntoPage (String name, String page) {
        libraryApp.positionDatabase.deletePositionsByImage(name, page);
    }

    public void exportPosition(String name, int pageWidth) {
        libraryApp.positionDatabase.exportPositions(name, pageWidth);
    }

    /**
     * 1-based while a PDF page is shown, -1 after a .pv file is loaded, and 0 after
     * setImage(String).
     */
    public int getCurrentPage() {
        return libraryApp.workingPage;
    }

    /**
     * The buffer is sized from the file length. Read errors are printed and decoding is still
     * tried; BitmapFactory returns null for data it cannot decode.
     */
    public Bitmap getImageBitmap(String imgPath) {

        File file = new File(imgPath);
        byte[] bytes = new byte[(int) file.length()];

        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Gives 0 when there is no draw thread, otherwise the view's zoomRatio.
     */
    public float getImageScale() {
        if(libraryApp.view.drawThread == null) {
            return 0.0f;
        }

        return libraryApp.view.zoomRatio;
    }

    public int getPDFPageCount() {
        return pdfPageCount;
    }

    public int getStatus() {
        return libraryApp.status;
    }

    /**
     * Stops at the last page. With 10 pages and workingPage 10, nothing changes.
     */
    public void nextPage(){
        if(pdfPageCount > libraryApp.workingPage){
            setImage(libraryApp.workingPage + 1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int page, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int page) {
        // Pager positions start at 0 and workingPage starts at 1, so position 0 becomes page 1.
        libraryApp.workingPage = page + 1;

        Message message = new Message();
        message.what = libraryApp.msgSaveStrokes;
        message.arg1 = libraryApp.workingPage;

        libraryApp.handler.sendMessage(message);
    }

    /**
     * Stops at page 1.
     */
    public void prevPage() {
        if(libraryApp.workingPage > 1) {
            setImage(libraryApp.workingPage-1);
        }
    }

    /**
     * Each entry becomes a two-point stroke and is saved on its own under the database name in
     * that entry, so one list can refill several databases. The list is cleared after each save so
     * the next save holds only one stroke.
     */
    public void restoreFromServer(ArrayList<BackupDataType> backupDateList) {
        ArrayList<PenStroke> backup_PenStrokes = new ArrayList<PenStroke>();

        PenStroke penStroke = new PenStroke();

        for (int i = 0; i < backupDateList.size(); i++) {
            // A new stroke is made for each entry; the one made before the loop is never saved.
            penStroke = new PenStroke();

            penStroke.actionType = (byte) backupDateList.get(i).action_Type;
            penStroke.penType = (byte) backupDateList.get(i).pen_Type;
            penStroke.state = 0;
            penStroke.page = backupDateList.get(i).position_Page;
            penStroke.linedText = backupDateList.get(i).lined_Text;
            penStroke.dateTime = backupDateList.get(i).date_Time;
            penStroke.imagePath = backupDateList.get(i).imgae_Path;
            backup_PenStrokes.add(penStroke);

            // The start point is added with the flag true and the end point with false, and both
            // take the saved colour.
            backup_PenStrokes.get(backup_PenStrokes.size()-1).points.add(new PositionPoint(backupDateList.get(i).position_X, backupDateList.get(i).position_Y, true , 0, backupDateList.get(i).pen_Color));
            backup_PenStrokes.get(backup_PenStrokes.size()-1).points.add(new PositionPoint(backupDateList.get(i).position_X2, backupDateList.get(i).position_Y2, false, 0, backupDateList.get(i).pen_Color));

            libraryApp.positionDatabase.savePositions(backup_PenStrokes, backupDateList.get(i).database_Name);

            backup_PenStrokes.clear();
        }

        Log.d(logTag, "Restore Complete");

    }

    /**
     * Reads the file that backupToServer writes. A missing file or a line that cannot be parsed
     * ends up in the catch, and nothing is restored, because restoreFromServer runs only after
     * every line has been read.
     */
    public void restoreFromServerTemp() {
        try{
            ArrayList<BackupDataType> restoreDataList = new ArrayList<BackupDataType>();

            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TALRIVO";
            File dir = new File(path);

            if(!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, "backupToServer.txt");

            String readLineString;

            try (FileInputStream fIn = new FileInputStream(file)) {
                InputStreamReader inputReader = new InputStreamReader (fIn);
                BufferedReader buffReader = new BufferedReader(inputReader);
                String[] restoreLine;

                do {
                    readLineString = buffReader.readLine();

                    if(readLineString != null) {
                        // Fields are read by position, 0 to 11, in the order they were written. A
                        // line with fewer parts throws and stops the whole restore.
                        restoreLine = readLineString.split("_");

                        BackupDataType backupDateType = new BackupDataType();

                        backupDateType.database_Name = restoreLine[0];
                        backupDateType.action_Type = Integer.parseInt(restoreLine[1]);
                        backupDateType.date_Time = restoreLine[2];
                        backupDateType.position_Page = Integer.parseInt(restoreLine[3]);
                        backupDateType.pen_Type = Integer.parseInt(restoreLine[4]);
                        // Coordinates are parsed as integers because backupToServer wrote them
                        // truncated.
                        backupDateType.position_X = Integer.parseInt(restoreLine[5]);
                        backupDateType.position_Y = Integer.parseInt(restoreLine[6]);
                        backupDateType.position_X2 = Integer.parseInt(restoreLine[7]);
                        backupDateType.position_Y2 = Integer.parseInt(restoreLine[8]);
                        backupDateType.lined_Text = restoreLine[9];
                        backupDateType.imgae_Path = restoreLine[10];
                        backupDateType.pen_Color = Integer.parseInt(restoreLine[11]);

                        restoreDataList.add(backupDateType);
                    }
                } while (readLineString != null);

                restoreFromServer(restoreDataList);
            }
        } catch (Exception e) {
            libraryApp.logWithLevel(logTag,"d", e.getMessage());
        }
    }

    /**
     * In pen and rect modes, touch state is reset first so the outside position starts fresh. In
     * view mode the position pans the image, and any other mode ignores it.
     */
    public void sendPosition(float x, float y) {
        if(libraryApp.viewMode == ModePen) {    // Pen Mode
            libraryApp.view.resetTouchState();

            libraryApp.view.setPenModePosition(x, y);
        } else if(libraryApp.viewMode == ModeRect) {
            libraryApp.view.resetTouchState();

            libraryApp.view.setRectModePosition(x, y);
        } else if (libraryApp.viewMode == ModeView) {
            libraryApp.view.handlePan(x, y);
        }
    }

    /**
     * Only stores the auto-save flag.
     */
    public void setBlankTest(boolean isAutoSave) {
        libraryApp.isAutoSave = isAutoSave;
    }

    /**
     * Does nothing unless status is normal or playEndPV. Otherwise it records the last page and
     * sets status to normal, so a page shown after playback ends goes back to normal status.
     */
    public void setImage(int page) {
        if (getStatus() != TUPDFLibrary.status_normal && getStatus()!= TUPDFLibrary.status_playEndPV) {
            return;
        }
        libraryApp.lastPage = libraryApp.workingPage;
        libraryApp.workingPage = page;
        libraryApp.setStatus(TUPDFLibrary.status_normal);
        Log.d(logTag, "setImage Page: " + page);

        // The lambdas capture page, so decoders the view makes later render this page.
        libraryApp.view.setBitmapDecoderFactory(() -> createBitmapDecoder(page));
        libraryApp.view.setRegionDecoderFactory(() -> createRegionDecoder(page));
        ImageSource imageSource = ImageSource.of(pdfFile.getAbsolutePath());
        libraryApp.view.setImage(imageSource);
        libraryApp.setImageChangeFlag(true);

        // Status is checked again after the view takes the new image. If it has moved away from
        // normal or playEndPV, pending strokes are dropped and nothing is saved or loaded.
        if (getStatus() != TUPDFLibrary.status_normal && getStatus() != TUPDFLibrary.status_playEndPV) {
            libraryApp.strokes.clear();
            return;
        }

        // The handler is asked to save strokes, with the new page in arg1.
        Message message = new Message();
        message.what = libraryApp.msgSaveStrokes;
        message.arg1 = page;

        libraryApp.handler.sendMessage(message);

        // The undo list becomes the strokes stored for this page under the selected book title.
        libraryApp.undoStrokes = libraryApp.positionDatabase.loadPositions(libraryApp.confidenceLib.getSelectBookTitle(), page);
    }

    /**
     * Shows a plain image file with the default decoder and no tiling. workingPage 0 marks that no
     * PDF page is shown, and pending strokes are dropped.
     */
    public void setImage(String path) {
        libraryApp.view.setBitmapDecoderClass(DefaultImageDecoder.class);
        ImageSource imageSource = ImageSource.of(path);
        imageSource.disableTiling();
        libraryApp.view.setImage(imageSource);
        libraryApp.workingPage = 0;
        libraryApp.strokes.clear();
    }

    /**
     * Accepts zoom from 1 to 3 inclusive: 3.0 is applied and 3.01 returns false. It also returns
     * false when there is no view or no draw thread.
     */
    public boolean setImageScale(float zoom) {
        if(libraryApp.view == null) { return false; }
        if(libraryApp.view.drawThread == null){ return false; }
        if(zoom < 1.f){ return false; }
        if(zoom > 3.f){ return false; }

        libraryApp.view.setImageScale(zoom);

        return true;
    }

    /**
     * penUp is set even with no view, but the mode is stored only when a view exists.
     */
    public void setMode(byte mode) {
        libraryApp.penUp = true;
        if(libraryApp.view != null) {
            libraryApp.viewMode = mode;
            libraryApp.view.cancelSelection();
            setTouchModeClear();
        }
    }

    /**
     * Defaults are encrypt true, not PV, and start page 0, which setPDF turns into page 1.
     */
    public boolean setPDF(String fileName, TUView _view) {
        return setPDF(fileName, _view, true, false, 0);
    }

    /**
     * Any exception returns false.
     */
    public boolean setPDF(String fileName, TUView _view, boolean encrypt, boolean isPV, int startPage){
        b_isStartPV = false;
        pvFilePath = "";

        // The paint is set up before either branch runs.
        libraryApp.initPaint();

        try{
            // The branch is picked by substring, so any name containing ".pv" takes this path
            // before the .tpdf test.
            if(fileName.contains(".pv")) {
                libraryApp.view = _view;

                libraryApp.view.setMinimumTileDpi(120);
                b_isStartPV = true;
                pvFilePath = fileName;
                // Offsets are zeroed so the PV image is not shifted by the previous book's view
                // area.
                TUView.panOffsetX = 0;
                TUView.panOffsetY = 0;
                TUView.extraOffsetX = 0;
                TUView.extraOffsetY = 0;
                // workingPage -1 marks that a PV image, not a PDF page, is shown. false is returned
                // if loadPvFile failed.
                libraryApp.workingPage = -1;

                return loadPvFile(pvFilePath);
            }

            if(fileName.contains(".tpdf")){
                pdfFile = null;
                // libraryApp.decodePdfFile turns the .tpdf into the File that is rendered, with
                // encrypt and isPV passed through.
                pdfFile =  libraryApp.decodePdfFile(fileName, encrypt, isPV);

                if(libraryApp.debugEnabled){
                    Log.d(logTag, "setPDF tpdf");
                }
            }else{
                pdfFile = null;
                pdfFile = new File(fileName);

                if(libraryApp.debugEnabled) {
                    Log.d(logTag, "setPDF pdf");
                }
            }

            // The cast truncates: defaultDpi 160 with renderScale 1.5 gives 240.
            libraryApp.renderDpi = (int) (libraryApp.defaultDpi * libraryApp.renderScale);
            // The renderer of a book opened before is closed with its descriptor.
            if (pdfRenderer != null) {
                pdfRenderer.close();
                pdfRenderer = null;
            }
            // The renderer is used here only to read the page count; pages are drawn by the
            // decoders.
            fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);
            pdfPageCount = pdfRenderer.getPageCount();
            // The view is stored only after the file opens, so a failed open leaves the earlier
            // view reference in libraryApp.
            libraryApp.view = _view;

            libraryApp.view.setMinimumTileDpi(120);

            // Book view offsets are scaled by renderScale and truncated, e.g. ViewX 10.5 with
            // renderScale 2 gives 21.
            TUView.panOffsetX = (int) (libraryApp.confidenceLib.bookInfo.ViewX * libraryApp.renderScale);
            TUView.panOffsetY = (int) (libraryApp.confidenceLib.bookInfo.ViewY * libraryApp.renderScale);
            TUView.extraOffsetX = (int) (libraryApp.confidenceLib.bookInfo.ViewWidth * libraryApp.renderScale);
            TUView.extraOffsetY = (int) (libraryApp.confidenceLib.bookInfo.ViewHeight * libraryApp.renderScale);

            // Every ".pdf" in the name is removed, so "book.pdf" becomes "book".
            libraryApp.currentPdfName = pdfFile.getName().replace(".pdf", "");
            if(libraryApp.debugEnabled) {
                Log.d(logTag, "m_CurrentPDFName: " + libraryApp.currentPdfName);
            }

            // startPage is not checked against pdfPageCount.
            if(startPage > 0){
                libraryApp.workingPage = startPage;
            }else{
                libraryApp.workingPage = 1;
            }

            // setImage may return early because of status, but setPDF still returns true.
            setImage(libraryApp.workingPage);
            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Any exception, such as a missing view, becomes false.
     */
    public boolean setPenColor(int pencolor) {
        try{
            libraryApp.view.setPenColor(pencolor);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * A string Color.parseColor cannot read, such as "blue1", throws and returns false. Unlike the
     * int overload, this sets the highlighter colour as well as the pen colour.
     */
    public boolean setPenColor(String penColor) {
        try{
            int color = Color.parseColor(penColor);
            if(libraryApp.debugEnabled) { Log.d(logTag, "Color Value: " + color); }

            libraryApp.view.setPenColor(color);
            libraryApp.view.setHighlighterColor(color);

            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public void setPenTouchEnable(boolean enable) {
        libraryApp.penTouchEnabled = enable;
    }

    public void setPenType(byte penType) {
        if (penType < 2) {
            libraryApp.penType = penType;
            libraryApp.view.cancelSelection();
            setTouchModeClear();
        }
    }

    public void setTouchModeClear() {
        libraryApp.view.resetTouchState();
    }

    public boolean startPlayingPV(String filePath) {
        return startPlayingPV(filePath, false);
    }

    /**
     * Needs a view, an audio manager, a ready draw thread and status normal or playEndPV. From
     * normal, pending strokes are sent to be saved; from playEndPV they are dropped. The undo list
     * is cleared and status is set to playingPV before playback starts.
     */
    public boolean startPlayingPV(String filePath, boolean doNotLoadStroke) {
        if (libraryApp.view != null &&
                libraryApp.pvAudioManager != null) {
            if (libraryApp.view.drawThread.isReady() &&
                    (getStatus() == status_normal || getStatus() == status_playEndPV)) {

                libraryApp.view.pauseDrawing();

                if (getStatus() == status_normal) {
                    Message message = new Message();
                    message.what = libraryApp.msgSaveStrokes;
                    message.arg1 = libraryApp.workingPage;

                    libraryApp.handler.sendMessage(message);
                } else {
                    libraryApp.strokes.clear();
                }

                libraryApp.undoStrokes.clear();
                libraryApp.setStatus(TUPDFLibrary.status_playingPV);
                libraryApp.pvAudioManager.startPlaying(filePath, doNotLoadStroke);

                return true;
            }
        } else if (libraryApp.debugEnabled) {
            Log.e(logTag, "startPlayingPV Null Exception");
            return false;
        }
        return false;
    }

    /**
     * Has the same preconditions as playback. rectPoints is cleared, pending strokes are saved or
     * dropped by status as in startPlayingPV, and status is set to recordPV before drawing pauses
     * and recording begins.
     */
    public void startRecodingPV(String filePath) {
        if (libraryApp.view != null &&
                libraryApp.pvAudioManager != null) {
            if (libraryApp.view.drawThread.isReady() &&
                    (getStatus() == status_normal || getStatus() == status_playEndPV)) {

                libraryApp.view.pauseThread(9);
                libraryApp.rectPoints.clear();

                if (getStatus() == status_normal) {
                    Message message = new Message();
                    message.what = libraryApp.msgSaveStrokes;
                    message.arg1 = libraryApp.workingPage;

                    libraryApp.handler.sendMessage(message);
                } else {
                    libraryApp.strokes.clear();
                }

                libraryApp.setStatus(TUPDFLibrary.status_recordPV);
                libraryApp.undoStrokes.clear();
                libraryApp.view.pauseDrawing();
                libraryApp.pvAudioManager.startRecording(filePath);
            }
        } else {
            if (libraryApp.debugEnabled) {
                Log.e(logTag, "StartRecoding Null Exception");
            }
        }
    }

    /**
     * Acts only in playingPV or playEndPV. It reloads undoStrokes from the database for
     * workingPage and starts a new strokes list before status goes back to normal.
     */
    public void stopPlayingPV() {
        if (libraryApp.view != null && libraryApp.pvAudioManager != null) {
            if (libraryApp.view.drawThread.isReady() &&
                    (getStatus() == status_playingPV || getStatus() == status_playEndPV)) {

                libraryApp.pvAudioManager.stopPlaying();
                libraryApp.undoStrokes = libraryApp.positionDatabase.loadPositions(libraryApp.confidenceLib.getSelectBookTitle(), libraryApp.workingPage);
                libraryApp.strokes = new ArrayList<>();
                libraryApp.view.pauseThread(3);
                libraryApp.setStatus(TUPDFLibrary.status_normal);
            }
        } else {
            if (libraryApp.debugEnabled) {
                Log.e(logTag, "stopPlayingPV Null Exception");
            }
        }
    }

    /**
     * Runs whenever the draw thread is ready, whatever the status. It sets status to normal, then
     * reloads the page's undo list and clears pending strokes.
     */
    public void stopRecodingPV() {
        if (libraryApp.view != null &&
                libraryApp.pvAudioManager != null) {

            if (libraryApp.view.drawThread.isReady()) {
                libraryApp.pvAudioManager.stopRecording();
                libraryApp.setStatus(TUPDFLibrary.status_normal);
                libraryApp.undoStrokes = libraryApp.positionDatabase.loadPositions(libraryApp.confidenceLib.getSelectBookTitle(), libraryApp.workingPage);
                libraryApp.strokes.clear();

                libraryApp.view.pauseThread(7);
            }
        } else {
            if(libraryApp.debugEnabled) {
                Log.e(logTag, "StartRecoding Null Exception");
            }
        }
    }

    /**
     * In pen mode, gives back the string from the view's commitPenStroke; in any other mode, gives
     * "".
     */
    public String successLined() {
        if(libraryApp.viewMode == ModePen) {
            return libraryApp.view.commitPenStroke();
        } else {
            return "";
        }
    }
}

/*
 * Process-wide singleton that takes pen events from TUConfidenceLib, turns them into strokes or
 * rectangle points for the current page, and holds the shared drawing state (stroke lists, paints,
 * page, mode, status) that the PDF library and view read. Pen-up and pen-down events set penUp,
 * which decides whether the next position opens a new PenStroke, and a pen-up also posts a handler
 * message that saves the working page's points. The down button switches the PDF library into
 * rectangle mode and back. It also turns .tpdf files into PDF copies in the app data directory by
 * XORing them with a shift-register key stream, and forwards status and view events to the
 * listeners registered through ConfidencePVEvent and ConfidenceViewEvent.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.talrivo.confidencelibrary.ConfidenceDeviceEvent;
import kr.co.talrivo.confidencelibrary.ConfidencePositionDeviceListener;
import kr.co.talrivo.confidencelibrary.ConfidencePositionEvent;
import kr.co.talrivo.confidencelibrary.ConfidencePositionListener;
import kr.co.talrivo.confidencelibrary.TUConfidenceLib;

/**
 * Implements both listener interfaces, so one object sees pen and button transitions as well as
 * the stream of writing positions.
 */
class LibraryApp implements ConfidencePositionDeviceListener, ConfidencePositionListener {
    private static LibraryApp instance = null;
    private static String logTag = LibraryApp.class.getSimpleName();
    /**
     * Static, so the stroke lists outlive any one view, and addPointWithPush always appends to the
     * last entry of strokes.
     */
    protected static ArrayList<PenStroke> strokes = new ArrayList<>();
    /**
     * Filled instead of strokes while viewMode is ModeRect, and cleared when the down button is
     * released with the pen up.
     */
    protected static ArrayList<PositionPoint> rectPoints = new ArrayList<>(); // 사각형 좌표값
    protected static ArrayList<PositionPoint> rectPointsBackup = new ArrayList<>(); // 사각형 좌표값
    protected static ArrayList<PenStroke> savedStrokes = new ArrayList<>();
    protected static ArrayList<PenStroke> undoStrokes = new ArrayList<>();

    protected static PositionDatabaseHelper positionDatabase = null;
    protected static PvAudioManager pvAudioManager = null;
    protected static String filePath = "";
    protected static String fileName = "";
    /**
     * True between strokes: addPointWithPush opens a new PenStroke while it is true and then
     * clears it, and both pen-up and pen-down events set it back to true.
     */
    protected static boolean penUp = true;
    /**
     * penWidth is narrowed to a byte when copied onto a new stroke, so 2.7 becomes 2.
     */
    protected static float penWidth = 1, highlightPenWidth = 10; //초기값 설정
    protected static float renderDpi = 600, defaultDpi = 72; //초기값 설정
    protected static Point pointFirst = new Point();
    protected static Point pointSecond = new Point();
    protected static Point pointThird = new Point();
    protected static Point pointFourth = new Point();
    protected Context context;
    protected TUPDFLibrary pdfLibrary;
    protected TUView view;
    protected ConfidencePVStatusListener pvStatusListener;
    protected ConfidenceViewListener viewListener;
    /**
     * Built with the default Handler constructor, so messages run on the looper of the thread that
     * first calls getInstance, and it holds the singleton only weakly.
     */
    protected final LibraryHandler handler = new LibraryHandler(this);
    protected TUConfidenceLib confidenceLib = TUConfidenceLib.getInstance();
    /**
     * Register state shared by decodePdfFile and nextKeyByte, which decodePdfFile reseeds for each
     * file it builds.
     */
    private short LFSRKey, nLSFRSR, bitFeed;
    protected String currentPdfName;
    protected double zoomLevel;
    /**
     * workingPage starts at -1, which no event page matches, so the first point always goes
     * through the page-change branch.
     */
    protected int delayTime, workingPage, lastPage;
    protected boolean debugEnabled, penTouchEnabled, isBusy;
    protected boolean autoPageChange, objectRectOnly;
    protected int status;
    protected byte penType, viewMode;
    protected float renderScale;
    protected Paint penPaint, penStrokePaint, highlightPaint, stampPaint, textPaint, rectPaint;
    protected float downX1;
    protected float penSize1 = 40;
    protected float penSize2 = 160;
    protected float previousX;
    protected float previousY;
    protected float zoomInValue;
    protected boolean useZoomFix;
    protected int viewRestoreDelay;
    public boolean isAutoSave;
    protected boolean imageChanged;
    protected boolean rectModeActive;
    private SimpleDateFormat dateFormat;

    /**
     * These codes must stay equal to the case labels 1 and 2 in LibraryHandler.handleMessage.
     */
    public int msgSaveStrokes, msgPenUp;

    /**
     * Private so that getInstance is the only way to get an object; context, pdfLibrary, view and
     * pvAudioManager stay null here and must be assigned before pen events arrive, because
     * addPointWithPush uses them.
     */
    private LibraryApp() {
        this.currentPdfName = "";

        this.zoomLevel = 0;
        this.delayTime = 1000;
        this.workingPage = -1;
        this.lastPage = -1;
        this.debugEnabled = false;
        this.penTouchEnabled = false;
        this.isBusy = false;
        this.status = TUPDFLibrary.status_normal;

        this.penType = TUPDFLibrary.penType_Pen;
        this.viewMode = TUPDFLibrary.ModeView;
        this.renderScale = 5f;
        this.penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.penStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.stampPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.downX1 = -1;


        this.previousX = 4;
        this.previousY = 4;
        this.zoomInValue = 0.2f;
        this.useZoomFix = true;
        this.viewRestoreDelay = 2000;
        this.isAutoSave = false;
        this.imageChanged = false;
        this.rectModeActive = false;
        // Gives 24-hour, second-precision stamps in the device's default locale for
        // currentTimeString.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        //Events
        this.msgSaveStrokes = 1;
        this.msgPenUp = 2;
    }


    /**
     * Lazily creates the one instance under the class lock, so concurrent first calls still get
     * the same object.
     */
    public static synchronized LibraryApp getInstance() {
        if (instance == null) {
            synchronized (LibraryApp.class) {
                if (instance == null)
                    instance = new LibraryApp();
            }
        }
        return instance;
    }

    /**
     * Decodes the whole array as an encoded image; BitmapFactory returns null when the bytes
     * cannot be decoded.
     */
    protected Bitmap decodeBitmap(byte[] input) {
        return BitmapFactory.decodeByteArray(input, 0, input.length);
    }

    /**
     * Runs the saves that pen events post: code 1 saves positions with arg1 as the argument, and
     * code 2 saves the working page's point list after a pen-up.
     */
    protected static class LibraryHandler extends Handler {
        private final WeakReference<LibraryApp> mTarget;

        public LibraryHandler(LibraryApp target) {
            this.mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            // The target may already have been collected, and then the message is dropped.
            LibraryApp target = mTarget.get();

            if (target != null) {
                if (target.debugEnabled) {
                    Log.d(logTag, "LibraryHandler: " + msg.what);
                }

                switch (msg.what) {
                    case 1:
                        target.pdfLibrary.savePositions(msg.arg1);
                        break;
                    case 2:
                        // The pen-up save needs an attached view, and without one the message is
                        // ignored.
                        if (target.view == null) {
                            return;
                        }
                        target.pdfLibrary.savePositionList2(target.workingPage, true);
                }
            }
        }
    }

    /**
     * Writes a decoded copy of a .tpdf file into the app data directory and returns it. With del
     * true an existing copy is deleted and rebuilt, and with del false an existing copy is
     * returned unchanged. Any exception, such as a missing source or a source shorter than two
     * bytes (negative array size), returns null, so callers must check for it.
     */
    protected File decodePdfFile(String tpdfPath, boolean del, boolean keep) {
        try {
            File sourcePdfFile = new File(tpdfPath);

            PackageManager m = context.getPackageManager();
            String s = context.getPackageName();
            PackageInfo p = m.getPackageInfo(s, 0);
            String path = p.applicationInfo.dataDir;

            String pdfName = sourcePdfFile.getName();
            String tpdfName = sourcePdfFile.getName();
            boolean flag = true;

            // replace changes every "tpdf" in the name, so report.tpdf becomes report.pdf, and a
            // name without it is written under the same name.
            pdfName = pdfName.replace("tpdf", "pdf");
            pdfName = path + "/" + pdfName; //decodedPDF 변수에 대한 값 할당

            File decodedPDF = new File(pdfName);
            // flag stays true when no copy exists or del removed it, and turns false only when a
            // copy exists and del is false.
            if (decodedPDF.exists() && del) {
                decodedPDF.delete();

            } else if (decodedPDF.exists() && !del) {
                flag = false;

            }

            if (this.debugEnabled) {
                Log.d(logTag, "pdfDecode makeFileFlag: " + flag);
            }

            if (flag) {
                FileInputStream in = new FileInputStream(sourcePdfFile); //TPDF(NOT PDF)를 읽어들임
                byte[] In = new byte[(int) sourcePdfFile.length() - 2]; //TPDF file의 길이를 수용가능한 길이로 인스턴스 생성
                byte[] buffer = new byte[2]; //Buffer Size가 2바이트 모두 Zero 값으로 되어있음
                In = new byte[(int) in.getChannel().size()]; //In에 TPDF의 모든 바이트 값이 warped
                in.read(In); //TPDF의 바이트 값을 병렬 배열형식으로 In에 할당//read file in
                in.close();

                //Key값은 파일의 처음과 마지막 바이트로 만들고, LFSR 알고리즘을 사용하여 생성
                this.LFSRKey = (short) (((byte) (In[In.length - 1] & 0xff) << 8) + //TPDF file의 가장 끝 값을 상위 바이트에 저장하고
                        ((byte) (In[0] & 0xff) & 0xff)); //TPDF file의 시작 값을 하위 바이트로 하여 LFSRKey에 할당
                // The seed is the last byte as the high half and the first byte as the low half,
                // so a file starting 0x12 and ending 0x34 seeds 0x3412.
                this.nLSFRSR = (short) (this.LFSRKey & ~0); //0xFFFF와 AND연산 nLSFRSR변수에 LFSRKey 값 초기화
                buffer[0] = (byte) (this.LFSRKey & 0xff); // this.LFSRKey 변수의 하위 바이트를 buffer[0]에 할당
                buffer[1] = (byte) ((this.LFSRKey & 0xff00) >> 8); //this.LFSRKey 변수의 상위 바이트를 buffer[1]에 할당
                in = new FileInputStream(sourcePdfFile); //TPDF(NOT PDF)를 읽어들임
                // The first and last bytes only supply the seed, so just In[1] to In[length-2] are
                // decoded and a 10-byte file yields 8 bytes.
                byte[] Out = new byte[In.length - 2]; //Out은 In의 -2 길이만큼

                int i = 0;
                // Each output byte is the next input byte XORed with one key-stream byte, so
                // nextKeyByte must be called exactly once per byte, in order, for the output to
                // match.
                while (i < Out.length) {
                    byte key = (byte) (this.nextKeyByte() & 0xff); //this.nextKeyByte() 메소드를 통해 한번에 1 바이트에 대한 key값 시드가 계속 변경됨
                    Out[i] = (byte) (key ^ In[i + 1]); // <key는 TPDF file의 2번째 바이트부터..> key와 TPDF 배열의 i + 1 번째 값을 ^ 연산하여 Out[i]에 결과 값을 저장
                    i++;
                }
                in.close();
                // Reached only when flag is true, and it replaces whatever decodedPDF held.
                FileOutputStream dst = new FileOutputStream(decodedPDF);
                dst.write(Out);
                dst.flush();
                dst.close();
            }
            return decodedPDF;
        } catch (Exception e) {
            if (this.debugEnabled) Log.e(logTag, "pdfDecode Exception: " + e.getMessage());
            return null;
        }
    }


    protected String currentTimeString() {
        return (dateFormat.format(new Date(System.currentTimeMillis())));
    }

    /**
     * While true, addPointWithPush never switches pages for pen input: a point for another page
     * after a pen-up returns before setImage.
     */
    public void setImageChangeFlag(boolean set) {
        if (this.debugEnabled) Log.d(logTag, "setImageChangeFlag: " + set);
        this.imageChanged = set;
    }

    /**
     * Goes through logWithLevel with the fixed tag "Logging", and nothing is written unless
     * debugEnabled is set.
     */
    protected void logDebug(String log) {
        if (this.debugEnabled) {
            logWithLevel("Logging", "d", log);
        }
    }

    /**
     * Only the levels "d" and "e" are written, and any other level string produces no output.
     */
    protected void logWithLevel(String tag, String level, String msg) {
        if (this.debugEnabled) {
            if (level.equals("d")) {
                Log.d(tag, msg);
            } else if (level.equals("e")) {
                Log.e(tag, msg);
            }
        }
    }

    protected void onReset() {

    }

    /**
     * Logs even when debugging is off, and stores into the static field, so the width is shared by
     * every user of the class.
     */
    protected void setHighlightPenWidth(float thickness) {
        Log.d(logTag, "setHighlightPenWidth: " + thickness);
        this.highlightPenWidth = thickness;
    }

    /**
     * Stores the value first and then notifies the status listener, so the listener reads the new
     * status. A repeated value is still reported.
     */
    protected void setStatus(int n) {
        if (this.debugEnabled) {
            Log.d(logTag, "setStatus: " + n);
        }
        this.status = n;
        this.notifyPVStatusEvent(this.status);
    }

    /**
     * Same as addPointWithPush with a push value of 0.
     */
    protected void addPoint(int page, float x, float y) {
        this.addPointWithPush(page, x, y, 0);
    }

    /**
     * Appends one pen position to the last stroke, or to rectPoints in rectangle mode, after page
     * and audio checks. When penUp is true a new PenStroke is opened with the current pen type,
     * width, page and color, and penUp is then cleared so later points join it. A point for a page
     * other than workingPage is dropped, except that the first such point after a pen-up, while
     * the library status is normal and no image change is pending, first asks setImage to switch
     * pages.
     */
    protected void addPointWithPush(int page, float x, float y, int pushValue) {
        if (this.view == null) {
            return;
        }
        PositionPoint point;
        ArrayList<PositionPoint> localList;

        // Runs before every check, so even a dropped point resets the view's timer and pauses
        // drawing.
        this.view.timerCount = 0;
        this.view.pauseDrawing();

        // Example: with workingPage 3, an event for page 5 arriving with the pen up and normal
        // status calls setImage(5), and the point then continues only if workingPage has become 5.
        if ((this.workingPage != page && this.penUp && this.pdfLibrary.getStatus() == TUPDFLibrary.status_normal)) {
            if (this.imageChanged) {
                return;
            }
            pdfLibrary.setImage(page);
        } else if (this.workingPage != page && !this.penUp && this.pdfLibrary.getStatus() != TUPDFLibrary.status_normal) {
            showToast("코드의 페이지가 다릅니다");
            return;
        }

        //현재 페이지와 같은 페이지일 경우에만 진행
        if (page != this.workingPage) {
            return;
        }

        if (this.workingPage != page && this.imageChanged) {
            return;
        }

        // No points are recorded while pvAudioManager reports playback, and pvAudioManager must be
        // assigned before any point arrives.
        if (pvAudioManager.bIsPlaying) {
            if (this.debugEnabled) {
                Log.d(logTag, "Audio isPlaying");
            }
            return;
        }

        // Pen and writing pen both take penPaint's color, and every other pen type takes
        // highlightPaint's color.
        int color = this.penType == TUPDFLibrary.penType_Pen ? getPenColor() : this.penType == TUPDFLibrary.penType_WritingPen ? getPenColor() : getHighlightColor();
        //penType에 따라서 펜의 컬러를 선택

        if (this.viewMode == TUPDFLibrary.ModeRect) {
            // Rectangle mode opens no stroke; the point goes to the shared rectPoints list
            // carrying the current penUp flag.
            point = new PositionPoint(x, y, this.penUp, pushValue, color);
            localList = rectPoints;
        } else {
            if (penUp) {
                PenStroke penStroke = new PenStroke();
                penStroke.penType = this.penType;
                penStroke.penWidth = (byte) penWidth; // 두께 설정
                penStroke.page = page;
                penStroke.color = color;
                strokes.add(penStroke);
            }

            // Recovery for when penUp was false but no stroke exists: it shows a toast, opens a
            // stroke, and records the point with its flag set as if it followed a pen-up.
            if (strokes.size() <= 0) {
                Toast.makeText(this.context, "PenUp 이 오지 않고 좌표가 등록되었습니다" + "(좌표가 튄 것 같습니다) " + "Page: " + page + " ,X: " + x + " ,Y: " + y, Toast.LENGTH_SHORT).show();
                PenStroke penStroke = new PenStroke();
                penStroke.penType = this.penType;
                penStroke.penWidth = (byte) penWidth; // 두께 설정
                penStroke.page = page;
                penStroke.page = page;
                penStroke.color = color;
                strokes.add(penStroke);
                point = new PositionPoint(x, y, true, pushValue, color);
            } else {
                point = new PositionPoint(x, y, this.penUp, pushValue, color);
            }
            // Points always go to the last stroke in the list.
            localList = (strokes.get(strokes.size() - 1)).points;
        }
        localList.add(point);
        // Clearing penUp here keeps the following points in the same stroke until the next pen
        // event sets it again.
        if (this.penUp) this.penUp = false;
    }

    /**
     * Reports the event code with workingPage to the view listener, then dismisses any loading
     * dialog and pauses the view's thread with code 2; view must be non-null here.
     */
    protected void notifyViewEvent(int status) {
        if (this.viewListener != null) {
            this.viewListener.onConfidenceViewEvent(new ConfidenceViewEventList(status, this.workingPage));
        }
        if (this.view.loadingDialog != null) {
            view.loadingDialog.dismiss();
        }
        this.view.pauseThread(2);
    }

    protected void showToast(String msg) {
        Toast.makeText(this.context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when no listener is registered.
     */
    protected void notifyPVStatusEvent(int status) {
        if (this.pvStatusListener != null) {
            this.pvStatusListener.onConfidencePVStatusEvent(new ConfidencePVStatusEvent(status));
        }
    }

    /**
     * Steps a 16-bit linear feedback shift register once and returns bits 7 to 14 of the new
     * value. The feedback bit is the XOR of bits 0, 3, 5 and 7, the register shifts right by one,
     * and the feedback enters at bit 15. For example, register 0x0001 gives feedback 1, becomes
     * 0x8000 and returns 0x00.
     */
    protected byte nextKeyByte() {
        this.bitFeed = (short) ((short)((short)(((this.nLSFRSR >> 0) ^ (this.nLSFRSR >> 3 & 0x1FFF) >> 0)
                ^ (this.nLSFRSR >> 5 & 0x7FF) >> 0) ^
                (this.nLSFRSR >> 7 & 0x1FF) >> 0) & 1); //이건 0과 1만 남는다 & 1 연산을 했기 때문

        this.nLSFRSR = (short) ((short) ((this.nLSFRSR >> 1) & 0x7FFF) | ((bitFeed << 15))); //nLSFRSR 변수의 시드를 변화
        byte nBack = (byte) (this.nLSFRSR >> 7 & 0x1FF); //레지스터의 7번째 비트부터 1바이트를 키로 리턴
        return nBack;
    }

    /**
     * getPenColor and getHighlightColor read back penPaint and highlightPaint, so until this runs
     * new strokes take the Paint default color.
     */
    protected void initPaint() {
        if (this.debugEnabled) Log.d(logTag, "initPaint");
        this.penPaint.setColor(Color.parseColor("#353535"));
        this.penPaint.setStrokeWidth(1);
        this.penPaint.setDither(true); //true 값이면 이미지 품질이 좋아짐
        this.penPaint.setAntiAlias(true); //true 값이면 외곽선이 부드럽게 다듬어진다.
        this.penPaint.setStyle(Paint.Style.STROKE); //라인으로
        this.penPaint.setStrokeCap(Paint.Cap.ROUND); //라인 끝이 둥근 형태

        this.penStrokePaint.setStrokeWidth(1);
        this.penStrokePaint.setDither(true); //true 값이면 이미지 품질이 좋아짐
        this.penStrokePaint.setAntiAlias(true); //true 값이면 외곽선이 부드럽게 다듬어진다.
        this.penStrokePaint.setStyle(Paint.Style.STROKE); //라인으로
        this.penStrokePaint.setStrokeCap(Paint.Cap.ROUND); //라인 끝이 둥근 형태

        this.highlightPaint.setColor(Color.YELLOW);
        this.highlightPaint.setStrokeWidth(10f);
        this.highlightPaint.setDither(true); //true 값이면 이미지 품질이 좋아짐
        this.highlightPaint.setAntiAlias(true); //true 값이면 외곽선이 부드럽게 다듬어진다.
        // Set after setColor, because setColor also sets alpha, so the highlight ends up yellow at
        // alpha 100 of 255.
        this.highlightPaint.setAlpha(100);
        this.highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE); //라인과 채우기 모두
        this.highlightPaint.setStrokeCap(Paint.Cap.BUTT);
        this.highlightPaint.setStrokeJoin(Paint.Join.BEVEL);
        this.highlightPaint.setStrokeMiter(90f);

        this.stampPaint.setColor(Color.RED);
        this.stampPaint.setStyle(Paint.Style.STROKE);
        this.stampPaint.setPathEffect(new DashPathEffect((new float[]{10, 20}), 0)); //10px 선, 20px 간격의 점선

        this.textPaint.setColor(Color.RED);
        this.textPaint.setStrokeWidth(1);
        this.textPaint.setTextSize(30);

        this.rectPaint.setColor(Color.BLUE);
        this.rectPaint.setStyle(Paint.Style.STROKE);
        this.rectPaint.setStrokeWidth(5);

    }

    protected int getPenColor() {
        return this.penPaint.getColor();
    }

    protected int getHighlightColor() {
        return this.highlightPaint.getColor(); // color type is Int type
    }

    /**
     * Handles pen and button transitions, and no branch does anything until a view is attached.
     */
    @Override
    public void onDeviceEvent(ConfidenceDeviceEvent event) {
        if (this.view == null) {
            return;
        } else if (event.status == TUConfidenceLib.PEN_UP) { // 펜 업
            // The save is posted instead of run inline, so it runs later on the handler's looper,
            // after this branch has paused the view and set penUp.
            Message message = new Message();
            message.what = this.msgPenUp;
            this.handler.sendMessage(message);
            if (this.debugEnabled) {
                Log.i(logTag, "PEN Up");
            }
            if (view == null) {
                return;
            } else {
                this.view.pauseThread(1);
                this.penUp = true;
            }
        } else if (event.status == TUConfidenceLib.PEN_DOWN) { // 펜 다운
            if (this.debugEnabled) Log.i(logTag, "PEN Down");

            // Pen-down also sets penUp, so the point that comes with it starts a new stroke, and
            // events with page 0 add no point.
            this.penUp = true;
            if (event.Page != 0) {
                addPointWithPush(event.Page, event.Position_X, event.Position_Y, event.PushValue);
            }
        } else if (event.status == TUConfidenceLib.DOWN_BTN_DOWN) { // 사각형 모드 시작
            if (this.view == null) {
                return;
            } else {
                // Rectangle mode starts when the button is pressed.
                this.rectModeActive = true;
                this.pdfLibrary.setMode(TUPDFLibrary.ModeRect);
            }
        } else if (event.status == TUConfidenceLib.DOWN_BTN_UP) { // 사각형 모드 종료
            if (this.view == null) {
                return;
            } else {
                this.rectModeActive = false;
                // On release the mode ends and the rectangle points are cleared only if the pen is
                // up; with the pen still down both are left as they are while rectModeActive turns
                // false.
                if (this.penUp) {
                    this.pdfLibrary.setMode(TUPDFLibrary.ModeView);
                    rectPoints.clear();
                }
            }
        } else if (event.status == TUConfidenceLib.DOWN_BTN_CLICK) {
            if (this.view == null) {
                return;
            }
        }
    }

    /**
     * Passes every writing position straight to addPointWithPush with its push value, and the page
     * checks and stroke choice happen there.
     */
    @Override
    public void onWritingPositionEvent(ConfidencePositionEvent event) {
        if (this.view == null) {
            return;
        } else {

            if (this.debugEnabled) Log.d(logTag, "onWritingPositionEvent from WritingLibrary X: " + event.Position_X + ", Y:" + event.Position_Y + ", " + penUp + ", pushValue: " + event.pushValue);
            addPointWithPush(event.page, event.Position_X, event.Position_Y, event.pushValue);

        }
    }
}

package kr.co.talrivo.confidencepdflibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewParent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

public class TUView extends SurfaceView implements SurfaceHolder.Callback {

    // Factors between PDF units and the coordinates of the book database.
    private static final float PDF_UNITSCALE_W = 1.0403588F;
    private static final float PDF_UNITSCALE_H = 1.0262009F;

    /**
     * Static and set once per frame by the draw thread to scale / baseScale, so it is 1 when the
     * page sits at its base fit. Pen widths and scaleToViewX/Y multiply by it. Example: scale 0.75
     * with baseScale 0.5 gives 1.5.
     */
    protected static float zoomRatio;
    /**
     * Static fit scale of the page. initialiseBaseLayer sets it from the minimum scale that
     * limitTranslate clamps to; setBaseScale, surfaceChanged and BitmapLoadTask set it to display
     * width / page width. Example: a 1080 px display and a 2160 px bitmap give 0.5.
     */
    protected static float baseScale;

    private static final String TAG = TUView.class.getSimpleName();

    // Accepted values for setPanLimit and setMinimumScaleType.
    private static final List<Integer> PAN_LIMITS = Arrays.asList(1, 2, 3);
    private static final List<Integer> VALID_SCALE_TYPES = Arrays.asList(2, 1, 3, 4);

    /**
     * Default for maxTileWidth/maxTileHeight. getMaxBitmapSize takes the minimum, so while the
     * default stays, the canvas limit decides the tile size. onTilesInitialised builds the base
     * layer itself only when both limits have been set to something else.
     */
    protected static int NO_LIMIT = Integer.MAX_VALUE;

    private static volatile TUView instance = null;

    /**
     * Corners of the selection rectangle in page units, refreshed every frame from
     * LibraryApp.rectPoints by updateRectBounds. A value of (0,0) means no rectangle, and
     * drawDragRect skips drawing if any coordinate is 0.
     */
    private static Point rectStart = new Point();
    private static Point rectEnd = new Point();
    /**
     * Ends of the pending pen or highlighter line, refreshed every frame from
     * LibraryApp.rectPointsBackup. commitPenStroke saves a line only when neither end is (0,0),
     * and resetPenBounds clears them.
     */
    private static Point penStart = new Point();
    private static Point penEnd = new Point();

    /**
     * Static pan offsets in page units. toPdfUnitX/Y and scaleToViewX/Y subtract them;
     * viewToPdfX/Y add them back after dividing by renderScale.
     */
    protected static float panOffsetX = 0f;
    protected static float panOffsetY = 0f;
    protected static float extraOffsetX = 0f;
    protected static float extraOffsetY = 0f;

    /**
     * A drag that the clamp had to stop counts as going past an edge only when the unclamped x is
     * more than this many view pixels beyond it; handlePan records the result in edgeState as
     * EDGE_START, EDGE_END or EDGE_NONE.
     */
    private static int EDGE_THRESHOLD = 300;
    private static byte EDGE_NONE = 0;
    private static byte EDGE_START = 1;
    private static byte EDGE_END = 2;

    /**
     * When true, executeTask runs tasks on AsyncTask's thread pool so tiles decode in parallel;
     * otherwise they queue on the default serial executor.
     */
    private boolean parallelLoading;

    /**
     * View pixels per source pixel. scaleStart keeps the scale at the start of a pinch so each
     * move is computed from that base and errors do not build up.
     */
    private float scale;
    private float scaleStart;

    /**
     * View position of the source origin. It is null until applyState or fitPendingCenter first
     * runs, and while it is null the coordinate helpers return NaN or null and onTouchEvent
     * ignores input.
     */
    private PointF vTranslate;
    /**
     * Translation when the current pan or pinch started; each move adds the finger displacement to
     * this value.
     */
    private PointF vTranslateStart;
    /**
     * Copy of vTranslate taken before each touch is handled, so fireStateChanged can tell whether
     * the centre moved.
     */
    private PointF lastTranslate;

    /**
     * Target scale and source point that fitPendingCenter applies once view and source sizes are
     * known; both are cleared after use. surfaceChanged and setPendingCenter fill them.
     */
    private Float pendingScale;
    private PointF pendingCenter;
    /**
     * When set and panning is disabled, a pinch keeps this source point at the view centre; reset
     * clears it.
     */
    private PointF sourceCenter;

    /**
     * Source size in pixels: the decoded bitmap size, or the decoder's size (or sRegion's size
     * when a region is set). It stays 0 until loading gives a size, and the draw loop and
     * fitPendingCenter do nothing while it is 0.
     */
    private int sWidth;
    private int sHeight;
    /**
     * sRegion limits display to part of the file; TileLoadTask offsets each tile's decode
     * rectangle by its top-left corner. pRegion is the crop applied to a preview bitmap in
     * onPreviewLoaded.
     */
    private Rect sRegion;
    private Rect pRegion;

    /**
     * isPinching and isPanning track the current gesture. touchCount holds the most pointers seen
     * in it, and 0 means the gesture was given up or has ended, so later moves are ignored.
     */
    private boolean isPinching;
    private boolean isPanning;
    private int touchCount;

    /**
     * Decoder for tiled images. It is recycled and used for decoding only while holding
     * decoderLock, so reset cannot free it during a TileLoadTask decode.
     */
    private ImageRegionDecoder regionDecoder;
    /**
     * Either the whole image or a low-resolution preview (previewLoaded). fromPreview marks a
     * bitmap the caller supplied or cached, which is never recycled here; only onPreviewReleased
     * is reported.
     */
    protected Bitmap bitmap;
    private SurfaceHolder surfaceHolder;
    /**
     * Anchor of the current gesture: the midpoint of two fingers while pinching, or the touch-down
     * point while panning. pinchDistance is the finger spacing that scaleStart refers to.
     */
    private PointF pinchCenter;
    private float pinchDistance;

    /**
     * Make onReady and onImageLoaded fire once per image; only reset(true) clears them.
     */
    private boolean readySent;
    private boolean imageLoadedSent;

    private OnImageEventListener onImageEventListener;
    private OnStateChangedListener onStateChangedListener;

    /**
     * Fill drawn under each tile or bitmap; null when the colour set is fully transparent.
     */
    private Paint tileBackgroundPaint;
    /**
     * Reused scratch object passed to limitTranslate, so clamping does not allocate on every
     * frame. calculateTranslate returns its center, which the next clamp overwrites.
     */
    private ScaleCenter tempState;
    /**
     * Reused by the draw loop for each tile and bitmap draw; reset nulls them and the loop
     * recreates them on demand.
     */
    private Matrix matrix;
    private RectF boundsRect;

    /**
     * Midpoint of the previous and current stroke points, used by buildPenPaths as the end of each
     * quadratic segment. penWidth is scratch for drawPenPaths.
     */
    private float midX;
    private float midY;
    private float penWidth;

    protected Uri imageUri;
    protected DrawThread drawThread;
    protected ProgressDialog loadingDialog;

    /**
     * True while bitmap holds a preview smaller than sWidth x sHeight; the draw loop then
     * stretches it by source size / bitmap size.
     */
    private boolean previewLoaded;
    private boolean fromPreview;
    /**
     * Sample size of the base (coarsest) tile layer, a power of two from calculateSampleSize. It
     * is also the first key of tileMap, and that layer's tiles stay visible as a fallback.
     */
    private int sampleSize;
    /**
     * Tile grids keyed by sample size, filled from the base size halving down to 1. The
     * LinkedHashMap keeps that coarse-to-fine order, which is the order the draw loop paints
     * layers in, so finer tiles end up on top.
     */
    private Map<Integer, List<Tile>> tileMap;
    /**
     * The constructor's setMinimumDpi(160) replaces this default with the screen's average dpi /
     * 160, for example 2.0 on a 320 dpi screen.
     */
    private float maxScale = 3.0f;
    /**
     * computeMinScale reads this only for scale type 3 and only while it is positive.
     */
    private float minScale = computeMinScale();
    /**
     * A value of -1 turns off the dpi adjustment in calculateSampleSize; setMinimumTileDpi sets a
     * value no higher than the screen dpi.
     */
    private int minimumTileDpi = -1;
    /**
     * Chooses how limitTranslate clamps: 3 lets the page edge reach the view centre, 2 lets the
     * page slide until it is just off screen, and 1 uses the caller's flag. Settings 2 and 3 take
     * effect only once the view is ready.
     */
    private int panLimit = 1;
    /**
     * Chooses the minimum scale in computeMinScale: 2 and 4 cover the view, 3 uses minScale and
     * others fit the page inside the view. surfaceChanged sets 2 for landscape and 1 for portrait.
     */
    private int scaleType = 1;
    private int maxTileWidth = NO_LIMIT;
    private int maxTileHeight = NO_LIMIT;
    private boolean panEnabled = true;
    private boolean zoomEnabled = true;
    /**
     * Lock shared by tile decoding and decoder recycling in reset.
     */
    private final Object decoderLock = new Object();
    protected DecoderFactory<? extends ImageDecoder> bitmapDecoderFactory = new ReflectiveDecoderFactory<ImageDecoder>(DefaultImageDecoder.class);
    private DecoderFactory<? extends ImageRegionDecoder> regionDecoderFactory = new ReflectiveDecoderFactory<ImageRegionDecoder>(DefaultImageRegionDecoder.class);

    /**
     * Corner lists (x, y pairs in clockwise order) that setPolyToPoly uses to map a tile bitmap
     * onto its view rectangle.
     */
    private float[] srcPoints = new float[8];
    private float[] dstPoints = new float[8];

    private LibraryApp app = LibraryApp.getInstance();

    /**
     * Previous and current points while buildPenPaths walks a stroke; the previous point is the
     * control point of the next quadratic segment.
     */
    private PositionPoint mPriorActivePoint = null;
    private PositionPoint mCurrentActivePoint = null;

    /**
     * A middle stroke point whose pushValue differs from this value closes the current path, so
     * the next segment can take its own width.
     */
    private float mTempPenBase = -1;
    /**
     * Divides a point's pushValue to get the target stroke width: pushValue 300 gives 2.0.
     */
    private float dpiBase = 150f;
    private float baseDpi = 160f;

    /**
     * mPenCurve is the smoothed width stored for each path segment, and mPenCurveTarget is the
     * width the current point asks for. Above 0.6 the width moves toward the target by at most
     * mPenCurveStep per segment: from 1.0 toward 2.0 it becomes 1.2.
     */
    private float mPenCurve = 4;
    private float mPenCurveTarget = 4;
    private float mPenCurveStep = 0.2f;
    /**
     * Paths built for the current frame, with pen type, colour and width at the same index in
     * parallel lists. Every frame refills and clears it because the paths are in view coordinates.
     */
    private drawPositionList drawPositions = new drawPositionList();

    /**
     * Start of the pending pen line in page units. Later points reuse penY so the line stays
     * horizontal.
     */
    private float penX = 0;
    private float penY = 0;
    /**
     * Flipped on each surfaceChanged and set back to false after the setup runs. Starting from
     * true, the first call flips it to false and is skipped, and every later call runs the setup.
     */
    private boolean surfaceToggle = true;
    /**
     * Page-unit positions collected by buildPenPaths, drawn as dots only when b_PositionFlag and
     * debug output are both on; cleared every frame.
     */
    private ArrayList<PointF> debugPoints = new ArrayList<>();

    public boolean b_PositionFlag = false;
    private byte edgeState = EDGE_NONE;

    /**
     * Count of 100 ms timer ticks since the last touch; onTouchEvent resets it to 0. pauseThread
     * code 4 pauses only once it is above 15.
     */
    protected int timerCount = 0;
    Timer timer = new Timer();
    /**
     * When true, BitmapLoadTask also replaces transparent pixels row by row before its whole-image
     * pass.
     */
    private boolean convertTransparency = false;

    // Counts 100 ms ticks since the last touch; after a long idle time the draw thread is woken once and paused again.
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            try {
                timerCount++;
                // After 36000 ticks of 100 ms, pauseDrawing (which clears the paused flag) wakes a
                // paused draw thread on each tick until 38000 ticks. The counter then restarts at
                // -1 and the thread is paused again.
                if (timerCount > 36000) {
                    if (drawThread.paused) {
                        pauseDrawing();
                    }
                    if (timerCount > 38000) {
                        timerCount = -1;
                        drawThread.setPaused(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Screen density; handlePan scales its 5-unit movement threshold by it.
     */
    private float density = getResources().getDisplayMetrics().density;
    private TUPDFLibrary pdfLibrary;
    private Context mContext;


    /**
     * Same as the two-argument constructor with no attributes.
     */
    public TUView(Context context) {
        this(context, null);
    }

    /**
     * The order matters: setMinimumDpi sets maxScale from the screen dpi, the timer starts ticking
     * at once with a 100 ms period, and initialise creates the draw thread, which surfaceCreated
     * starts later.
     */
    public TUView(Context context, AttributeSet attr) {
        super(context, attr);

        setMinimumDpi(160);
        pdfLibrary = TUPDFLibrary.peekInstance();

        this.mContext = context;
        timer.schedule(timerTask, 0, 100);

        initialise();
    }

    /**
     * Euclidean distance; note the argument order x0, x1, y0, y1.
     */
    private float distance(float x0, float x1, float y0, float y1) {
        float x = x0 - x1;
        float y = y0 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Asks the canvas for its largest bitmap through reflection on API 14 and later, falls back to
     * 2048 x 2048 if that fails, and caps each side by maxTileWidth/maxTileHeight.
     */
    private Point getMaxBitmapSize(Canvas canvas) {
        int maxWidth = 2048;
        int maxHeight = 2048;

        if (Build.VERSION.SDK_INT >= 14) {
            try {
                maxWidth = (Integer) Canvas.class.getMethod("getMaximumBitmapWidth").invoke(canvas);
                maxHeight = (Integer) Canvas.class.getMethod("getMaximumBitmapHeight").invoke(canvas);
            } catch (Exception e) {
            }
        }

        return new Point(Math.min(maxWidth, maxTileWidth), Math.min(maxHeight, maxTileHeight));
    }

    /**
     * Finds the translation that puts source point (sCenterX, sCenterY) at the centre of the
     * padded view at scale vScale, then clamps it with limitTranslate. Example: a 1000 px wide
     * view with no padding, source x 400 and scale 0.5 give x 500 - 200 = 300 before clamping. The
     * result is tempState.center, so a caller must copy it before the next clamp.
     */
    private PointF calculateTranslate(float sCenterX, float sCenterY, float vScale) {
        int vCenterX = getPaddingLeft() + (getWidth() - getPaddingRight() - getPaddingLeft()) / 2;
        int vCenterY = getPaddingTop() + (getHeight() - getPaddingBottom() - getPaddingTop()) / 2;
        if (tempState == null) {
            tempState = new ScaleCenter(0, new PointF(0, 0));
        }

        tempState.scale = vScale;
        tempState.center.set(vCenterX - sCenterX * vScale, vCenterY - sCenterY * vScale);
        limitTranslate(true, tempState);

        return tempState.center;
    }

    /**
     * Reports scale and centre changes only when they differ from the values taken before the
     * touch was handled.
     */
    private void fireStateChanged(float oldScale, PointF oldVTranslate) {
        if (onStateChangedListener != null) {
            if (scale != oldScale) {
                onStateChangedListener.onScaleChanged(scale);
            }
            if (!vTranslate.equals(oldVTranslate)) {
                onStateChangedListener.onCenterChanged(getCenter());
            }
        }
    }

    /**
     * Keeps the preview only if neither a full bitmap nor a finished image has arrived, cropping
     * it to pRegion when one is set. A late preview is recycled at once.
     */
    private synchronized void onPreviewLoaded(Bitmap previewBitmap) {
        logDebug("onPreviewLoaded");

        if (this.bitmap == null && !imageLoadedSent) {
            this.bitmap = pRegion != null ? Bitmap.createBitmap(previewBitmap, pRegion.left, pRegion.top, pRegion.width(), pRegion.height()) : previewBitmap;
            this.previewLoaded = true;
            if (checkReady()) {
                requestLayout();
            }
            return;
        }
        previewBitmap.recycle();
    }

    /**
     * Installs a fully decoded bitmap. A size that differs from the known source size triggers
     * reset(false), which drops the transform and tiles. An owned old bitmap is recycled, while a
     * preview is only reported as released. The method then takes the new size, fires the ready
     * and loaded checks, clears the image-change flag and reports PAGE_CHANGE_COMPLETE.
     */
    private synchronized void onBitmapLoaded(Bitmap bitmap, boolean fromPreviewImage) {
        logDebug("onImageLoaded");

        if (this.sWidth > 0 && this.sHeight > 0 && (this.sWidth != bitmap.getWidth() || this.sHeight != bitmap.getHeight())) {
            reset(false);
        }

        if (this.bitmap != null && !this.fromPreview) {
            this.bitmap.recycle();
        }
        if (this.bitmap != null && this.fromPreview && onImageEventListener != null) {
            onImageEventListener.onPreviewReleased();
        }

        this.previewLoaded = false;
        this.fromPreview = fromPreviewImage;
        this.bitmap = bitmap;
        this.sWidth = bitmap.getWidth();
        this.sHeight = bitmap.getHeight();

        boolean ready = checkReady();
        boolean imageLoaded = checkImageLoaded();
        if (ready || imageLoaded) {
            requestLayout();
        }

        app.setImageChangeFlag(false);
        app.notifyViewEvent(ConfidenceViewEventList.PAGE_CHANGE_COMPLETE);
    }

    /**
     * Starts loading for the fit scale. A scale-0 state run through limitTranslate is raised to
     * the minimum scale, which becomes baseScale. The base sample size is one step finer than that
     * scale needs: a ratio of 4 gives 2, halved to 1. A small, unregioned image at sample 1 is
     * decoded whole and the region decoder is dropped; otherwise the tile grid is built, every
     * base tile is queued, and refreshTiles queues the visible finer tiles.
     */
    private synchronized void initialiseBaseLayer(Point maxTileDimensions) {
        logDebug("initialiseBaseLayer maxTileDimensions=%dx%d", maxTileDimensions.x, maxTileDimensions.y);

        this.tempState = new ScaleCenter(0, new PointF(0, 0));
        limitTranslate(true, tempState);
        baseScale = tempState.scale;

        // The highlighter width follows the page scale: renderScale 1 and baseScale 0.5 give 5.
        app.setHighlightPenWidth(10.0f * app.renderScale * baseScale);

        sampleSize = calculateSampleSize(tempState.scale);
        if (sampleSize > 1) {
            sampleSize /= 2;
        }

        // Both source sides must be below the maximum bitmap size for a single decode; an sRegion
        // always needs the region decoder.
        if (sampleSize == 1 && sRegion == null && sourceWidth() < maxTileDimensions.x && sourceHeight() < maxTileDimensions.y) {
            if (regionDecoder != null) {
                regionDecoder.recycle();
            }
            regionDecoder = null;
            executeTask(new BitmapLoadTask(this, getContext(), bitmapDecoderFactory, imageUri, false));
        } else {
            initialiseTileMap(maxTileDimensions);

            for (Tile baseTile : tileMap.get(sampleSize)) {
                executeTask(new TileLoadTask(this, regionDecoder, baseTile));
            }
            refreshTiles(true);
        }
    }

    /**
     * Runs a task on the thread pool when parallelLoading is on (API 11 and later, reached through
     * reflection), and otherwise, or if reflection fails, with the default execute.
     */
    private void executeTask(AsyncTask<Void, Void, ?> task) {
        if (parallelLoading && Build.VERSION.SDK_INT >= 11) {
            try {
                Executor executor = (Executor) AsyncTask.class.getField("THREAD_POOL_EXECUTOR").get(null);
                AsyncTask.class.getMethod("executeOnExecutor", Executor.class, Object[].class).invoke(task, executor, null);
                return;
            } catch (Exception e) {
                Log.i(TAG, "Failed to execute AsyncTask on thread pool executor, falling back to single threaded executor", e);
            }
        }
        task.execute(new Void[0]);
    }

    /**
     * Formats and logs only when debug output is on, so the formatting costs nothing otherwise.
     */
    @AnyThread
    private void logDebug(String message, Object... parameters) {
        if (app.debugEnabled) {
            Log.d(TAG, String.format(message, parameters));
        }
    }

    /**
     * Turns stored strokes (page units) into view-space paths for this frame, appending to
     * drawPositions. Each stroke starts with a moveTo, or becomes a 1 px circle if it has one
     * point. Middle points add quadratic curves through the previous point to the midpoint, which
     * smooths the line. A pushValue change ends the current path and starts a new one at the
     * midpoint so widths can vary, and the last point adds a straight line to the end. Crop
     * strokes are skipped. Any exception stops the whole list and is logged only in debug mode.
     */
    private void buildPenPaths(ArrayList<PenStroke> strokes) {
        Path path = new Path();
        mPriorActivePoint = null;

        if (strokes == null) return;
        if (strokes.size() == 0) return;

        // Only the first stroke's page is checked, and page 0 always passes.
        if (strokes.get(0).page != 0 && strokes.get(0).page != app.workingPage) return;

        int strokeIndex = 0;
        try {
            for (; strokeIndex < strokes.size(); strokeIndex++) {
                if (strokes.get(strokeIndex).penType != TUPDFLibrary.penType_Crop) {
                    for (int pointIndex = 0; pointIndex < strokes.get(strokeIndex).points.size(); pointIndex++) {
                        mCurrentActivePoint = strokes.get(strokeIndex).points.get(pointIndex);

                        // A point that starts a stroke, or the first point of a stroke, goes to
                        // the branch that opens a new path.
                        if (!strokes.get(strokeIndex).points.get(pointIndex).startsStroke && pointIndex != 0) {
                            midX = (mPriorActivePoint.x + mCurrentActivePoint.x) / 2.0f;
                            midY = (mPriorActivePoint.y + mCurrentActivePoint.y) / 2.0f;
                            mPenCurveTarget = strokes.get(strokeIndex).points.get(pointIndex).pushValue / dpiBase;

                            if (pointIndex == strokes.get(strokeIndex).points.size() - 1) {
                                path.quadTo(scaleToViewX(mPriorActivePoint.x), scaleToViewY(mPriorActivePoint.y), scaleToViewX(midX), scaleToViewY(midY));
                                path.lineTo(scaleToViewX(mCurrentActivePoint.x), scaleToViewY(mCurrentActivePoint.y));
                                drawPositions.mPaths.add(path);
                                drawPositions.mPenType.add(strokes.get(strokeIndex).penType);
                                drawPositions.mColors.add(strokes.get(strokeIndex).color);

                                debugPoints.add(new PointF(mCurrentActivePoint.x, mCurrentActivePoint.y));

                                // The width at or below 0.6 snaps straight to the target, which
                                // covers the first segment after a stroke start reset it to 0;
                                // above that it eases by mPenCurveStep.
                                if (mPenCurve > 0.6) {
                                    if (Math.abs(mPenCurveTarget - mPenCurve) > 0.0001f) {
                                        if (mPenCurveTarget > mPenCurve) {
                                            mPenCurve = Math.min(mPenCurveTarget, mPenCurve + mPenCurveStep);
                                        } else {
                                            mPenCurve = Math.max(mPenCurveTarget, mPenCurve - mPenCurveStep);
                                        }
                                    }
                                } else {
                                    mPenCurve = strokes.get(strokeIndex).points.get(pointIndex).pushValue / dpiBase;
                                }
                                drawPositions.mStrokes.add(mPenCurve);

                            } else if (mTempPenBase != strokes.get(strokeIndex).points.get(pointIndex).pushValue) {
                                path.quadTo(scaleToViewX(mPriorActivePoint.x), scaleToViewY(mPriorActivePoint.y), scaleToViewX(midX), scaleToViewY(midY));
                                drawPositions.mPaths.add(path);
                                drawPositions.mPenType.add(strokes.get(strokeIndex).penType);
                                drawPositions.mColors.add(strokes.get(strokeIndex).color);

                                debugPoints.add(new PointF(mCurrentActivePoint.x, mCurrentActivePoint.y));

                                if (mPenCurve > 0.6) {
                                    if (Math.abs(mPenCurveTarget - mPenCurve) > 0.0001f) {
                                        if (mPenCurveTarget > mPenCurve) {
                                            mPenCurve = Math.min(mPenCurveTarget, mPenCurve + mPenCurveStep);
                                        } else {
                                            mPenCurve = Math.max(mPenCurveTarget, mPenCurve - mPenCurveStep);
                                        }
                                    }
                                } else {
                                    mPenCurve = strokes.get(strokeIndex).points.get(pointIndex).pushValue / dpiBase;
                                }
                                drawPositions.mStrokes.add(mPenCurve);
                                path = new Path();
                                path.moveTo(scaleToViewX(midX), scaleToViewY(midY));

                            } else {
                                path.quadTo(scaleToViewX(mPriorActivePoint.x), scaleToViewY(mPriorActivePoint.y), scaleToViewX(midX), scaleToViewY(midY));
                            }
                        } else {
                            path = new Path();
                            if (strokes.get(strokeIndex).points.size() == 1) {
                                path.moveTo(scaleToViewX(mCurrentActivePoint.x), scaleToViewY(mCurrentActivePoint.y));
                                path.addCircle(scaleToViewX(mCurrentActivePoint.x), scaleToViewY(mCurrentActivePoint.y), 1, Path.Direction.CW);
                                drawPositions.mPaths.add(path);
                                drawPositions.mPenType.add(strokes.get(strokeIndex).penType);
                                drawPositions.mColors.add(strokes.get(strokeIndex).color);
                                // A single-point stroke gets its width directly from pushValue /
                                // dpiBase, with no smoothing.
                                drawPositions.mStrokes.add(mCurrentActivePoint.pushValue / dpiBase);
                                if (strokes.size() == 1) Log.d(TAG, "addCircle");
                            } else {
                                path.moveTo(scaleToViewX(mCurrentActivePoint.x), scaleToViewY(mCurrentActivePoint.y));

                                debugPoints.add(new PointF(mCurrentActivePoint.x, mCurrentActivePoint.y));
                            }
                            // The width restarts from 0 for each stroke, so its first segment
                            // takes the target width at once.
                            mPenCurve = 0f;
                            mPenCurveTarget = 0f;
                        }

                        mPriorActivePoint = mCurrentActivePoint;
                    }
                }
            }
        } catch (Exception e) {
            if (app.debugEnabled) {
                Log.e(TAG, "calculatePosition Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Accepts the decoder's size. If it differs from the known size, the transform is reset and
     * the full or preview bitmap is discarded, because it no longer matches. The base layer is
     * built here only when tile limits were set explicitly and the view has a size; otherwise the
     * draw loop builds it using the canvas limits once it sees a decoder with no tile map.
     */
    private synchronized void onTilesInitialised(ImageRegionDecoder decoder, int sWidth, int sHeight) {
        logDebug("onTilesInited sWidth=%d, sHeight=%d", sWidth, sHeight);

        if (this.sWidth > 0 && this.sHeight > 0 && (this.sWidth != sWidth || this.sHeight != sHeight)) {
            reset(false);
            if (bitmap != null) {
                if (!fromPreview) {
                    bitmap.recycle();
                }
                bitmap = null;
                if (onImageEventListener != null && fromPreview) {
                    onImageEventListener.onPreviewReleased();
                }
                previewLoaded = false;
                fromPreview = false;
            }
        }

        this.regionDecoder = decoder;
        this.sWidth = sWidth;
        this.sHeight = sHeight;
        checkReady();

        if (!checkImageLoaded() && maxTileWidth > 0 && maxTileWidth != NO_LIMIT && maxTileHeight > 0 && maxTileHeight != NO_LIMIT && getWidth() > 0 && getHeight() > 0) {
            initialiseBaseLayer(new Point(maxTileWidth, maxTileHeight));
        }

        requestLayout();
    }

    /**
     * Stores a saved zoom and point as pending, for fitPendingCenter to apply once sizes are
     * known.
     */
    private void restoreState(ZoomedPoint state) {
        if (state != null && state.getPoint() != null) {
            pendingScale = state.getZoom();
            pendingCenter = state.getPoint();
        }
    }

    /**
     * reset(false) clears the transform, gesture state and tile map and recycles tile bitmaps,
     * keeping the image. reset(true) also drops the URI, the decoder (under decoderLock), the
     * bitmap, the source size, the regions and the once-only event flags, so a new image starts
     * clean.
     */
    void reset(boolean newImage) {
        logDebug("reset newImage=" + newImage);
        scale = 0f;
        scaleStart = 0f;
        vTranslate = null;
        vTranslateStart = null;
        lastTranslate = null;
        pendingScale = 0f;
        pendingCenter = null;
        sourceCenter = null;
        isPinching = false;
        isPanning = false;
        touchCount = 0;
        sampleSize = 0;
        pinchCenter = null;
        pinchDistance = 0f;
        tempState = null;
        matrix = null;
        boundsRect = null;

        if (newImage) {
            imageUri = null;

            if (regionDecoder != null) {
                synchronized (decoderLock) {
                    regionDecoder.recycle();
                    regionDecoder = null;
                }
            }
            if (bitmap != null && !fromPreview) {
                bitmap.recycle();
            }
            if (bitmap != null && fromPreview && onImageEventListener != null) {
                onImageEventListener.onPreviewReleased();
            }
            sWidth = 0;
            sHeight = 0;
            sRegion = null;
            pRegion = null;
            readySent = false;
            imageLoadedSent = false;
            bitmap = null;
            previewLoaded = false;
            fromPreview = false;
        }

        if (tileMap != null) {
            for (Map.Entry<Integer, List<Tile>> tileMapEntry : tileMap.entrySet()) {
                for (Tile tile : tileMapEntry.getValue()) {
                    tile.visible = false;
                    if (tile.bitmap != null) {
                        tile.bitmap.recycle();
                        tile.bitmap = null;
                    }
                }
            }
            tileMap = null;
        }
    }

    /**
     * Clamps scale into [min, max], then clamps the translation in place. With flag true the page
     * must cover the view; a page smaller than the view is placed in the spare space by the
     * padding ratio. Example: a 1000 px view and an 800 px page give x at least 200, then at most
     * 100, so x is 100 and the page is centred. With flag false the page may slide until it is
     * just off screen, between -width and the view width.
     */
    private void limitTranslate(boolean flag, ScaleCenter scaleAndCenter) {
        // Pan limit 2 turns off the covering rule once ready, whatever the caller asked.
        if (panLimit == 2 && isReady()) {
            flag = false;
        }

        PointF vTranslate = scaleAndCenter.center;
        float scale = limitScale(scaleAndCenter.scale);
        float scaleWidth = scale * sourceWidth();
        float scaleHeight = scale * sourceHeight();

        if (panLimit == 3 && isReady()) {
            vTranslate.x = Math.max(vTranslate.x, getWidth() / 2 - scaleWidth);
            vTranslate.y = Math.max(vTranslate.y, getHeight() / 2 - scaleHeight);
        } else if (flag) {
            vTranslate.x = Math.max(vTranslate.x, getWidth() - scaleWidth);
            vTranslate.y = Math.max(vTranslate.y, getHeight() - scaleHeight);
        } else {
            vTranslate.x = Math.max(vTranslate.x, -scaleWidth);
            vTranslate.y = Math.max(vTranslate.y, -scaleHeight);
        }

        // Share of the spare space placed on the left: padding 30 left and 10 right give 0.75, and
        // no padding gives 0.5.
        float xPaddingRatio = getPaddingLeft() > 0 || getPaddingRight() > 0 ? (float) getPaddingLeft() / (getPaddingLeft() + getPaddingRight()) : 0.5f;
        float yPaddingRatio = getPaddingTop() > 0 || getPaddingBottom() > 0 ? (float) getPaddingTop() / (getPaddingTop() + getPaddingBottom()) : 0.5f;

        float maxTx;
        float maxTy;
        if (panLimit == 3 && isReady()) {
            maxTx = Math.max(0, getWidth() / 2);
            maxTy = Math.max(0, getHeight() / 2);
        } else if (flag) {
            maxTx = Math.max(0, (getWidth() - scaleWidth) * xPaddingRatio);
            maxTy = Math.max(0, (getHeight() - scaleHeight) * yPaddingRatio);
        } else {
            maxTx = Math.max(0, getWidth());
            maxTy = Math.max(0, getHeight());
        }

        vTranslate.x = Math.min(vTranslate.x, maxTx);
        vTranslate.y = Math.min(vTranslate.y, maxTy);

        scaleAndCenter.scale = scale;
    }

    /**
     * Fills the 8-value corner array in the order (x1,y1) ... (x4,y4) that setPolyToPoly expects.
     */
    private void setPolygon(float[] polyPoints, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        polyPoints[0] = x1;
        polyPoints[1] = y1;
        polyPoints[2] = x2;
        polyPoints[3] = y2;
        polyPoints[4] = x3;
        polyPoints[5] = y3;
        polyPoints[6] = x4;
        polyPoints[7] = y4;
    }

    /**
     * Sends each touch either to annotation capture (pen, rectangle or writing mode), which never
     * pans or zooms, or to gesture handling. Down starts a pinch with two or more pointers, or a
     * pan otherwise. Up turns a two-pointer pinch into a pan with the remaining finger and
     * schedules a pause. Move updates the pinch scale and translation or the pan. Moves return
     * false, so onTouchEvent also hands them to the superclass.
     */
    private boolean handleTouch(@NonNull MotionEvent motionEvent) {
        int motionEventPointerCount = motionEvent.getPointerCount();

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN: {
                // pauseDrawing clears the paused flag, so frames are drawn while the finger is
                // down.
                pauseDrawing();

                if (app.viewMode == TUPDFLibrary.ModePen) {
                    setPenModePosition((int) motionEvent.getX(), (int) motionEvent.getY());
                    return true;
                }
                if (app.viewMode == TUPDFLibrary.ModeRect) {
                    setRectModePosition((int) motionEvent.getX(), (int) motionEvent.getY());
                    return true;
                }
                if (app.viewMode == TUPDFLibrary.ModeWriting) {
                    app.addPoint(app.workingPage, normalisePenX(viewToPdfX(motionEvent.getX())), normalisePenY(viewToPdfY(motionEvent.getY())));
                    return true;
                }

                requestDisallow(true);
                touchCount = Math.max(touchCount, motionEventPointerCount);

                // A second finger starts a pinch from the current scale and translation; with zoom
                // disabled, touchCount 0 makes later moves ignored.
                if (motionEventPointerCount >= 2) {
                    if (zoomEnabled) {
                        float dist = distance(motionEvent.getX(0), motionEvent.getX(1), motionEvent.getY(0), motionEvent.getY(1));
                        scaleStart = scale;
                        pinchDistance = dist;
                        vTranslateStart.set(vTranslate.x, vTranslate.y);
                        pinchCenter.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2, (motionEvent.getY(0) + motionEvent.getY(1)) / 2);
                        isPinching = true;
                        return true;
                    }
                    touchCount = 0;
                    return true;
                }
                handlePan(motionEvent.getX(), motionEvent.getY());
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP: {
                // In writing mode, lifting the finger sets the shared penUp flag.
                if (app.viewMode == TUPDFLibrary.ModeWriting) LibraryApp.penUp = true;

                if (app.viewMode != TUPDFLibrary.ModePen && app.viewMode != TUPDFLibrary.ModeRect && touchCount > 0 && (isPinching || isPanning)) {
                    // When one of two pinch fingers lifts, panning continues from the finger still
                    // down: if index 1 lifted the anchor is pointer 0, otherwise pointer 1.
                    if (isPinching && motionEventPointerCount == 2) {
                        isPanning = true;
                        vTranslateStart.set(vTranslate.x, vTranslate.y);
                        if (motionEvent.getActionIndex() == 1) {
                            pinchCenter.set(motionEvent.getX(0), motionEvent.getY(0));
                        } else {
                            pinchCenter.set(motionEvent.getX(1), motionEvent.getY(1));
                        }
                    }
                    if (motionEventPointerCount < 3) {
                        isPinching = false;
                    }
                    if (motionEventPointerCount < 2) {
                        isPanning = false;
                        touchCount = 0;
                    }

                    // Now that the gesture has settled, load the tiles the final scale needs.
                    refreshTiles(true);

                    if (touchCount < 2) {
                        Log.d(TAG, "maxTouchCount: " + touchCount);

                        // Pausing is skipped during PV playback so playback frames keep coming.
                        if (app.pdfLibrary.getStatus() != TUPDFLibrary.status_playingPV)
                            pauseThread(4);
                    }
                    return true;
                }
                if (motionEventPointerCount == 1) {
                    isPinching = false;
                    isPanning = false;
                    touchCount = 0;
                }

                pauseThread(5);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (app.viewMode == TUPDFLibrary.ModePen) {
                    setPenModePosition((int) motionEvent.getX(), (int) motionEvent.getY());
                    return false;
                }
                if (app.viewMode == TUPDFLibrary.ModeRect) {
                    setRectModePosition((int) motionEvent.getX(), (int) motionEvent.getY());
                    return false;
                }
                if (app.viewMode == TUPDFLibrary.ModeWriting) {
                    app.addPoint(app.workingPage, normalisePenX(viewToPdfX(motionEvent.getX())), normalisePenY(viewToPdfY(motionEvent.getY())));
                    return false;
                }

                if (touchCount > 0) {
                    if (motionEventPointerCount >= 2) {
                        float dist = distance(motionEvent.getX(0), motionEvent.getX(1), motionEvent.getY(0), motionEvent.getY(1));
                        float vCenterEndX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2;
                        float vCenterEndY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2;

                        // A pinch takes effect once the centre moves or the spacing changes by
                        // more than 5 px, or at once if a pan is already running.
                        if (zoomEnabled && (distance(pinchCenter.x, vCenterEndX, pinchCenter.y, vCenterEndY) > 5 || Math.abs(dist - pinchDistance) > 5 || isPanning)) {
                            isPinching = true;
                            isPanning = true;
                            double previousScale = scale;
                            // New scale is the start scale times the spacing ratio, capped at
                            // maxScale: spacing 200 to 300 at start scale 1.0 gives 1.5.
                            scale = Math.min(maxScale, (dist / pinchDistance) * scaleStart);
                            // At or below the minimum, the pinch starts again from the minimum
                            // scale and the current fingers, so pinching out grows again without a
                            // dead zone.
                            if (scale <= computeMinScale()) {
                                pinchDistance = dist;
                                scaleStart = computeMinScale();
                                pinchCenter.set(vCenterEndX, vCenterEndY);
                                vTranslateStart.set(vTranslate);
                            } else if (panEnabled) {
                                // Keeps the source point under the starting centre under the
                                // fingers: its offset from the page origin grows by scale /
                                // scaleStart, and the new centre minus that offset is the
                                // translation.
                                float vLeftStart = pinchCenter.x - vTranslateStart.x;
                                float vTopStart = pinchCenter.y - vTranslateStart.y;
                                float vLeftNow = vLeftStart * (scale / scaleStart);
                                float vTopNow = vTopStart * (scale / scaleStart);
                                vTranslate.x = vCenterEndX - vLeftNow;
                                vTranslate.y = vCenterEndY - vTopNow;
                                // When the page first grows to fill the view in either direction,
                                // the clamp changes from centring to covering; the pinch then
                                // takes its start values again so the page does not jump.
                                if ((previousScale * sourceHeight() < getHeight() && scale * sourceHeight() >= getHeight()) || (previousScale * sourceWidth() < getWidth() && scale * sourceWidth() >= getWidth())) {
                                    applyState(true);
                                    pinchCenter.set(vCenterEndX, vCenterEndY);
                                    vTranslateStart.set(vTranslate);
                                    scaleStart = scale;
                                    pinchDistance = dist;
                                }
                            } else if (sourceCenter != null) {
                                vTranslate.x = (getWidth() / 2) - (scale * sourceCenter.x);
                                vTranslate.y = (getHeight() / 2) - (scale * sourceCenter.y);
                            } else {
                                vTranslate.x = (getWidth() / 2) - (scale * (sourceWidth() / 2));
                                vTranslate.y = (getHeight() / 2) - (scale * (sourceHeight() / 2));
                            }

                            applyState(true);
                            refreshTiles(false);
                            return false;
                        }
                    } else if (!isPinching) {
                        handlePan(motionEvent.getX(), motionEvent.getY());
                        return false;
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }

    /**
     * Converts the view corners to source coordinates and tests overlap with the tile; a tile that
     * only touches the view edge counts as visible.
     */
    private boolean isTileVisible(Tile tile) {
        float sVisLeft = viewToSourceX(0), sVisRight = viewToSourceX(getWidth()), sVisTop = viewToSourceY(0), sVisBottom = viewToSourceY(getHeight());
        return !(sVisLeft > tile.sRect.right || tile.sRect.left > sVisRight || sVisTop > tile.sRect.bottom || tile.sRect.top > sVisBottom);
    }

    /**
     * Draws the selection rectangle with app.stampPaint only while its corners are set and
     * LibraryApp.rectPoints is not empty.
     */
    private void drawDragRect(Canvas canvas) {
        if (rectStart.x != 0 && rectStart.y != 0 && rectEnd.x != 0 && rectEnd.y != 0) {
            if (LibraryApp.rectPoints.size() != 0) {
                canvas.drawRect(scaleToViewX(rectStart.x), scaleToViewY(rectStart.y), scaleToViewX(rectEnd.x), scaleToViewY(rectEnd.y), app.stampPaint);
            }
        }
    }

    /**
     * Builds a grid for each sample size from the base down to 1, halving each time. Columns and
     * rows are added until a decoded tile fits within the maximum bitmap size, and finer layers
     * also until a tile is at most 1.25 view widths or heights. xTiles and yTiles carry over, so
     * finer layers never have fewer tiles. Example: source 4000 wide, base 2, limit 2048, view
     * 1080: the base layer has 1 column, and sample 1 gets 3 columns of 1333. The last column and
     * row take the remainder, and only base tiles start visible.
     */
    private void initialiseTileMap(Point maxTileDimensions) {
        logDebug("initialiseTileMap maxTileDimensions=%dx%d", maxTileDimensions.x, maxTileDimensions.y);
        this.tileMap = new LinkedHashMap<>();
        int sampleSize = this.sampleSize;
        int xTiles = 1;
        int yTiles = 1;
        while (true) {
            int sTileWidth = sourceWidth() / xTiles;
            int sTileHeight = sourceHeight() / yTiles;
            int subTileWidth = sTileWidth / sampleSize;
            int subTileHeight = sTileHeight / sampleSize;
            while (subTileWidth + xTiles + 1 > maxTileDimensions.x || (subTileWidth > getWidth() * 1.25 && sampleSize < this.sampleSize)) {
                xTiles++;
                sTileWidth = sourceWidth() / xTiles;
                subTileWidth = sTileWidth / sampleSize;
            }
            while (subTileHeight + yTiles + 1 > maxTileDimensions.y || (subTileHeight > getHeight() * 1.25 && sampleSize < this.sampleSize)) {
                yTiles++;
                sTileHeight = sourceHeight() / yTiles;
                subTileHeight = sTileHeight / sampleSize;
            }
            List<Tile> tileGrid = new ArrayList<>(xTiles * yTiles);
            for (int x = 0; x < xTiles; x++) {
                for (int y = 0; y < yTiles; y++) {
                    Tile tile = new Tile();
                    tile.sampleSize = sampleSize;
                    tile.visible = sampleSize == this.sampleSize;
                    tile.sRect = new Rect(x * sTileWidth, y * sTileHeight, x == xTiles - 1 ? sourceWidth() : (x + 1) * sTileWidth, y == yTiles - 1 ? sourceHeight() : (y + 1) * sTileHeight);
                    tile.vRect = new Rect(0, 0, 0, 0);
                    tile.fileSRect = new Rect(tile.sRect);
                    tileGrid.add(tile);
                }
            }
            tileMap.put(sampleSize, tileGrid);
            if (sampleSize == 1) {
                break;
            } else {
                sampleSize /= 2;
            }
        }
    }

    @AnyThread
    private void copyRect(Rect source, Rect target) {
        target.set(source);
    }

    /**
     * Sets the rectangle bounds from the first and last points only, ordered so start is the
     * top-left corner, truncated to int. An empty list clears the rectangle; null leaves it.
     */
    private void updateRectBounds(ArrayList<PositionPoint> points) {
        if (points == null) return;
        if (points.size() == 0) {
            resetRectBounds();
            return;
        }

        rectStart.set((int) points.get(0).x, (int) points.get(0).y);
        rectEnd.set((int) points.get(0).x, (int) points.get(0).y);

        if (rectStart.x > (int) points.get(points.size() - 1).x) rectStart.x = (int) points.get(points.size() - 1).x;
        if (rectStart.y > (int) points.get(points.size() - 1).y) rectStart.y = (int) points.get(points.size() - 1).y;

        if (rectEnd.x < (int) points.get(points.size() - 1).x) rectEnd.x = (int) points.get(points.size() - 1).x;
        if (rectEnd.y < (int) points.get(points.size() - 1).y) rectEnd.y = (int) points.get(points.size() - 1).y;
    }

    /**
     * Asks the parent to stop or resume intercepting touches, so a pan is not taken over by a
     * scrolling parent.
     */
    private void requestDisallow(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Previews the pending pen line. The highlighter width is highlightPenWidth × zoomRatio; the
     * pen is zoomRatio wide with a SOLID blur of a fifth of that.
     */
    private void drawPenLine(Canvas canvas) {
        float line_start_x;
        float line_start_y;
        float line_end_x;
        float line_end_y;

        if (penStart.x != 0 && penStart.y != 0 && penEnd.x != 0 && penEnd.y != 0) {
            if (LibraryApp.rectPointsBackup.size() != 0) {
                if (app.penType == TUPDFLibrary.penType_Highlighter) {
                    app.highlightPaint.setStrokeWidth(LibraryApp.highlightPenWidth * zoomRatio);

                    line_start_x = scaleToViewX(penStart.x);
                    line_start_y = scaleToViewY(penStart.y);
                    line_end_x = scaleToViewX(penEnd.x);
                    line_end_y = scaleToViewY(penEnd.y);

                    canvas.drawLine(line_start_x, line_start_y, line_end_x, line_end_y, app.highlightPaint);
                } else if (app.penType == TUPDFLibrary.penType_Pen) {
                    app.penStrokePaint.setStrokeWidth(zoomRatio);
                    app.penStrokePaint.setMaskFilter(new BlurMaskFilter(zoomRatio / 5, BlurMaskFilter.Blur.SOLID));

                    line_start_x = scaleToViewX(penStart.x);
                    line_start_y = scaleToViewY(penStart.y);
                    line_end_x = scaleToViewX(penEnd.x);
                    line_end_y = scaleToViewY(penEnd.y);

                    canvas.drawLine(line_start_x, line_start_y, line_end_x, line_end_y, app.penStrokePaint);
                }
            }
        }
    }

    /**
     * Sets the pen-line bounds from the first and last points and clears any rectangle first, so
     * only one of the two previews is drawn. Null or empty input leaves the bounds as they are;
     * commitPenStroke and cancelSelection clear them.
     */
    private void updatePenBounds(ArrayList<PositionPoint> points) {
        if (points == null) return;
        if (points.size() == 0) return;
        resetRectBounds();
        penStart.set((int) points.get(0).x, (int) points.get(0).y);
        penEnd.set((int) points.get(0).x, (int) points.get(0).y);

        if (penStart.x > (int) points.get(points.size() - 1).x) penStart.x = (int) points.get(points.size() - 1).x;
        if (penStart.y > (int) points.get(points.size() - 1).y) penStart.y = (int) points.get(points.size() - 1).y;

        if (penEnd.x < (int) points.get(points.size() - 1).x) penEnd.x = (int) points.get(points.size() - 1).x;
        if (penEnd.y < (int) points.get(points.size() - 1).y) penEnd.y = (int) points.get(points.size() - 1).y;
    }

    /**
     * Chooses the needed layer as the finer of the base size and what the current scale needs.
     * Finer layers lose their bitmaps, and so do coarser ones other than the base. In the needed
     * layer, tiles in view are marked visible and queued for decoding when load is true and they
     * have no bitmap and are not loading; tiles out of view lose their bitmaps unless they are
     * base tiles. Base tiles always stay visible as a fallback. Gestures pass load false to avoid
     * decoding mid-move.
     */
    private void refreshTiles(boolean load) {
        if (regionDecoder != null) {
            if (tileMap == null) {
                return;
            }
            int sampleSize = Math.min(this.sampleSize, calculateSampleSize(scale));
            for (Map.Entry<Integer, List<Tile>> tileMapEntry : tileMap.entrySet()) {
                for (Tile tile : tileMapEntry.getValue()) {
                    if (tile.sampleSize < sampleSize || (tile.sampleSize > sampleSize && tile.sampleSize != this.sampleSize)) {
                        tile.visible = false;
                        if (tile.bitmap != null) {
                            tile.bitmap.recycle();
                            tile.bitmap = null;
                        }
                    }

                    if (tile.sampleSize == sampleSize) {
                        if (isTileVisible(tile)) {
                            tile.visible = true;
                            if (!tile.loading && tile.bitmap == null && load) {
                                executeTask(new TileLoadTask(this, regionDecoder, tile));
                            }
                        } else if (tile.sampleSize != this.sampleSize) {
                            tile.visible = false;
                            if (tile.bitmap != null) {
                                tile.bitmap.recycle();
                                tile.bitmap = null;
                            }
                        }
                    } else if (tile.sampleSize == this.sampleSize) {
                        tile.visible = true;
                    }
                }
            }
        }
    }

    /**
     * Marks each collected stroke point with app.rectPaint; an exception ends the pass and is
     * logged only in debug mode.
     */
    private void drawDebugPoints(Canvas canvas) {
        int k = 0;
        try {
            for (k = 0; k < debugPoints.size(); k++) {
                canvas.drawPoint(scaleToViewX(debugPoints.get(k).x), scaleToViewY(debugPoints.get(k).y), app.rectPaint);
            }
        } catch (Exception e) {
            if (app.debugEnabled) {
                Log.e(TAG, "drawTempPosition Exception: " + e.getMessage() + ", position: " + k);
            }
        }
    }

    /**
     * Clamps the current scale and translation through limitTranslate, passing applyFirstTime as
     * its covering flag. When no translation existed yet, the clamped result is replaced by the
     * translation that centres the page.
     */
    private void applyState(boolean applyFirstTime) {
        boolean initialise = false;
        if (vTranslate == null) {
            initialise = true;
            vTranslate = new PointF(0, 0);
        }
        if (tempState == null) {
            tempState = new ScaleCenter(0, new PointF(0, 0));
        }
        tempState.scale = scale;
        tempState.center.set(vTranslate);
        limitTranslate(applyFirstTime, tempState);
        scale = tempState.scale;
        vTranslate.set(tempState.center);
        if (initialise) vTranslate.set(calculateTranslate(sourceWidth() / 2, sourceHeight() / 2, scale));
    }

    /**
     * Draws this frame's paths. Pen and writing-pen widths: stored 0 gives 1 × zoomRatio; below 1
     * gives a width just over 1 with lower alpha (0.5 gives 1.005 × zoomRatio at alpha 198); 1 to
     * 4 is multiplied by zoomRatio; above 4 is capped at 4 × zoomRatio. Highlighter paths use the
     * shared highlighter width and their own colour, and other pen types are not drawn.
     */
    private void drawPenPaths(Canvas canvas) {
        int i = 0;
        try {
            if (drawPositions != null) {
                for (i = 0; i < drawPositions.mPaths.size(); i++) {
                    if (drawPositions.mPenType.get(i) == TUPDFLibrary.penType_Pen || drawPositions.mPenType.get(i) == TUPDFLibrary.penType_WritingPen) {
                        penWidth = drawPositions.mStrokes.get(i);
                        app.penStrokePaint.setAlpha(255);

                        if (penWidth == 0) {
                            penWidth = 1 * zoomRatio;
                        } else if (penWidth < 1) {
                            penWidth = (1 + (drawPositions.mStrokes.get(i) * 0.01f)) * zoomRatio;
                            app.penStrokePaint.setAlpha((int) (200 * (1 - (drawPositions.mStrokes.get(i) * 0.015f))));
                        } else {
                            if (drawPositions.mStrokes.get(i) > 4) {
                                penWidth = 4 * zoomRatio;
                            } else {
                                penWidth *= zoomRatio;
                            }
                        }

                        app.penStrokePaint.setStrokeWidth(penWidth);
                        app.penStrokePaint.setMaskFilter(new BlurMaskFilter(penWidth / 5, BlurMaskFilter.Blur.SOLID));
                        app.penStrokePaint.setColor(drawPositions.mColors.get(i));
                        canvas.drawPath(drawPositions.mPaths.get(i), app.penStrokePaint);

                    } else if (drawPositions.mPenType.get(i) == TUPDFLibrary.penType_Highlighter) {
                        app.highlightPaint.setStrokeWidth(LibraryApp.highlightPenWidth * zoomRatio);
                        app.highlightPaint.setColor(drawPositions.mColors.get(i));
                        canvas.drawPath(drawPositions.mPaths.get(i), app.highlightPaint);
                    }
                }
            }
        } catch (Exception e) {
            if (app.debugEnabled) {
                Log.e(TAG, "drawPosition Exception: " + e.getMessage() + ", position: " + i);
            }
        }
    }

    /**
     * Picks a power-of-two decode sample for a scale. A set minimumTileDpi scales the target size
     * by dpi / screen dpi (160 on a 480 dpi screen divides it by 3). A zero target returns 32.
     * Otherwise the ratio is the smaller of the rounded height and width ratios: ratio 5 gives 4,
     * 3 gives 2 and 2 gives 1.
     */
    private int calculateSampleSize(float scale) {
        if (minimumTileDpi > 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float averageDpi = (metrics.xdpi + metrics.ydpi) / 2;
            scale *= minimumTileDpi / averageDpi;
        }

        int reqWidth = (int) (sourceWidth() * scale);
        int reqHeight = (int) (sourceHeight() * scale);

        if (reqWidth == 0 || reqHeight == 0) {
            return 32;
        }

        int inSampleSize = 1;
        int ratio;
        if (sourceHeight() <= reqHeight && sourceWidth() <= reqWidth) {
            ratio = 1;
        } else {
            ratio = Math.round((float) sourceHeight() / reqHeight);
            int widthRatio = Math.round((float) sourceWidth() / reqWidth);
            if (ratio >= widthRatio) {
                ratio = widthRatio;
            }
        }

        // Largest power of two below the ratio.
        while (inSampleSize * 2 < ratio) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Inverse of sourceToViewX; NaN until a translation exists.
     */
    private float viewToSourceX(float vx) {
        if (vTranslate == null) {
            return Float.NaN;
        }
        return (vx - vTranslate.x) / scale;
    }

    /**
     * True when a full bitmap (not a preview) is present, or when every base-layer tile has a
     * bitmap and none is loading. False with no tile map.
     */
    private boolean hasRequiredTiles() {
        boolean baseLayerReady = true;
        if (bitmap != null && !previewLoaded) {
            return true;
        }
        if (tileMap != null) {
            for (Map.Entry<Integer, List<Tile>> tileMapEntry : tileMap.entrySet()) {
                if (tileMapEntry.getKey() == sampleSize) {
                    for (Tile tile : tileMapEntry.getValue()) {
                        if (tile.loading || tile.bitmap == null) {
                            baseLayerReady = false;
                        }
                    }
                }
            }
            return baseLayerReady;
        }
        return false;
    }

    /**
     * Inverse of sourceToViewY; NaN until a translation exists.
     */
    private float viewToSourceY(float vy) {
        if (vTranslate == null) {
            return Float.NaN;
        }
        return (vy - vTranslate.y) / scale;
    }

    /**
     * Ready means the view and source have sizes and there is a bitmap or a complete base layer.
     * On the first ready, the pending centre is applied before the hook and listener run, and
     * scale types 2 and 4 then pin the page top to the view top.
     */
    private boolean checkReady() {
        boolean ready = getWidth() > 0 && getHeight() > 0 && sWidth > 0 && sHeight > 0 && (bitmap != null || hasRequiredTiles());
        if (!readySent && ready) {
            fitPendingCenter();
            readySent = true;
            onReadyHook();
            if (onImageEventListener != null) {
                onImageEventListener.onReady();
            }
            if (scaleType == 4 || scaleType == 2) {
                vTranslate.y = 0;
            }
        }
        return ready;
    }

    /**
     * Source y to view y at the current scale and translation; NaN until a translation exists.
     */
    private float sourceToViewY(float sy) {
        if (vTranslate == null) {
            return Float.NaN;
        }
        return sy * scale + vTranslate.y;
    }

    /**
     * Fires the loaded hook and listener once, after the pending centre is applied, when
     * hasRequiredTiles first reports true.
     */
    private boolean checkImageLoaded() {
        boolean imageLoaded = hasRequiredTiles();
        if (!imageLoadedSent && imageLoaded) {
            fitPendingCenter();
            imageLoadedSent = true;
            onLoadedHook();
            if (onImageEventListener != null) {
                onImageEventListener.onImageLoaded();
            }
        }
        return imageLoaded;
    }

    /**
     * Applies the minimum first and then the maximum, so when the minimum is above maxScale the
     * result is maxScale.
     */
    private float limitScale(float targetScale) {
        targetScale = Math.max(computeMinScale(), targetScale);
        return Math.min(maxScale, targetScale);
    }

    /**
     * Needs both sizes. A pending centre and scale are placed at the view centre, or at the top
     * edge for scale type 2, clamped with covering, and then tiles are refreshed. Every call,
     * including the draw loop's call once per frame, ends with a clamp that lets the page slide
     * until it is just off screen.
     */
    private void fitPendingCenter() {
        if (getWidth() == 0 || getHeight() == 0 || sWidth <= 0 || sHeight <= 0) {
            return;
        }
        if (pendingCenter != null && pendingScale != null) {
            scale = pendingScale;
            if (vTranslate == null) {
                vTranslate = new PointF();
            }
            vTranslate.x = (getWidth() / 2) - (scale * pendingCenter.x);
            if (scaleType == 2) {
                vTranslate.y = 0;
            } else {
                vTranslate.y = (getHeight() / 2) - (scale * pendingCenter.y);
            }
            pendingCenter = null;
            pendingScale = null;
            applyState(true);
            refreshTiles(true);
        }
        applyState(false);
    }

    /**
     * Registers for surface callbacks and creates the draw thread without starting it;
     * surfaceCreated starts it.
     */
    private void initialise() {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        drawThread = new DrawThread(mContext, surfaceHolder, this);
    }

    /**
     * Once every base tile is loaded, the full or preview bitmap is no longer needed: owned
     * bitmaps are recycled and previews only reported as released.
     */
    private synchronized void releaseBitmapIfTiled() {
        checkReady();
        checkImageLoaded();
        if (hasRequiredTiles() && bitmap != null) {
            if (!fromPreview) {
                bitmap.recycle();
            }
            bitmap = null;
            if (onImageEventListener != null && fromPreview) {
                onImageEventListener.onPreviewReleased();
            }
            previewLoaded = false;
            fromPreview = false;
        }
    }

    private int sourceWidth() {
        return sWidth;
    }

    private int sourceHeight() {
        return sHeight;
    }

    /**
     * Scale types 2 and 4 use the larger of the padded width and height ratios so the page covers
     * the view; scale type 3 with a positive minScale uses minScale; others use the smaller ratio
     * so the page fits. Example: view 1080×1920, source 2160×3000: ratios 0.5 and 0.64 give 0.64
     * to cover and 0.5 to fit.
     */
    private float computeMinScale() {
        int vPadding = getPaddingBottom() + getPaddingTop();
        int hPadding = getPaddingLeft() + getPaddingRight();
        if (scaleType != 2 && scaleType != 4) {
            if (scaleType == 3 && minScale > 0) {
                return minScale;
            }
            return Math.min((float) (getWidth() - hPadding) / sourceWidth(), (float) (getHeight() - vPadding) / sourceHeight());
        }
        return Math.max((float) (getWidth() - hPadding) / sourceWidth(), (float) (getHeight() - vPadding) / sourceHeight());
    }

    /**
     * Ends the draw loop after its current pass.
     */
    public void CloseView() {
        drawThread.stopDrawing();
    }

    /**
     * Source x to view x at the current scale and translation; NaN until a translation exists.
     */
    protected float sourceToViewX(float sx) {
        if (vTranslate == null) {
            return Float.NaN;
        }
        return sx * scale + vTranslate.x;
    }

    /**
     * Returns null instead of a point until a translation exists.
     */
    protected final PointF viewToSourceCoord(float vx, float vy, PointF sTarget) {
        if (vTranslate == null) {
            return null;
        }
        sTarget.set(viewToSourceX(vx), viewToSourceY(vy));
        return sTarget;
    }

    /**
     * Truncates each mapped edge to whole pixels.
     */
    protected Rect sourceToViewRect(Rect sRect, Rect vTarget) {
        vTarget.set((int) sourceToViewX(sRect.left), (int) sourceToViewY(sRect.top), (int) sourceToViewX(sRect.right), (int) sourceToViewY(sRect.bottom));
        return vTarget;
    }

    /**
     * Ends any gesture and loads tiles for the current scale.
     */
    protected void resetTouchState() {
        isPinching = false;
        isPanning = false;
        touchCount = 0;
        refreshTiles(true);
    }

    /**
     * Builds the pending pen line in LibraryApp.rectPointsBackup. On the first touch with a book
     * selected, the text object under the finger is looked up. With none found and objectRectOnly
     * set, the touch is ignored; otherwise the line starts at the touch. With an object, the start
     * snaps to its left edge and to its bottom for the pen or its middle for the highlighter. The
     * second touch adds an end point at the start's y, and later touches move only that end's x.
     */
    protected void setPenModePosition(float x, float y) {
        if (app.debugEnabled) Log.d(TAG, "setPenModePosition X: " + x + ", Y: " + y);

        float pdfX, pdfY;

        // Without a selected book, coordinates stay in page units; with one they go to book
        // coordinates and back, which keeps them within one page.
        if (TextUtils.isEmpty(app.confidenceLib.getSelectBookTitle())) {
            if (app.debugEnabled) Log.d(TAG, "setPenModePosition DB not Selected");
            pdfX = viewToPdfX(x);
            pdfY = viewToPdfY(y);
        } else {
            if (app.debugEnabled) Log.d(TAG, "setPenModePosition DB Selected");
            pdfX = normalisePenX(viewToPdfX(x));
            pdfY = normalisePenY(viewToPdfY(y));
        }

        if (LibraryApp.rectPointsBackup.size() == 0) {
            Rect rect = new Rect();
            // Without a book the rect stays empty, so the line starts where the finger is.
            if (!TextUtils.isEmpty(app.confidenceLib.getSelectBookTitle())) {
                rect = app.confidenceLib.getObjectRect(app.workingPage, (int) viewToPdfX(x), (int) viewToPdfY(y));
            }

            if (rect.isEmpty()) {
                if (app.objectRectOnly) return;
                penX = pdfX;
                penY = pdfY;
                if (app.debugEnabled) Log.d(TAG, "m_rect Empty Page: " + app.workingPage + ", X: " + (int) viewToPdfX(x) + ", Y: " + (int) viewToPdfY(y));
            } else {
                // Snap the pen start to the text object under the touch.
                penX = normalisePenX(rect.left);
                if (app.penType == TUPDFLibrary.penType_Pen) {
                    penY = normalisePenY(rect.bottom);
                } else if (app.penType == TUPDFLibrary.penType_Highlighter) {
                    penY = Math.round((normalisePenY(rect.bottom) + normalisePenY(rect.top)) / 2.0f);
                }
            }

            PositionPoint point = new PositionPoint(penX, penY, LibraryApp.penUp, 0, getPenColor());
            LibraryApp.rectPointsBackup.add(point);
            LibraryApp.penUp = false;
            if (app.debugEnabled) Log.d(TAG, "m_tempPenPositionlist0 X: " + penX + ", Y: " + penY);

        } else if (LibraryApp.rectPointsBackup.size() == 1) {
            PositionPoint point = new PositionPoint(pdfX, penY, LibraryApp.penUp, 0, getPenColor());
            LibraryApp.rectPointsBackup.add(point);
            if (app.debugEnabled) Log.d(TAG, "m_tempPenPositionlist1 X: " + pdfX + ", Y: " + penY);

        } else {
            LibraryApp.rectPointsBackup.get(LibraryApp.rectPointsBackup.size() - 1).x = pdfX;
            if (app.debugEnabled) Log.d(TAG, "m_tempPenPositionlist2 X: " + pdfX + ", Y: " + penY);
        }
    }

    /**
     * Starts loading a page. It shows a spinner (failures ignored), resets everything for a new
     * image and stores any saved state as pending. A preview needs the main image as a URI or
     * resource with known dimensions. A given bitmap is installed at once, as an owned crop when
     * it has an sRegion. Otherwise a resource id is turned into an android.resource URI, and
     * tiling or an sRegion sends it to TilesInitTask, else to BitmapLoadTask.
     */
    protected final void loadImage(ImageSource imageSource, ImageSource previewSource, ZoomedPoint state) {
        if (imageSource == null) {
            throw new NullPointerException("imageSource must not be null");
        }
        try {
            if (app.debugEnabled)
                Log.d(TAG, "setImage ImageLoading...");

            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(mContext);
                loadingDialog.setCancelable(false);
                loadingDialog.setMessage("Image Loading ...");
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingDialog.show();
            } else {
                loadingDialog.show();
            }
        } catch (Exception e) {
        }

        reset(true);
        if (state != null) {
            restoreState(state);
        }

        if (previewSource != null) {
            if (imageSource.getBitmap() != null) {
                throw new IllegalArgumentException("Preview image cannot be used when a bitmap is provided for the main image");
            }
            if (imageSource.getSWidth() <= 0 || imageSource.getSHeight() <= 0) {
                throw new IllegalArgumentException("Preview image cannot be used unless dimensions are provided for the main image");
            }
            this.sWidth = imageSource.getSWidth();
            this.sHeight = imageSource.getSHeight();
            this.pRegion = previewSource.getSRegion();
            if (previewSource.getBitmap() != null) {
                this.fromPreview = previewSource.isCached();
                onPreviewLoaded(previewSource.getBitmap());
            } else {
                Uri previewSourceUri = previewSource.getUri();
                if (previewSourceUri == null && previewSource.getResource() != null) {
                    previewSourceUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + previewSource.getResource());
                }
                executeTask(new BitmapLoadTask(this, getContext(), bitmapDecoderFactory, previewSourceUri, true));
            }
        }
        if (imageSource.getBitmap() != null && imageSource.getSRegion() != null) {
            onBitmapLoaded(Bitmap.createBitmap(imageSource.getBitmap(), imageSource.getSRegion().left, imageSource.getSRegion().top, imageSource.getSRegion().width(), imageSource.getSRegion().height()), false);
        } else if (imageSource.getBitmap() != null) {
            onBitmapLoaded(imageSource.getBitmap(), imageSource.isCached());
        } else {
            sRegion = imageSource.getSRegion();
            imageUri = imageSource.getUri();
            if (imageUri == null && imageSource.getResource() != null) {
                imageUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + imageSource.getResource());
            }
            if (imageSource.isTiling() || sRegion != null) {
                executeTask(new TilesInitTask(this, getContext(), regionDecoderFactory, imageUri));
            } else {
                executeTask(new BitmapLoadTask(this, getContext(), bitmapDecoderFactory, imageUri, false));
            }
        }
    }

    /**
     * Crops the selected rectangle to an image file. The first and last rectangle points are
     * converted with toPdfUnitX/Y and ordered so width and height are positive: corners (300,100)
     * and (100,400) give origin (100,100) and size 200×300. The selection is cleared at once and
     * the crop runs on a task, which reports the result through notifyViewEvent. It always returns
     * false.
     */
    protected boolean cropRegion(String filePath) {
        if (LibraryApp.rectPoints.size() < 2) return false;
        final int left = (int) toPdfUnitX(LibraryApp.rectPoints.get(0).x);
        final int top = (int) toPdfUnitY(LibraryApp.rectPoints.get(0).y);
        final int right = (int) toPdfUnitX(LibraryApp.rectPoints.get(LibraryApp.rectPoints.size() - 1).x);
        final int bottom = (int) toPdfUnitY(LibraryApp.rectPoints.get(LibraryApp.rectPoints.size() - 1).y);

        int minX = left > right ? right : left;
        int maxX = left > right ? left : right;
        int minY = top > bottom ? bottom : top;
        int maxY = top > bottom ? top : bottom;

        LibraryApp.rectPoints.clear();

        executeTask(new CropImageTask(this, getContext(), bitmapDecoderFactory, imageUri, minX, minY, maxX - minX, maxY - minY, filePath));

        LibraryApp.penUp = true;

        return false;
    }

    /**
     * Multiplies by renderDpi / defaultDpi and subtracts the pan offset; if renderDpi were twice
     * defaultDpi, x 100 would become 200 - panOffsetX.
     */
    protected float toPdfUnitX(float x) {
        return x * LibraryApp.renderDpi / LibraryApp.defaultDpi - panOffsetX;
    }

    /**
     * Stops any running thread, then starts a new one sized to the view, since a Java thread
     * cannot be started twice. In normal status the working page's saved strokes are loaded again
     * for drawing.
     */
    protected void restartDrawThread() {
        if (drawThread != null) {
            drawThread.stopDrawing();
            drawThread = null;
        }

        drawThread = new DrawThread(mContext, surfaceHolder, this);
        drawThread.setDisplaySize(getWidth(), getHeight());
        drawThread.start();

        if (pdfLibrary.getStatus() == TUPDFLibrary.status_normal) {
            LibraryApp.undoStrokes = LibraryApp.positionDatabase.loadPositions(app.confidenceLib.getSelectBookTitle(), app.workingPage);
        }
    }

    /**
     * Builds the selection rectangle in LibraryApp.rectPoints: the first touch adds one corner,
     * the second adds the other, and later moves update the last point's x and y. cropRegion reads
     * the first and last points.
     */
    protected void setRectModePosition(float x, float y) {
        if (app.debugEnabled) Log.d(TAG, "setRectModePosition");

        float pdfX, pdfY;

        if (TextUtils.isEmpty(app.confidenceLib.getSelectBookTitle())) {
            pdfX = viewToPdfX(x);
            pdfY = viewToPdfY(y);
        } else {
            pdfX = normalisePenX(viewToPdfX(x));
            pdfY = normalisePenY(viewToPdfY(y));
        }

        if (LibraryApp.rectPoints.size() == 0) {
            PositionPoint point = new PositionPoint(pdfX, pdfY, LibraryApp.penUp, 0, getPenColor());
            LibraryApp.rectPoints.add(point);
            LibraryApp.penUp = false;
            if (app.debugEnabled) Log.d(TAG, "m_rectPositionlist0 X: " + pdfX + ", Y: " + pdfY);

        } else if (LibraryApp.rectPoints.size() == 1) {
            PositionPoint point = new PositionPoint(pdfX, pdfY, LibraryApp.penUp, 0, getPenColor());
            LibraryApp.rectPoints.add(point);
            if (app.debugEnabled) Log.d(TAG, "m_rectPositionlist1 X: " + pdfX + ", Y: " + pdfY);

        } else {
            LibraryApp.rectPoints.get(LibraryApp.rectPoints.size() - 1).x = pdfX;
            LibraryApp.rectPoints.get(LibraryApp.rectPoints.size() - 1).y = pdfY;
            if (app.debugEnabled) Log.d(TAG, "m_rectPositionlist2 X: " + pdfX + ", Y: " + pdfY);
        }
    }

    /**
     * Same conversion as toPdfUnitX, with the y pan offset.
     */
    protected float toPdfUnitY(float y) {
        return y * LibraryApp.renderDpi / LibraryApp.defaultDpi - panOffsetY;
    }

    /**
     * Clears the paused flag and wakes the draw thread, so frames resume.
     */
    protected void pauseDrawing() {
        drawThread.setPaused(false);
    }

    /**
     * The first call of a pan only records the anchor and current translation. Each later call
     * moves the translation by the finger's displacement from the anchor and clamps it with
     * covering. If the clamp moved x in normal status, edgeState records which edge was dragged
     * past. With panning disabled the translation is restored and the parent may take the touch.
     * Tiles are then marked without being loaded.
     */
    protected void handlePan(float aX, float aY) {
        if (!isPanning) {
            if (vTranslateStart == null) {
                vTranslateStart = new PointF(0, 0);
            }
            if (lastTranslate == null) {
                lastTranslate = new PointF(0, 0);
            }
            if (pinchCenter == null) {
                pinchCenter = new PointF(0, 0);
            }

            lastTranslate.set(vTranslate);
            vTranslateStart.set(vTranslate.x, vTranslate.y);
            pinchCenter.set(aX, aY);

            isPanning = true;
            isPinching = false;
            touchCount = 1;
            return;
        }

        if (isPanning) {
            float xDiff = Math.abs(aX - pinchCenter.x), yDiff = Math.abs(aY - pinchCenter.y), offset = density * 5;
            if (xDiff > offset || yDiff > offset || isPanning) {
                vTranslate.x = vTranslateStart.x + (aX - pinchCenter.x);
                vTranslate.y = vTranslateStart.y + (aY - pinchCenter.y);

                float lastX = vTranslate.x;
                float lastY = vTranslate.y;

                applyState(true);

                boolean atXEdge = lastX != vTranslate.x;
                boolean atYEdge = lastY != vTranslate.y;
                boolean edgeXSwipe = atXEdge && xDiff > yDiff && !isPanning;
                boolean edgeYSwipe = atYEdge && yDiff > xDiff && !isPanning;
                boolean yPan = lastY == vTranslate.y && yDiff > offset * 3;

                // Remember whether the page was dragged past its left or right edge.
                if (atXEdge && pdfLibrary.getStatus() == TUPDFLibrary.status_normal) {
                    // Beyond EDGE_THRESHOLD at either side: with a 1080 px display and a 1080 px
                    // wide page on screen, x above 300 gives EDGE_END and below -300 gives
                    // EDGE_START.
                    if (lastX > EDGE_THRESHOLD) {
                        edgeState = EDGE_END;
                    } else if (lastX < drawThread.displayWidth - sWidth * baseScale * zoomRatio - EDGE_THRESHOLD) {
                        edgeState = EDGE_START;
                    } else {
                        edgeState = EDGE_NONE;
                    }
                } else {
                    edgeState = EDGE_NONE;
                }

                Log.d(TAG, "atXEdge: " + atXEdge);
                if (!edgeXSwipe && !edgeYSwipe && (!atXEdge || !atYEdge || yPan || isPanning)) {
                    isPanning = true;
                } else if (xDiff > offset || yDiff > offset) {
                    touchCount = 0;
                    requestDisallow(false);
                }

                if (!panEnabled) {
                    vTranslate.x = vTranslateStart.x;
                    vTranslate.y = vTranslateStart.y;
                    requestDisallow(false);
                }

                refreshTiles(false);
            }
        }
    }

    /**
     * Stops the idle timer and drops references; nothing is recycled here, and drawPositions is
     * left null.
     */
    public void clearAll() {
        // Cancelling the timer stops the idle ticks for good; a new Timer would be needed to
        // restart them.
        timer.cancel();
        loadingDialog = null;
        drawThread = null;
        bitmap = null;
        regionDecoder = null;
        drawPositions.listClear();
        drawPositions = null;
    }

    /**
     * Converts a page coordinate to view pixels. Page units are converted with renderDpi /
     * defaultDpi (for x as well as y), offset by panOffsetX, multiplied by baseScale * zoomRatio,
     * and shifted by the translation truncated to whole pixels. vTranslate must be set.
     */
    protected float scaleToViewX(float x) {
        return (x * LibraryApp.renderDpi / LibraryApp.defaultDpi - panOffsetX) * baseScale * zoomRatio + (int) vTranslate.x;
    }

    /**
     * Same as the three-argument form with a new PointF; null until a translation exists.
     */
    protected final PointF viewToSourceCoord(float vxFloat, float vyFloat) {
        return viewToSourceCoord(vxFloat, vyFloat, new PointF());
    }

    /**
     * Queues a return to the minimum scale (limitScale(0)), centred on the source centre if ready,
     * or on the source origin otherwise; fitPendingCenter applies it.
     */
    protected final void setPendingCenter() {
        pendingScale = limitScale(0);
        if (isReady()) {
            pendingCenter = new PointF(sourceWidth() / 2, sourceHeight() / 2);
        } else {
            pendingCenter = new PointF(0f, 0f);
        }
    }

    /**
     * Page y to view pixels, the counterpart of scaleToViewX using renderDpi / defaultDpi,
     * panOffsetY and the truncated vertical translation.
     */
    protected float scaleToViewY(float y) {
        return (y * LibraryApp.renderDpi / LibraryApp.defaultDpi - panOffsetY) * baseScale * zoomRatio + (int) vTranslate.y;
    }

    /**
     * True once onReady has fired for the current image.
     */
    protected final boolean isReady() {
        return readySent;
    }

    /**
     * Converts a view x to page units by undoing vTranslate, renderScale, baseScale and zoomRatio.
     * With a book selected, the result becomes a book database coordinate: it is scaled by
     * PDF_UNITSCALE_W, truncated, and offset by one PageWidth per column, where the column is
     * (workingPage - 1) mod PageCount. Example: PageCount 4 and workingPage 6 give column 1, so
     * PageWidth is added once.
     */
    protected float viewToPdfX(float xFloat) {
        xFloat = (xFloat - vTranslate.x) / app.renderScale / baseScale / zoomRatio + panOffsetX / app.renderScale;

        if (!TextUtils.isEmpty(app.confidenceLib.getSelectBookTitle())) {
            if (app.workingPage - 1 < app.confidenceLib.bookInfo.PageCount) {
                xFloat = (int) (xFloat * PDF_UNITSCALE_W) + app.confidenceLib.bookInfo.PageWidth * (app.workingPage - 1);
            } else {
                xFloat = (int) (xFloat * PDF_UNITSCALE_W) + app.confidenceLib.bookInfo.PageWidth * ((app.workingPage - 1)
                        - (((app.workingPage - 1) / app.confidenceLib.bookInfo.PageCount) * app.confidenceLib.bookInfo.PageCount));
            }
        }

        return xFloat;
    }

    /**
     * Subclass hook run once, when the image first becomes ready.
     */
    protected void onReadyHook() {
    }

    /**
     * Undoes vTranslate, renderScale, baseScale and zoomRatio for y. With a book selected, the
     * result is scaled by PDF_UNITSCALE_H, truncated, and moved down by one PageHeight per row,
     * where the row is (workingPage - 1) / PageCount with integer division. Example: PageCount 4
     * and workingPage 6 give row 1.
     */
    protected float viewToPdfY(float yFloat) {
        yFloat = (yFloat - vTranslate.y) / app.renderScale / baseScale / zoomRatio + panOffsetY / app.renderScale;

        if (!TextUtils.isEmpty(app.confidenceLib.getSelectBookTitle())) {
            yFloat = (int) (yFloat * PDF_UNITSCALE_H) + (app.workingPage - 1) / app.confidenceLib.bookInfo.PageCount * app.confidenceLib.bookInfo.PageHeight;
        }
        return yFloat;
    }

    /**
     * Subclass hook run once, when the image is first fully loaded.
     */
    protected void onLoadedHook() {
    }

    /**
     * Source point at the view centre, or null before a translation exists.
     */
    protected final PointF getCenter() {
        return viewToSourceCoord(getWidth() / 2, getHeight() / 2);
    }

    /**
     * Largest allowed scale; setMinimumDpi changes it.
     */
    protected float getMaxScale() {
        return maxScale;
    }

    /**
     * Smallest allowed scale for the current scale type, worked out again on each call.
     */
    protected final float getMinScale() {
        return computeMinScale();
    }

    /**
     * Pen type pen reads penPaint; every other type reads highlightPaint.
     */
    protected int getPenColor() {
        Paint p = (app.penType == TUPDFLibrary.penType_Pen ? app.penPaint : app.highlightPaint);
        return p.getColor();
    }

    protected final int getSHeight() {
        return sHeight;
    }

    protected final int getSWidth() {
        return sWidth;
    }

    protected final float getScale() {
        return scale;
    }

    /**
     * Captures scale and centre for restoreState; null until an image with a size is shown.
     */
    protected final ZoomedPoint getState() {
        if (vTranslate != null && sWidth > 0 && sHeight > 0) {
            return new ZoomedPoint(getScale(), getCenter());
        }
        return null;
    }

    /**
     * Removes the book column offset with modulo PageWidth and undoes PDF_UNITSCALE_W: with
     * PageWidth 1000, x 1520 gives 520 / 1.0403588 ≈ 499.8.
     */
    protected float normalisePenX(float xFloat) {
        float rtnValue = (xFloat % app.confidenceLib.bookInfo.PageWidth) / PDF_UNITSCALE_W;
        if (app.debugEnabled) Log.d(TAG, "convert_PenPositionY DB_PositionX: " + xFloat + ", rtnValue: " + rtnValue);

        return rtnValue;
    }

    /**
     * Saves the pending pen line as a two-point stroke (the first and last of rectPointsBackup),
     * but only in pen mode with both bounds set. It then saves the working page's pending strokes,
     * reloads the undo list (so the saved line stays drawn) and clears the pending line. The text
     * under the line is read when a book is selected; otherwise the empty string is returned.
     */
    protected String commitPenStroke() {
        String linedText = "";

        if (app.viewMode == TUPDFLibrary.ModePen && !penStart.equals(0, 0) && !penEnd.equals(0, 0)) {
            PenStroke stroke = new PenStroke();
            stroke.penType = app.penType;
            stroke.page = app.workingPage;
            stroke.penWidth = (byte) (app.penType == TUPDFLibrary.penType_Pen ? LibraryApp.penWidth : LibraryApp.highlightPenWidth);
            stroke.dateTime = app.currentTimeString();

            if (!TextUtils.isEmpty(app.confidenceLib.getSelectBookTitle())) {
                // Maps the line's ends back to book coordinates for the text lookup, with the
                // start raised by 5 page units.
                linedText = app.confidenceLib.getLinedText(app.workingPage, (int) pagePenX(LibraryApp.rectPointsBackup.get(0).x), (int) pagePenY(LibraryApp.rectPointsBackup.get(0).y - 5), (int) pagePenX(LibraryApp.rectPointsBackup.get(LibraryApp.rectPointsBackup.size() - 1).x), (int) pagePenY(LibraryApp.rectPointsBackup.get(LibraryApp.rectPointsBackup.size() - 1).y));
            }

            stroke.linedText = linedText;

            LibraryApp.strokes.add(stroke);

            PositionPoint startPoint = new PositionPoint(LibraryApp.rectPointsBackup.get(0).x, LibraryApp.rectPointsBackup.get(0).y, true, 0, getPenColor());
            LibraryApp.strokes.get(LibraryApp.strokes.size() - 1).points.add(startPoint);

            PositionPoint endPoint = new PositionPoint(LibraryApp.rectPointsBackup.get(LibraryApp.rectPointsBackup.size() - 1).x, LibraryApp.rectPointsBackup.get(LibraryApp.rectPointsBackup.size() - 1).y, false, 0, getPenColor());
            LibraryApp.strokes.get(LibraryApp.strokes.size() - 1).points.add(endPoint);

            app.pdfLibrary.savePositions(app.workingPage);
            LibraryApp.undoStrokes = LibraryApp.positionDatabase.loadPositions(app.confidenceLib.getSelectBookTitle(), app.workingPage);
            LibraryApp.rectPointsBackup.clear();
            resetPenBounds();
        }
        LibraryApp.penUp = true;
        return linedText;
    }

    /**
     * Removes the book row offset with modulo PageHeight and undoes PDF_UNITSCALE_H.
     */
    protected float normalisePenY(float yFloat) {
        float rtnValue = (yFloat % app.confidenceLib.bookInfo.PageHeight) / PDF_UNITSCALE_H;
        if (app.debugEnabled) Log.d(TAG, "convert_PenPositionY DB_PositionY: " + yFloat + ", rtnValue: " + rtnValue);

        return rtnValue;
    }

    /**
     * Drops the pending line and rectangle, resumes drawing so the cleared preview shows, then
     * schedules a pause.
     */
    protected void cancelSelection() {
        pauseDrawing();
        LibraryApp.penUp = true;
        LibraryApp.rectPointsBackup.clear();
        LibraryApp.rectPoints.clear();
        resetPenBounds();

        pauseThread(8);
    }

    /**
     * Inverse of normalisePenX for the working page: scales x back by PDF_UNITSCALE_W and adds one
     * PageWidth per column, the column being (workingPage - 1) mod PageCount. Example: PageWidth
     * 1000, PageCount 4, page 2, x 499.8 gives 1000 + 520 = 1520.
     */
    protected float pagePenX(float xFloat) {
        if (app.workingPage - 1 < app.confidenceLib.bookInfo.PageCount) {
            xFloat = app.confidenceLib.bookInfo.PageWidth * (app.workingPage - 1) + (xFloat % app.confidenceLib.bookInfo.PageWidth) * PDF_UNITSCALE_W;
        } else {
            xFloat = app.confidenceLib.bookInfo.PageWidth * ((app.workingPage - 1) - (((app.workingPage - 1) / app.confidenceLib.bookInfo.PageCount) * app.confidenceLib.bookInfo.PageCount)) + (xFloat % app.confidenceLib.bookInfo.PageWidth) * PDF_UNITSCALE_W;
        }

        return xFloat;
    }

    /**
     * Clearing to (0,0) hides the rectangle preview.
     */
    protected void resetRectBounds() {
        rectStart.set(0, 0);
        rectEnd.set(0, 0);
    }

    /**
     * Inverse of normalisePenY: scales y back by PDF_UNITSCALE_H and adds one PageHeight per row,
     * with integer division giving the row.
     */
    protected float pagePenY(float yFloat) {
        yFloat = (app.workingPage - 1) / app.confidenceLib.bookInfo.PageCount * app.confidenceLib.bookInfo.PageHeight + (yFloat % app.confidenceLib.bookInfo.PageHeight) * PDF_UNITSCALE_H;

        return yFloat;
    }

    /**
     * Clearing to (0,0) hides the line preview and blocks commitPenStroke.
     */
    protected void resetPenBounds() {
        penStart.set(0, 0);
        penEnd.set(0, 0);
    }

    /**
     * Every touch restarts the idle count. Touches are consumed but ignored until a translation
     * exists, and the scratch points are created before use. Listeners compare against the scale
     * and translation taken before handling.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        timerCount = 0;
        if (vTranslate == null) {
            return true;
        }
        if (vTranslateStart == null) {
            vTranslateStart = new PointF(0, 0);
        }
        if (lastTranslate == null) {
            lastTranslate = new PointF(0, 0);
        }
        if (pinchCenter == null) {
            pinchCenter = new PointF(0, 0);
        }
        float oldScale = scale;
        lastTranslate.set(vTranslate);

        boolean handled = handleTouch(event);
        fireStateChanged(oldScale, lastTranslate);
        return handled || super.onTouchEvent(event);
    }

    /**
     * Schedules or applies a pause of the draw thread. callerCode names the caller and is only logged,
     * except for 4 and 10. In normal status the pause waits app.viewRestoreDelay, and code 4 then pauses
     * only if more than 15 timer ticks (1.5 s) passed without a touch, so a continuing gesture
     * keeps frames coming. Code 10 or a pending image change pauses at once. Outside normal status
     * only PV playback pauses, and immediately.
     */
    public void pauseThread(final int callerCode) {
        if (app.pdfLibrary.getStatus() == TUPDFLibrary.status_normal) {
            if (callerCode != 10 && !app.imageChanged) {
                try {
                    // Handler() binds to the calling thread's Looper; on a thread without one it
                    // throws, which is caught and logged, and no pause is scheduled.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (app.pdfLibrary.getStatus() == TUPDFLibrary.status_normal) {
                                app.logDebug("pauseThread: " + callerCode + ", timercount: " + timerCount);
                                if ((timerCount > 15 || callerCode != 4) && drawThread != null) {
                                    drawThread.setPaused(true);
                                }
                            }
                        }
                    }, app.viewRestoreDelay);
                } catch (Exception ex) {
                    if (app.debugEnabled)
                        Log.d(TAG, "ex: " + ex.getMessage());
                }
                return;
            }
        } else {
            if (app.pdfLibrary.getStatus() != TUPDFLibrary.status_playingPV) {
                return;
            }
            app.logDebug("pauseThread: " + callerCode);
        }
        drawThread.setPaused(true);
    }

    /**
     * Sets the static base scale to display width / page width: 1080 and 2160 give 0.5. The draw
     * thread must already have a display size.
     */
    public void setBaseScale(float pdfScale) {
        baseScale = drawThread.displayWidth / pdfScale;
    }

    /**
     * Replaces the whole-image decoder with one built from the class by reflection; null is
     * refused.
     */
    protected final void setBitmapDecoderClass(Class<? extends ImageDecoder> bitmapDecoderClass) {
        if (bitmapDecoderClass == null) {
            throw new IllegalArgumentException("Decoder class cannot be set to null");
        }
        this.bitmapDecoderFactory = new ReflectiveDecoderFactory<>(bitmapDecoderClass);
    }

    /**
     * Replaces the whole-image decoder factory; null is refused.
     */
    protected final void setBitmapDecoderFactory(DecoderFactory<? extends ImageDecoder> bitmapDecoderFactory) {
        if (bitmapDecoderFactory == null) {
            throw new IllegalArgumentException("Decoder factory cannot be set to null");
        }
        this.bitmapDecoderFactory = bitmapDecoderFactory;
    }

    /**
     * Switches debug logging and the on-screen debug text for every user of app.
     */
    protected final void setDebug(boolean debug) {
        app.debugEnabled = debug;
    }

    /**
     * Sets the shared highlighter paint colour, which getPenColor also reads.
     */
    protected void setHighlighterColor(int penColor) {
        app.highlightPaint.setColor(penColor);
    }

    /**
     * Loads an image with no preview and no saved state.
     */
    protected final void setImage(ImageSource imageSource) {
        loadImage(imageSource, null, null);
    }

    /**
     * Zooms to baseScale × bookScale around the current centre: the centre's new view position is
     * pushed back to the view middle. Example: centre x 1000, baseScale 0.5, bookScale 2 and a
     * 1080 px view give x = -(1000 - 540) = -460. The next clamp keeps the result within limits.
     */
    protected void setImageScale(float bookScale) {
        // Each frame of the draw thread reads and writes back scale and vTranslate (applyState)
        // while it holds the holder: set them under it too, or the frame can undo the new scale.
        synchronized (surfaceHolder) {
            final PointF sCenter = getCenter();

            float vLeft = -((sCenter.x * baseScale * bookScale) - (getWidth() / 2));
            float vTop = -((sCenter.y * baseScale * bookScale) - (getHeight() / 2));

            scale = baseScale * bookScale;

            vTranslate.x = vLeft;
            vTranslate.y = vTop;
        }

        refreshTiles(true);
    }

    /**
     * Changing it does not re-clamp the current scale; the next applyState does.
     */
    protected final void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Sets minScale to screen dpi / dpi, which only scale type 3 uses.
     */
    protected final void setMaximumDpi(int dpi) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float averageDpi = (metrics.xdpi + metrics.ydpi) / 2;
        setMinScale(averageDpi / dpi);
    }

    protected final void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    /**
     * Sets maxScale to screen dpi / dpi, for example 480 / 160 = 3.
     */
    protected final void setMinimumDpi(int dpi) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float averageDpi = (metrics.xdpi + metrics.ydpi) / 2;
        setMaxScale(averageDpi / dpi);
    }

    /**
     * Accepts only 1 to 4; once ready the new minimum is applied at once.
     */
    protected final void setMinimumScaleType(int scaleType) {
        if (!VALID_SCALE_TYPES.contains(scaleType)) {
            throw new IllegalArgumentException("Invalid scale type: " + scaleType);
        }
        this.scaleType = scaleType;
        if (isReady()) {
            applyState(true);
        }
    }

    /**
     * Capped at the screen's average dpi. Once ready, reset(false) drops the tiles so they are
     * rebuilt with the new sampling.
     */
    protected void setMinimumTileDpi(int minimumTileDpi) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float averageDpi = (metrics.xdpi + metrics.ydpi) / 2;
        this.minimumTileDpi = (int) Math.min(averageDpi, minimumTileDpi);
        if (isReady()) {
            reset(false);
        }
    }

    /**
     * Receives load, ready and error events; null silences them.
     */
    protected void setOnImageEventListener(OnImageEventListener onImageEventListener) {
        this.onImageEventListener = onImageEventListener;
    }

    /**
     * Receives scale and centre changes after touches; null silences them.
     */
    protected void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }

    /**
     * Disabling centres the page at the current scale and, when ready, refreshes tiles for the new
     * view.
     */
    protected final void setPanEnabled(boolean panEnabled) {
        this.panEnabled = panEnabled;
        if (!panEnabled && vTranslate != null) {
            vTranslate.x = (getWidth() / 2) - (scale * (sourceWidth() / 2));
            vTranslate.y = (getHeight() / 2) - (scale * (sourceHeight() / 2));
            if (isReady()) {
                refreshTiles(true);
            }
        }
    }

    /**
     * Accepts only 1 to 3; once ready the new limit is applied at once.
     */
    protected final void setPanLimit(int panLimit) {
        if (!PAN_LIMITS.contains(panLimit)) {
            throw new IllegalArgumentException("Invalid pan limit: " + panLimit);
        }
        this.panLimit = panLimit;
        if (isReady()) {
            applyState(true);
        }
    }

    /**
     * Affects tasks started after this call.
     */
    protected void setParallelLoadingEnabled(boolean parallelLoading) {
        this.parallelLoading = parallelLoading;
    }

    /**
     * Sets the shared pen paint colour, which getPenColor reads for the pen.
     */
    protected void setPenColor(int penColor) {
        app.penPaint.setColor(penColor);
    }

    /**
     * Replaces the region decoder with one built from the class by reflection; null is refused.
     */
    protected final void setRegionDecoderClass(Class<? extends ImageRegionDecoder> regionDecoderClass) {
        if (regionDecoderClass == null) {
            throw new IllegalArgumentException("Decoder class cannot be set to null");
        }
        this.regionDecoderFactory = new ReflectiveDecoderFactory<>(regionDecoderClass);
    }

    /**
     * Replaces the region decoder factory; null is refused.
     */
    protected final void setRegionDecoderFactory(DecoderFactory<? extends ImageRegionDecoder> regionDecoderFactory) {
        if (regionDecoderFactory == null) {
            throw new IllegalArgumentException("Decoder factory cannot be set to null");
        }
        this.regionDecoderFactory = regionDecoderFactory;
    }

    /**
     * A fully transparent colour turns the fill off instead of drawing an invisible rectangle.
     */
    protected final void setTileBackgroundColor(int tileBgColor) {
        if (Color.alpha(tileBgColor) == 0) {
            tileBackgroundPaint = null;
        } else {
            tileBackgroundPaint = new Paint();
            tileBackgroundPaint.setStyle(Paint.Style.FILL);
            tileBackgroundPaint.setColor(tileBgColor);
        }
    }

    /**
     * Disabling makes a two-finger touch end the gesture.
     */
    protected final void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    /**
     * Saves the current centre and scale as pending so the new size keeps the same view. It
     * chooses scale type 2 for landscape and 1 for portrait, and passes the size to the draw
     * thread before anything reads displayWidth. After the first call, with no bitmap the base
     * layer is built with the set tile limits; with a bitmap, baseScale and the highlighter width
     * are worked out again. In both cases it goes back to the minimum scale. A PV start request
     * then resumes drawing and starts playback.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (app.debugEnabled) Log.e("*********", "surfaceChanged()");

        final PointF sCenter = getCenter();

        if (readySent && sCenter != null) {
            this.pendingScale = scale;
            this.pendingCenter = sCenter;
        }

        if (width > height) {
            this.scaleType = 2;
        } else {
            this.scaleType = 1;
        }

        drawThread.setDisplaySize(width, height);

        surfaceToggle = !surfaceToggle;
        if (surfaceToggle) {
            Log.d(TAG, "b_surfaceChange");

            if (bitmap == null) {
                initialiseBaseLayer(new Point(maxTileWidth, maxTileHeight));
                setPendingCenter();
            } else {
                baseScale = drawThread.displayWidth / bitmap.getWidth();
                app.setHighlightPenWidth(10.0f * app.renderScale * baseScale);
                setPendingCenter();
                pauseThread(6);
            }
            surfaceToggle = false;
        }

        if (pdfLibrary.b_isStartPV) {
            pauseDrawing();
            pdfLibrary.startPlayingPV(pdfLibrary.pvFilePath, pdfLibrary.b_isStartPV);
        }
    }

    /**
     * Thread.start on a thread already started throws IllegalThreadStateException, for example
     * when the surface is created again. That case is caught and a fresh thread is made by
     * restartDrawThread.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (app.debugEnabled) Log.e("*********", "surfaceCreated()");

        try {
            if (drawThread == null) {
                drawThread = new DrawThread(mContext, surfaceHolder, this);
            }
            drawThread.start();
        } catch (Exception e) {
            if (app.debugEnabled) Log.e("********", "스레드 시작 시 에러 발생! 스레드를 다시 생성");
            restartDrawThread();
        }
    }

    /**
     * Stops any recording or playback if pen touch is enabled, posts msgSaveStrokes, and resets the
     * status. It then releases the bitmap and the in-memory stroke lists and waits up to one
     * second for the draw thread to finish.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (app.debugEnabled) Log.e("*********", "surfaceDestroyed()");

        if (app.penTouchEnabled) {
            if (LibraryApp.pvAudioManager.bIsRecording) LibraryApp.pvAudioManager.stopRecording();
            else if (LibraryApp.pvAudioManager.bIsPlaying) LibraryApp.pvAudioManager.stopPlaying();
        }

        if (pdfLibrary.getStatus() == TUPDFLibrary.status_normal) {
            Message msg = new Message();
            msg.what = app.msgSaveStrokes;
            msg.arg1 = app.workingPage;
            app.handler.sendMessage(msg);
        }

        app.setStatus(TUPDFLibrary.status_normal);

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        LibraryApp.strokes.clear();
        LibraryApp.undoStrokes.clear();
        drawThread.stopDrawing();
        try {
            // Waits up to one second; if the wait is interrupted the thread is interrupted as
            // well.
            drawThread.join(1000);
        } catch (Exception e) {
            drawThread.interrupt();
        }
    }

    /**
     * Render loop for the surface. It reads and writes the view's fields under the holder lock and
     * sleeps between frames while paused; stopDrawing ends it.
     */
    class DrawThread extends Thread {
        private Canvas mCanvas;
        private float displayWidth;
        private float displayHeight;
        private String TAG = DrawThread.class.getSimpleName();
        private boolean running = true;
        private boolean paused = false;
        private Paint bitmapPaint = new Paint();
        private Paint drawPaint = new Paint();
        private Context context;
        private SurfaceHolder surfaceHolder;
        private TUView view;

        /**
         * Only stores its collaborators and prepares paints; the loop starts with start().
         */
        protected DrawThread(Context context, SurfaceHolder surfaceHolder, TUView view) {
            this.context = context;
            this.surfaceHolder = surfaceHolder;
            this.view = view;

            initPaints();
        }

        /**
         * bitmapPaint filters scaled bitmaps; drawPaint draws the red status and debug text.
         */
        protected void initPaints() {
            Log.d(TAG, "setBitmapPaint");
            if (bitmapPaint == null) {
                bitmapPaint = new Paint();
            }

            bitmapPaint.setFilterBitmap(true);

            if (drawPaint == null) {
                drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }

            drawPaint.setTextSize(30);
            drawPaint.setStrokeWidth(1);
            drawPaint.setColor(Color.RED);
        }

        /**
         * Width read by setBaseScale, surfaceChanged, BitmapLoadTask and handlePan; it stays 0
         * until the first surfaceChanged.
         */
        protected void setDisplaySize(int aWidth, int aHeight) {
            displayWidth = aWidth;
            displayHeight = aHeight;
            if (app.debugEnabled) {
                Log.e("*********", "display_width:" + aWidth + " / display_height:" + aHeight);
            }
        }

        /**
         * notify wakes the loop if it is waiting, so resuming takes effect at once.
         */
        protected void setPaused(boolean paused) {
            synchronized (this) {
                if (app.debugEnabled) Log.d(TAG, "pauseNResume: " + paused);
                this.paused = paused;
                this.notify();
            }
        }

        /**
         * Reports whether the loop is still meant to run, not whether an image is ready.
         */
        protected boolean isReady() {
            return running;
        }

        /**
         * The loop ends after finishing its current frame; notify wakes it if paused so it can see
         * the flag.
         */
        protected void stopDrawing() {
            synchronized (this) {
                if (app.debugEnabled) Log.d(TAG, "stopForever");
                running = false;
                this.notify();
            }
        }

        /**
         * Each pass locks the canvas and, under the holder lock, paints white and waits for sizes
         * and readiness. It builds the tile map if needed, rebuilds stroke paths, applies the
         * pending centre and draws the page, then zoomRatio, the overlays and status text. The
         * canvas is always posted in finally. A continue skips the pause wait, so the loop keeps
         * redrawing until the image is ready.
         */
        @Override
        public void run() {
            while (running) {
                try {
                    mCanvas = surfaceHolder.lockCanvas();
                    synchronized (surfaceHolder) {
                        if (mCanvas != null && view != null) {
                            mCanvas.drawColor(Color.WHITE);
                            if (sWidth == 0 || sHeight == 0 || getWidth() == 0 || getHeight() == 0) {
                                continue;
                            }
                            // A decoder with no tile map gets its base layer here, using the
                            // canvas's real maximum bitmap size.
                            if (tileMap == null && regionDecoder != null) {
                                Log.d(TAG, "initialiseBaseLayer into");
                                initialiseBaseLayer(getMaxBitmapSize(mCanvas));
                            }
                            if (!checkReady()) {
                                continue;
                            }
                            // Saved strokes are drawn first, then unsaved ones, both rebuilt every
                            // frame because they are in view coordinates.
                            buildPenPaths(LibraryApp.undoStrokes);
                            buildPenPaths(LibraryApp.strokes);
                            updateRectBounds(LibraryApp.rectPoints);
                            updatePenBounds(LibraryApp.rectPointsBackup);
                            fitPendingCenter();
                            // Only normal status draws tiles; other statuses draw the single
                            // bitmap if there is one.
                            if (pdfLibrary.getStatus() == TUPDFLibrary.status_normal) {
                                if (tileMap != null && hasRequiredTiles()) {
                                    int sampleSize = Math.min(TUView.this.sampleSize, calculateSampleSize(scale));

                                    // If any visible tile of the needed layer is still missing,
                                    // every layer is drawn; the coarse layers come first in map
                                    // order and fill the gaps under the finer ones.
                                    boolean hasMissingTiles = false;
                                    for (Map.Entry<Integer, List<Tile>> tileMapEntry : tileMap.entrySet()) {
                                        if (tileMapEntry.getKey() == sampleSize) {
                                            for (Tile tile : tileMapEntry.getValue()) {
                                                if (tile.visible && (tile.loading || tile.bitmap == null)) {
                                                    hasMissingTiles = true;
                                                }
                                            }
                                        }
                                    }

                                    for (Map.Entry<Integer, List<Tile>> tileMapEntry : tileMap.entrySet()) {
                                        if (tileMapEntry.getKey() == sampleSize || hasMissingTiles) {
                                            for (Tile tile : tileMapEntry.getValue()) {
                                                sourceToViewRect(tile.sRect, tile.vRect);
                                                if (!tile.loading && tile.bitmap != null) {
                                                    if (tileBackgroundPaint != null) {
                                                        mCanvas.drawRect(tile.vRect, tileBackgroundPaint);
                                                    }
                                                    if (matrix == null) {
                                                        matrix = new Matrix();
                                                    }
                                                    matrix.reset();
                                                    // Maps the decoded tile's pixel corners onto its
                                                    // view rectangle, which stretches a sampled bitmap
                                                    // back to full size.
                                                    setPolygon(srcPoints, 0, 0, tile.bitmap.getWidth(), 0, tile.bitmap.getWidth(), tile.bitmap.getHeight(), 0, tile.bitmap.getHeight());
                                                    setPolygon(dstPoints, tile.vRect.left, tile.vRect.top, tile.vRect.right, tile.vRect.top, tile.vRect.right, tile.vRect.bottom, tile.vRect.left, tile.vRect.bottom);
                                                    matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);
                                                    mCanvas.drawBitmap(tile.bitmap, matrix, bitmapPaint);
                                                }
                                            }
                                        }
                                    }

                                } else if (bitmap != null) {
                                    float xScale = scale, yScale = scale;
                                    // A preview is stretched by source size / preview size: a 1000
                                    // px preview of a 4000 px source is drawn 4 times wider.
                                    if (previewLoaded) {
                                        xScale = scale * ((float) sWidth / bitmap.getWidth());
                                        yScale = scale * ((float) sHeight / bitmap.getHeight());
                                    }

                                    if (matrix == null) {
                                        matrix = new Matrix();
                                    }
                                    matrix.reset();
                                    matrix.postScale(xScale, yScale);
                                    matrix.postTranslate(vTranslate.x, vTranslate.y);
                                    if (tileBackgroundPaint != null) {
                                        if (boundsRect == null) {
                                            boundsRect = new RectF();
                                        }
                                        boundsRect.set(0, 0, previewLoaded ? bitmap.getWidth() : sWidth, previewLoaded ? bitmap.getHeight() : sHeight);
                                        matrix.mapRect(boundsRect);
                                        mCanvas.drawRect(boundsRect, tileBackgroundPaint);
                                    }

                                    // While app.isAutoSave is set, the page bitmap is not drawn;
                                    // the background and overlays still are.
                                    if (!app.isAutoSave) {
                                        mCanvas.drawBitmap(bitmap, matrix, bitmapPaint);
                                    }
                                }
                            } else {
                                if (bitmap != null) {
                                    float xScale = scale, yScale = scale;
                                    if (previewLoaded) {
                                        xScale = scale * ((float) sWidth / bitmap.getWidth());
                                        yScale = scale * ((float) sHeight / bitmap.getHeight());
                                    }

                                    if (matrix == null) {
                                        matrix = new Matrix();
                                    }
                                    matrix.reset();
                                    matrix.postScale(xScale, yScale);
                                    matrix.postTranslate(vTranslate.x, vTranslate.y);
                                    if (tileBackgroundPaint != null) {
                                        if (boundsRect == null) {
                                            boundsRect = new RectF();
                                        }
                                        boundsRect.set(0, 0, previewLoaded ? bitmap.getWidth() : sWidth, previewLoaded ? bitmap.getHeight() : sHeight);
                                        matrix.mapRect(boundsRect);
                                        mCanvas.drawRect(boundsRect, tileBackgroundPaint);
                                    }

                                    if (!app.isAutoSave) {
                                        mCanvas.drawBitmap(bitmap, matrix, bitmapPaint);
                                    }
                                }
                            }

                            // Computed after the page is drawn and before the overlays that use
                            // it.
                            zoomRatio = scale / baseScale;
                            drawDragRect(mCanvas);
                            drawPenLine(mCanvas);
                            drawPenPaths(mCanvas);

                            if (b_PositionFlag && app.debugEnabled) {
                                drawDebugPoints(mCanvas);
                            }

                            if (pdfLibrary.getStatus() == TUPDFLibrary.status_recordPV) {
                                mCanvas.drawText("PV Recode Waiting...", 5, 35, drawPaint);
                            } else if (pdfLibrary.getStatus() == TUPDFLibrary.status_recordingPV) {
                                mCanvas.drawText("PV Recoding...", 5, 35, drawPaint);
                            } else if (pdfLibrary.getStatus() == TUPDFLibrary.status_playingPV) {
                                mCanvas.drawText("PV Playing...", 5, 35, drawPaint);
                            } else if (app.debugEnabled) {
                                mCanvas.drawText("Current Scale: " + String.format(Locale.ENGLISH, "%.2f", zoomRatio), 5, 35, drawPaint);
                                mCanvas.drawText("Page: " + app.workingPage, 5, 65, drawPaint);
                                mCanvas.drawText("Mode: " + app.viewMode, 5, 95, drawPaint);
                            }

                            drawPositions.listClear();
                            debugPoints.clear();
                        }
                    }
                } catch (Exception e) {
                    if (app.debugEnabled) {
                        Log.d(TAG, "run Exception: " + e.getMessage());
                    }
                } finally {
                    if (mCanvas != null && surfaceHolder != null) {
                        surfaceHolder.unlockCanvasAndPost(mCanvas);
                    }
                }

                // Cleared again outside the lock so nothing carries over after a continue or an
                // exception.
                drawPositions.listClear();
                debugPoints.clear();

                if (paused) {
                    try {
                        synchronized (this) {
                            // Checking running inside the lock means a stop that arrives before
                            // the wait does not leave the thread asleep.
                            if (paused && running) wait();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Writes a crop of the page to a PNG file and records it as a crop stroke. It crops the view's
     * bitmap when there is one; otherwise it decodes the whole image and turns transparent pixels
     * white first.
     */
    private class CropImageTask extends AsyncTask<Void, Void, Boolean> {
        private Bitmap bitmap;
        private Exception cropException;
        private boolean cropSuccess = false;
        private int cropX;
        private int cropY;
        private int cropWidth;
        private int cropHeight;
        private File cropFile;
        private final WeakReference<TUView> viewRef;
        private final WeakReference<Context> contextRef;
        private final WeakReference<DecoderFactory<? extends ImageDecoder>> cropFactoryRef;
        private final Uri cropUri;

        /**
         * The crop is in page-image pixels; the file is created when the task runs.
         */
        CropImageTask(TUView view, Context context, DecoderFactory<? extends ImageDecoder> cropFactory, Uri source, int cropX, int cropY, int cropWidth, int cropHeight, String filePath) {
            this.cropX = cropX;
            this.cropY = cropY;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
            this.cropFile = new File(filePath);

            this.viewRef = new WeakReference<>(view);
            this.contextRef = new WeakReference<>(context);
            this.cropFactoryRef = new WeakReference<>(cropFactory);
            this.cropUri = source;
            Log.d(TAG, "CropImageTask X: " + cropX + ",Y: " + cropY + ", Width: " + cropWidth + ", Height: " + cropHeight + ", Path: " + filePath);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                Context context = contextRef.get();
                DecoderFactory<? extends ImageDecoder> cropFactory = cropFactoryRef.get();
                if (context != null && cropFactory != null) {
                    if (viewRef.get().bitmap == null) {
                        bitmap = cropFactory.make().decode(context, cropUri);

                        int it, pixels[];
                        int imageWidth = bitmap.getWidth();
                        int imageHeight = bitmap.getHeight();
                        pixels = new int[imageWidth * imageHeight];
                        bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

                        for (it = 0; it < pixels.length; it++)
                            if (pixels[it] == Color.TRANSPARENT) {
                                pixels[it] = Color.WHITE;
                            }
                        bitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                    } else {
                        bitmap = viewRef.get().bitmap;
                    }

                    // The quality value 0 is ignored for PNG, which is lossless.
                    FileOutputStream fout = new FileOutputStream(cropFile);
                    try {
                        Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight).compress(Bitmap.CompressFormat.PNG, 0, fout);
                    } finally {
                        fout.close();
                    }
                    cropSuccess = true;
                    Log.d(TAG, "CropRectImage Complete");
                }
            } catch (Exception e) {
                app.notifyViewEvent(ConfidenceViewEventList.CROP_IMAGE_FAILED);
                Log.e(TAG, "Failed to load bitmap", e);
                cropException = e;
            } catch (OutOfMemoryError e) {
                app.notifyViewEvent(ConfidenceViewEventList.CROP_IMAGE_FAILED);
                Log.e(TAG, "Failed to load bitmap - OutOfMemoryError", e);
                cropException = new RuntimeException(e);
            } finally {
                // Returning from finally means the result is always cropSuccess, and failures have
                // already been reported as CROP_IMAGE_FAILED.
                return cropSuccess;
            }
        }

        /**
         * On success it adds a crop stroke with the file path and two corner points (in book
         * coordinates when a book is selected), asks the app to save strokes for the working page,
         * reloads saved strokes for drawing and reports CROP_IMAGE_COMPLETE.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            TUView view = viewRef.get();
            if (view != null && success) {
                PenStroke stroke = new PenStroke();
                stroke.penType = TUPDFLibrary.penType_Crop;
                stroke.penWidth = (byte) LibraryApp.penWidth;
                stroke.page = app.workingPage;
                stroke.dateTime = app.currentTimeString();
                stroke.imagePath = cropFile.getAbsolutePath();

                LibraryApp.strokes.add(stroke);

                PositionPoint startPoint, endPoint;
                if (!TextUtils.isEmpty(app.confidenceLib.getSelectBookTitle())) {
                    // The corners go through the working page's book offset and back, as in the
                    // rest of the stroke code.
                    startPoint = new PositionPoint(normalisePenX(pagePenX(cropX)), normalisePenY(pagePenY(cropY)), true, 0);
                    endPoint = new PositionPoint(normalisePenX(pagePenX((float) cropX + cropWidth)), normalisePenY(pagePenY((float) cropY + cropHeight)), false, 0);
                } else {
                    // Without a selected book there are no book pages to map to (pagePenY would
                    // divide by a page count of 0), so the corners stay as cropped.
                    startPoint = new PositionPoint(cropX, cropY, true, 0);
                    endPoint = new PositionPoint(cropX + cropWidth, cropY + cropHeight, false, 0);
                }
                LibraryApp.strokes.get(LibraryApp.strokes.size() - 1).points.add(startPoint);
                LibraryApp.strokes.get(LibraryApp.strokes.size() - 1).points.add(endPoint);

                Message msg = new Message();
                msg.what = app.msgSaveStrokes;
                msg.arg1 = app.workingPage;
                app.handler.sendMessage(msg);
                LibraryApp.undoStrokes = LibraryApp.positionDatabase.loadPositions(app.confidenceLib.getSelectBookTitle(), app.workingPage);
                app.notifyViewEvent(ConfidenceViewEventList.CROP_IMAGE_COMPLETE);
            }
        }
    }

    /**
     * Listener whose methods do nothing, for subclasses that need only some callbacks.
     */
    protected static class DefaultOnStateChangedListener implements OnStateChangedListener {

        @Override
        public void onCenterChanged(PointF newCenter) {
        }

        @Override
        public void onScaleChanged(float newScale) {
        }
    }

    /**
     * Callbacks fired from onTouchEvent when a touch changed the scale or the centre.
     */
    protected interface OnStateChangedListener {
        void onCenterChanged(PointF newCenter);

        void onScaleChanged(float newScale);
    }

    /**
     * Listener whose methods do nothing, for subclasses that need only some callbacks.
     */
    protected static class DefaultOnImageEventListener implements OnImageEventListener {

        @Override
        public void onImageLoadError(Exception e) {
        }

        @Override
        public void onImageLoaded() {
        }

        @Override
        public void onPreviewLoadError(Exception e) {
        }

        @Override
        public void onPreviewReleased() {
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onTileLoadError(Exception e) {
        }
    }

    /**
     * Callbacks for loading, readiness, preview release and decode errors; all run on the main
     * thread from task results or view methods.
     */
    protected interface OnImageEventListener {

        void onImageLoadError(Exception e);

        void onImageLoaded();

        void onPreviewLoadError(Exception e);

        void onPreviewReleased();

        void onReady();

        void onTileLoadError(Exception e);
    }

    /**
     * Lists indexed together: entry i of each one describes the same path. buildPenPaths fills
     * them and drawPenPaths reads them.
     */
    protected class drawPositionList {
        public ArrayList<Path> mPaths;
        public ArrayList<Float> mStrokes;
        public ArrayList<Integer> mColors;
        public ArrayList<Byte> mPenType;
        public ArrayList<Byte> mPenWidth;

        drawPositionList() {
            mPaths = new ArrayList<>();
            mStrokes = new ArrayList<>();
            mColors = new ArrayList<>();
            mPenType = new ArrayList<>();
            mPenWidth = new ArrayList<>();
        }

        public void listClear() {
            mPaths.clear();
            mStrokes.clear();
            mColors.clear();
            mPenType.clear();
            mPenWidth.clear();
        }
    }

    /**
     * A scale and translation pair that limitTranslate clamps in place.
     */
    private static class ScaleCenter {
        private float scale;
        private PointF center;

        private ScaleCenter(float scale, PointF center) {
            this.scale = scale;
            this.center = center;
        }
    }

    /**
     * One region of the source at one sample size. sRect is in source pixels and fileSRect is the
     * same area moved by sRegion for decoding. vRect is worked out again every frame. loading
     * stops refreshTiles from queueing the tile twice.
     */
    private static class Tile {
        private Rect sRect;
        private int sampleSize;
        private Bitmap bitmap;
        private boolean loading;
        private boolean visible;
        private Rect vRect;
        private Rect fileSRect;
    }

    /**
     * Decodes the whole image (or the preview) off the main thread, turns transparent pixels white
     * and sets the static baseScale and highlighter width from the display width. Success returns
     * 0 and hands the bitmap to the view; failure puts workingPage back to lastPage and reports
     * PAGE_CHANGE_FAILED.
     */
    private static class BitmapLoadTask extends AsyncTask<Void, Void, Integer> {
        private Bitmap bitmap;
        private Exception exception;
        private final WeakReference<TUView> viewRef;
        private final WeakReference<Context> contextRef;
        private final WeakReference<DecoderFactory<? extends ImageDecoder>> decoderFactoryRef;
        private final Uri source;
        private final boolean preview;

        BitmapLoadTask(TUView view, Context context, DecoderFactory<? extends ImageDecoder> decoderFactory, Uri source, boolean preview) {
            this.viewRef = new WeakReference<>(view);
            this.contextRef = new WeakReference<>(context);
            this.decoderFactoryRef = new WeakReference<>(decoderFactory);
            this.source = source;
            this.preview = preview;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                String sourceUri = source.toString();
                Context context = contextRef.get();
                DecoderFactory<? extends ImageDecoder> decoderFactory = decoderFactoryRef.get();
                TUView view = viewRef.get();

                if (context != null && decoderFactory != null && view != null) {
                    view.logDebug("BitmapLoadTask.doInBackground");
                    bitmap = decoderFactory.make().decode(context, source);
                    final int imageWidth = bitmap.getWidth();
                    final int imageHeight = bitmap.getHeight();
                    // The optional row pass works on one row at a time; the whole-image pass below
                    // runs in any case.
                    if (view.convertTransparency) {
                        Log.d(TAG, "b_ConvertTransparencyToWhite");

                        int it, pixels[];
                        pixels = new int[imageWidth];
                        for (int y = 0; y < imageHeight; y++) {
                            bitmap.getPixels(pixels, 0, imageWidth, 0, y, imageWidth, 1);
                            for (it = 0; it < pixels.length; it++)
                                if (pixels[it] == Color.TRANSPARENT) {
                                    pixels[it] = Color.WHITE;
                                }
                            bitmap.setPixels(pixels, 0, imageWidth, 0, y, imageWidth, 1);
                        }
                    }

                    // Needs the draw thread to already have a display size, or baseScale becomes
                    // 0.
                    baseScale = view.drawThread.displayWidth / bitmap.getWidth();
                    view.app.setHighlightPenWidth(10.0f * view.app.renderScale * baseScale);

                    int it, pixels[];
                    pixels = new int[imageWidth * imageHeight];
                    bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                    for (it = 0; it < pixels.length; it++)
                        if (pixels[it] == Color.TRANSPARENT) {
                            pixels[it] = Color.WHITE;
                        }
                    bitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

                    view.logDebug("bitmap width: " + bitmap.getWidth());

                    return 0;
                }
            } catch (Exception e) {
                viewRef.get().app.workingPage = viewRef.get().app.lastPage;
                viewRef.get().app.notifyViewEvent(ConfidenceViewEventList.PAGE_CHANGE_FAILED);
                Log.e(TAG, "Failed to load bitmap", e);
                exception = e;
            } catch (OutOfMemoryError e) {
                viewRef.get().app.workingPage = viewRef.get().app.lastPage;
                viewRef.get().app.notifyViewEvent(ConfidenceViewEventList.PAGE_CHANGE_FAILED);
                Log.e(TAG, "Failed to load bitmap - OutOfMemoryError", e);
                exception = new RuntimeException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            TUView view = viewRef.get();
            if (view != null) {
                // A result of null means nothing was decoded; an exception is then reported as a
                // preview or image error.
                if (bitmap != null && result != null) {
                    if (preview) {
                        view.onPreviewLoaded(bitmap);
                    } else {
                        view.onBitmapLoaded(bitmap, false);
                    }
                } else if (exception != null && view.onImageEventListener != null) {
                    if (preview) {
                        view.onImageEventListener.onPreviewLoadError(exception);
                    } else {
                        view.onImageEventListener.onImageLoadError(exception);
                    }
                    view.app.notifyViewEvent(ConfidenceViewEventList.PAGE_CHANGE_FAILED);
                }
            }
        }
    }

    /**
     * Decodes one tile in the background; the constructor marks the tile as loading before the
     * task is queued.
     */
    private static class TileLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private Exception exception;
        private final WeakReference<TUView> viewRef;
        private final WeakReference<ImageRegionDecoder> decoderRef;
        private final WeakReference<Tile> tileRef;

        TileLoadTask(TUView view, ImageRegionDecoder decoder, Tile tile) {
            this.viewRef = new WeakReference<>(view);
            this.decoderRef = new WeakReference<>(decoder);
            this.tileRef = new WeakReference<>(tile);
            tile.loading = true;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                TUView view = viewRef.get();
                ImageRegionDecoder decoder = decoderRef.get();
                Tile tile = tileRef.get();

                // A tile that is no longer visible is skipped and its loading flag cleared, so a
                // later refresh can queue it again.
                if (decoder != null && tile != null && view != null && decoder.isReady() && tile.visible) {
                    view.logDebug("TileLoadTask.doInBackground, tile.sRect=%s, tile.sampleSize=%d", tile.sRect, tile.sampleSize);

                    // Decodes under decoderLock so reset cannot recycle the decoder during the
                    // decode.
                    synchronized (view.decoderLock) {
                        view.copyRect(tile.sRect, tile.fileSRect);
                        if (view.sRegion != null) {
                            tile.fileSRect.offset(view.sRegion.left, view.sRegion.top);
                        }

                        Bitmap bitmap = decoder.decodeRegion(tile.fileSRect, tile.sampleSize);

                        int it, pixels[];
                        int imageWidth = bitmap.getWidth(), imageHeight = bitmap.getHeight();
                        pixels = new int[imageWidth * imageHeight];
                        bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

                        for (it = 0; it < pixels.length; it++)
                            if (pixels[it] == Color.TRANSPARENT)
                                pixels[it] = Color.WHITE;

                        bitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

                        return bitmap;
                    }
                } else if (tile != null) {
                    tile.loading = false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to decode tile", e);
                exception = e;
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Failed to decode tile - OutOfMemoryError", e);
                exception = new RuntimeException(e);
            }
            return null;
        }

        /**
         * Stores the bitmap and clears loading, then checks whether the base layer is complete so
         * the full bitmap can be released. It reports PAGE_CHANGE_COMPLETE for each tile that
         * arrives.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            TUView view = viewRef.get();
            Tile tile = tileRef.get();
            if (view != null && tile != null) {
                if (bitmap != null) {
                    Log.d(TAG, "TileLoadTask tile.sRect= " + String.valueOf(tile.sRect));
                    Log.d(TAG, "TileLoadTask Bitmap Size Width: " + bitmap.getWidth() + ", Height: " + bitmap.getHeight());
                    tile.bitmap = bitmap;
                    tile.loading = false;
                    view.releaseBitmapIfTiled();
                    view.app.setImageChangeFlag(false);
                    view.app.notifyViewEvent(ConfidenceViewEventList.PAGE_CHANGE_COMPLETE);
                } else if (exception != null && view.onImageEventListener != null) {
                    view.onImageEventListener.onTileLoadError(exception);
                }
            }
        }
    }

    /**
     * Opens the region decoder in the background and returns the source size.
     */
    private static class TilesInitTask extends AsyncTask<Void, Void, int[]> {
        private ImageRegionDecoder decoder;
        private Exception exception;
        private final WeakReference<TUView> viewRef;
        private final WeakReference<Context> contextRef;
        private final WeakReference<DecoderFactory<? extends ImageRegionDecoder>> decoderFactoryRef;
        private final Uri source;

        TilesInitTask(TUView view, Context context, DecoderFactory<? extends ImageRegionDecoder> decoderFactory, Uri source) {
            this.viewRef = new WeakReference<>(view);
            this.contextRef = new WeakReference<>(context);
            this.decoderFactoryRef = new WeakReference<>(decoderFactory);
            this.source = source;
        }

        /**
         * Hands the decoder and size to the view only when all three values arrived; otherwise
         * reports the load error.
         */
        @Override
        protected void onPostExecute(int[] xyOrientation) {
            TUView view = viewRef.get();
            if (view != null) {
                view.logDebug("TilesInitTask.onPostExecute");
                if (decoder != null && xyOrientation != null && xyOrientation.length == 3) {
                    view.onTilesInitialised(decoder, xyOrientation[0], xyOrientation[1]);
                } else if (exception != null && view.onImageEventListener != null) {
                    view.onImageEventListener.onImageLoadError(exception);
                }
            }
        }

        @Override
        protected int[] doInBackground(Void... params) {
            try {
                String sourceUri = source.toString();
                Context context = contextRef.get();
                DecoderFactory<? extends ImageRegionDecoder> decoderFactory = decoderFactoryRef.get();
                TUView view = viewRef.get();
                if (context != null && decoderFactory != null && view != null) {
                    view.logDebug("TilesInitTask.doInBackground");
                    decoder = decoderFactory.make();

                    Point dimensions = decoder.init(context, source);
                    int sWidth = dimensions.x;
                    int sHeight = dimensions.y;

                    // With an sRegion, its size is the source size, and TileLoadTask adds its
                    // offset when decoding.
                    if (view.sRegion != null) {
                        sWidth = view.sRegion.width();
                        sHeight = view.sRegion.height();
                    }

                    // The third value is always 0; onPostExecute only checks that there are three
                    // values.
                    return new int[]{sWidth, sHeight, 0};
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to initialise bitmap decoder", e);
                this.exception = e;
            }
            return null;
        }
    }
}

// Stand-in for the host, not product code: on a device the window system gives a SurfaceView a
// surface and tells its SurfaceHolder.Callbacks about it; Robolectric gives none. This Robolectric
// shadow of SurfaceView makes the surface a Bitmap of the view's size: it fires surfaceCreated and
// surfaceChanged once the attached view has a size (and surfaceChanged again when the size changes),
// surfaceDestroyed when it is detached, and holder.lockCanvas() returns a Canvas over the Bitmap.
package kr.co.talrivo.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView surfaceView;

    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();

    private final ViewTreeObserver.OnPreDrawListener sizeWatcher = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            holder.resize(surfaceView.getWidth(), surfaceView.getHeight());
            return true;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        surfaceView.getViewTreeObserver().addOnPreDrawListener(sizeWatcher);
        holder.resize(surfaceView.getWidth(), surfaceView.getHeight());
    }

    @Implementation
    protected void onDetachedFromWindow() {
        surfaceView.getViewTreeObserver().removeOnPreDrawListener(sizeWatcher);
        holder.destroy();
        reflector(SurfaceViewReflector.class, surfaceView).onDetachedFromWindow();
    }

    /** A copy of the surface as last posted, or null while there is no surface. */
    public Bitmap getFrame() {
        return holder.copy();
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }

    /** The surface: a Bitmap that one thread at a time draws on between lockCanvas and unlockCanvasAndPost. */
    private static class BitmapSurfaceHolder implements SurfaceHolder {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private final ReentrantLock lock = new ReentrantLock();
        private volatile Bitmap surface;
        private int format = PixelFormat.RGB_565;
        private int fixedWidth;
        private int fixedHeight;
        private boolean creating;

        void resize(int viewWidth, int viewHeight) {
            int width = fixedWidth > 0 ? fixedWidth : viewWidth;
            int height = fixedHeight > 0 ? fixedHeight : viewHeight;
            if (width <= 0 || height <= 0) return;
            Bitmap old = surface;
            if (old != null && old.getWidth() == width && old.getHeight() == height) return;
            lock.lock();
            try {
                surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } finally {
                lock.unlock();
            }
            if (old == null) {
                creating = true;
                for (Callback callback : callbacks) {
                    callback.surfaceCreated(this);
                }
            }
            for (Callback callback : callbacks) {
                callback.surfaceChanged(this, format, width, height);
            }
            creating = false;
        }

        void destroy() {
            if (surface == null) return;
            for (Callback callback : callbacks) {
                callback.surfaceDestroyed(this);
            }
            lock.lock();
            try {
                surface = null;
            } finally {
                lock.unlock();
            }
        }

        Bitmap copy() {
            lock.lock();
            try {
                return surface == null ? null : surface.copy(Bitmap.Config.ARGB_8888, false);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public Canvas lockCanvas() {
            lock.lock();
            if (surface == null) {
                lock.unlock();
                return null;
            }
            return new Canvas(surface);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rectangle is ignored, and the Canvas covers the whole bitmap unclipped,
            // whereas Android's SurfaceView holder clips the canvas to the dirty rectangle.
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return creating;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
            fixedWidth = width;
            fixedHeight = height;
        }

        @Override
        public void setSizeFromLayout() {
            fixedWidth = 0;
            fixedHeight = 0;
        }

        @Override
        public void setFormat(int format) {
            // The format is only passed on to surfaceChanged. The bitmap stays ARGB_8888, whereas
            // Android's SurfaceView recreates its surface in the requested format.
            this.format = format;
        }

        /**
         * Empty here, whereas Android's SurfaceView holder sets keepScreenOn on the view.
         */
        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Rect getSurfaceFrame() {
            Bitmap current = surface;
            return current == null ? new Rect() : new Rect(0, 0, current.getWidth(), current.getHeight());
        }

        @Override
        public Surface getSurface() {
            // Returns null, whereas Android's SurfaceView holder returns its Surface object.
            return null;
        }
    }
}

/*
 * Stands in for an OpenGL view in a screenshot by painting the view's current pixels onto this
 * view's canvas. onDraw queues a pixel read on the source view's GL thread, where the source's EGL
 * context is current; the read's callback then draws the bitmap or logs the error. Both callback
 * paths set a shared flag and notify the lock that onDraw waits on, so onDraw never returns before
 * the copied pixels are on the canvas.
 */
package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.utils.ScreenshotUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceCapture extends GLSurfaceView {
    private GLSurfaceView source;
    private final Object lock = new Object();

    public GLSurfaceCapture(Context context) {
        super(context);
    }

    public GLSurfaceCapture(Context context, GLSurfaceView source) {
        super(context);
        this.source = source;
    }

    /**
     * Only errors raised while queueing are caught here. The read itself runs later on the GL
     * thread and reports through the callback.
     */
    private void copyFromSource(final GLSurfaceView source, final GlCaptureCallback callback) {
        try {
            source.queueEvent(new Runnable() {

                public void run() {
                    EGL10 egl = (EGL10) EGLContext.getEGL();
                    GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                    // The read covers the source's full width and height from the origin, using
                    // its size at the moment the event runs.
                    Bitmap snapshotBitmap = ScreenshotUtils.readPixels(0, 0, source.getWidth(), source.getHeight(), gl);

                    if (snapshotBitmap == null)
                        callback.onError("createBitmapFromGLSurface returned null");
                    else
                        callback.onBitmap(snapshotBitmap);
                }
            });
        } catch (Exception e) {
            callback.onError("drawGLSurfaceViewOnTheCanvas Exception, " + e.getMessage());
        } catch (OutOfMemoryError e) {
            callback.onError("drawGLSurfaceViewOnTheCanvas OutOfMemoryError, " + e.getMessage());
        }
    }

    public void setSource(GLSurfaceView source) {
        this.source = source;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // For a source with no size, nothing is queued and no wait takes place.
        if (source.getWidth() <= 0 || source.getHeight() <= 0) {
            return;
        }

        // A one-element array lets the anonymous callbacks set a flag that the waiting loop reads
        // under the same lock.
        final boolean[] done = new boolean[1];
        copyFromSource(source, new GlCaptureCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                canvas.drawBitmap(bitmap, new Matrix(), new Paint());

                synchronized(lock) {
                    done[0] = true;
                    lock.notify();
                }
            }

            @Override
            public void onError(String error) {
                Log.d(Constants.LOG_TAG, error);

                synchronized(lock) {
                    done[0] = true;
                    lock.notify();
                }
            }
        });

        // This blocks the drawing thread until the GL thread reports, unless it has already. The wait
        // has no timeout, and an interrupt just ends it.
        synchronized (lock) {
            try {
                // Rechecking the flag means a callback that finished before wait, or a spurious
                // wake-up, neither strands the thread nor releases it early.
                while (!done[0])
                    lock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public static interface GlCaptureCallback {
        void onBitmap(Bitmap bitmap);
        void onError(String error);
    }
}

/*
 * Captures GL-rendered content by finding the first view under the top window that is an instance
 * of a given player class. It then queues a pixel-read task on that view's render queue, which it
 * finds by reflection, so the read runs on the GL thread. drawViews passes the whole capture to
 * the fallback provider when the class is null or no such view exists. A new read is queued only
 * once isReady() reports the previous task done. Frames reach the sink through onPixelFrame
 * together with the read time.
 */
package com.lanviza.screenshot;

import android.app.Activity;
import android.view.View;

import com.lanviza.session2.ActivityTracker;
import com.lanviza.utils.Sanitizer;
import com.lanviza.utils.ViewUtils;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GlViewCapturer implements ScreenshotProvider {
	private final Class unityPlayerClass;
	private final ActivityTracker activityProvider;
	private final ScreenshotProvider fallback;
	/**
	 * Last task handed to a render queue; null until the first read is queued.
	 */
	private PixelReadTask pendingRead = null;

	// Receives the pixel frames read by tasks that are enqueued on the
	// GL view's render queue, since glReadPixels must run on the GL thread.
	private final ScreenshotSink listener;
	
	private static class PixelReadTask implements Runnable {
		private final IntBuffer buffer;
		private final int width;
		private final int height;
		private int[] pixels;
		private ScreenshotSink listener;
		/**
		 * Written on the GL thread in run() and read from the drawing thread through isDone(),
		 * hence volatile; it clears only after the sink callback returns.
		 */
		private volatile boolean pending = true;

		public PixelReadTask(int[] pixels, IntBuffer buffer, int width, int height, ScreenshotSink listener) {
			this.buffer = buffer;
			this.pixels = pixels;
			this.listener = listener;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			final long start = System.currentTimeMillis();
			EGL10 egl = (EGL10) EGLContext.getEGL();
			GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
			// buffer wraps the pixels array, so the read fills the same array that is handed to
			// the frame below.
			gl.glReadPixels(0,0,width,height,GL10.GL_RGBA,GL10.GL_UNSIGNED_BYTE, buffer);
			EventListener frame = new EventListener(pixels, width, height); 
			// elapsed covers only the GL read and building the frame, not the time spent waiting
			// in the render queue.
			final long elapsed = System.currentTimeMillis() - start;
			listener.onPixelFrame(frame, elapsed);
			pending = false;
		}

		public boolean isDone() {
			return !pending;
		}
	}

	public GlViewCapturer(Class unityPlayerClass, ActivityTracker activityProvider, ScreenshotProvider fallback, ScreenshotSink listener) {
		this.unityPlayerClass = unityPlayerClass;
		this.activityProvider = activityProvider;
		this.listener = listener;
		this.fallback = fallback;
	}

	private boolean isReady() {
		return pendingRead == null || pendingRead.isDone();
	}

	@SuppressWarnings("unchecked")
	private void enqueueRead(View view, ScreenshotSink listener) {
		ConcurrentLinkedQueue<PixelReadTask> renderQueue = null;
		// Scans only fields declared on the view's own class, not its superclasses; if several
		// match, the last one wins. When none matches or access fails, nothing is queued and
		// pendingRead keeps its previous task.
		for (Field f : view.getClass().getDeclaredFields()) {
			if (f.getType().getName().equals(Sanitizer.RENDER_QUEUE_TYPE)) {
				f.setAccessible(true);
				try {
					renderQueue = (ConcurrentLinkedQueue<PixelReadTask>) f.get(view);
				} catch (IllegalAccessException ex) {}
			}
		}

		if (renderQueue != null) {
			// One int per pixel, so a 1080×1920 view gives 2,073,600 ints, each filled by four
			// RGBA bytes.
			final int[] pixels = new int[view.getWidth() * view.getHeight()];
			IntBuffer buffer = IntBuffer.wrap(pixels);
			buffer.position(0);
			pendingRead = new PixelReadTask(pixels,buffer,view.getWidth(), view.getHeight(), listener);
            renderQueue.add(pendingRead);
		}
	}

	private View findTopView(View[] rootViews) {
		View result;

		// Only use the current activity if it exists _and_ its decor view is shown.
		// Otherwise fall back to rootViews[0].
		Activity act = activityProvider.getCurrentActivity();
		// The assignment inside the condition fetches the decor view once and tests isShown on
		// that same view.
		if (act != null && (result = act.getWindow().getDecorView()).isShown()) {
			return result;
		} else {
			// Relies on rootViews being non-empty, which capture() ensures by returning early
			// otherwise.
			return rootViews[0];
		}
	}

	@Override
	public void drawViews(View[] rootViews) {
		if (unityPlayerClass==null) {
			fallback.drawViews(rootViews);
			return;
		}

		View root = findTopView(rootViews);

		// Skip while a previous read is still pending.
		if (!isReady()) {
			return;
		}

		// Only the first matching view is read; when none is found under root, the fallback gets
		// all root views.
		List<View> found = ViewUtils.findInstances(root, unityPlayerClass);

		if (found.isEmpty()) {
			fallback.drawViews(rootViews);
		} else  {
			View glSurface = found.get(0);
			enqueueRead(glSurface, listener);
		}
	}
}

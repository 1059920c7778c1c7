/*
 * Wraps a SurfaceHolder so that drawing goes to an offscreen bitmap whose last frame can be
 * painted elsewhere. Every call except the lock and unlock pair is forwarded unchanged. lockCanvas
 * locks the real surface, keeps its canvas, and hands out a canvas over a new ARGB bitmap of the
 * same size; unlockCanvasAndPost copies that bitmap onto the kept canvas and posts it. The bitmap
 * survives posting, so drawBufferOnto can repeat the latest frame until the next lock replaces it.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class BufferedSurfaceHolder implements SurfaceHolder {
	
	private SurfaceHolder delegate = null;
	private Canvas hardwareCanvas = null;
	private Canvas bufferCanvas = null;
	private Bitmap buffer = null;

	private static int creationCount = 0;
	
	public BufferedSurfaceHolder(SurfaceHolder delegate) {
		this.delegate = delegate;
	}
	@Override
	public void addCallback(Callback callback) {
		this.delegate.addCallback(callback);
	}
	@Override
	public void removeCallback(Callback callback) {
		this.delegate.removeCallback(callback);
	}
	@Override
	public boolean isCreating() {
		return this.delegate.isCreating();
	}
	@Override
	@Deprecated
	public void setType(int type) {
		this.delegate.setType(type);
	}
	@Override
	public void setFixedSize(int width, int height) {
		this.delegate.setFixedSize(width, height);
	}
	@Override
	public void setSizeFromLayout() {
		this.delegate.setSizeFromLayout();
	}
	@Override
	public void setFormat(int format) {
		this.delegate.setFormat(format);
	}
	@Override
	public void setKeepScreenOn(boolean screenOn) {
		this.delegate.setKeepScreenOn(screenOn);
	}
	@Override
	public Canvas lockCanvas() {
		hardwareCanvas = this.delegate.lockCanvas();
		if (hardwareCanvas == null){ return null; }
		
		try {

			// If the bitmap cannot be allocated, drawing goes straight to the real canvas, and
			// unlockCanvasAndPost then posts that canvas directly because it is not the buffer
			// canvas.
			buffer = Bitmap.createBitmap(hardwareCanvas.getWidth(), hardwareCanvas.getHeight(), Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(buffer);
			return bufferCanvas;

		} catch (Exception e) {
			return hardwareCanvas;
		} catch (OutOfMemoryError e) {
			return hardwareCanvas;
		}
	}
	@Override
	public Canvas lockCanvas(Rect dirty) {
		hardwareCanvas = this.delegate.lockCanvas(dirty);
		// A null canvas from the delegate makes getWidth throw, and the catch turns that into a
		// null return.
		try {
			buffer = Bitmap.createBitmap(hardwareCanvas.getWidth(), hardwareCanvas.getHeight(), Bitmap.Config.ARGB_8888);
			
			bufferCanvas = new Canvas(buffer);
			return bufferCanvas;
	
		} catch (Exception e) {
			return hardwareCanvas;
		} catch (OutOfMemoryError e) {
			return hardwareCanvas;
		}
	}
	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		// This is an identity check: only the canvas handed out by the latest lock is copied over,
		// and any other canvas is posted as given.
		if (canvas == this.bufferCanvas) {
			hardwareCanvas.drawBitmap(this.buffer, new Matrix(), new Paint());
			this.delegate.unlockCanvasAndPost(hardwareCanvas);
		} else {
			this.delegate.unlockCanvasAndPost(canvas);
		}
	}
	@Override
	public Rect getSurfaceFrame() {
		return this.delegate.getSurfaceFrame();
	}
	@Override
	public Surface getSurface() {
		return this.delegate.getSurface();
	}
	public void drawBufferOnto(Canvas target) {
		if (this.buffer != null) {
			target.drawBitmap(this.buffer, new Matrix(), new Paint());
		}
	}
	
}

package com.lanviza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Proxy;

/**
 * A host's surface view of the class the capturer looks for: it draws through its own holder,
 * whose canvas, unlike a test surface's, can be drawn on.
 */
public class BufferedSurfaceView extends SurfaceView {
	/**
	 * lockCanvas returns a canvas over a new ARGB_8888 bitmap of the view's current size; every
	 * other call returns null. A width or height of 0 makes createBitmap throw, so the view must
	 * have a size before paint.
	 */
	private SurfaceHolder mSurfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("lockCanvas")
					? new Canvas(Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888)) : null);

	public BufferedSurfaceView(Context context) {
		super(context);
	}

	public void paint(int color) {
		Canvas canvas = mSurfaceHolder.lockCanvas();
		canvas.drawColor(color);
		mSurfaceHolder.unlockCanvasAndPost(canvas);
	}
}

/*
 * Pairs a captured bitmap with the view tree report that describes it; either one may be null.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;

import com.lanviza.utils.ViewNode;

public class CaptureResult {

	private Bitmap bitmap = null;
	private ViewNode report = null;
	
	public CaptureResult(Bitmap bitmap, ViewNode report) {
		this.bitmap = bitmap;
		this.report = report;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public ViewNode getReport() {
		return report;
	}
	
}

/*
 * Resizes the board's drawing layer to a given width and height by rewriting its layout params and
 * asking for a new layout. DrawingSizeListener posts it, so it runs later on the UI thread rather
 * than inside the layout callback.
 */
package com.lanviza.activities.feedback;

import android.util.Log;

import com.lanviza.Constants;

class DrawingResizeTask implements Runnable {
    final DrawingSizeListener sizeListener;
    final int width;
    final int height;

    DrawingResizeTask(
            DrawingSizeListener sizeListener,
            int width,
            int height
    ) {
        this.sizeListener = sizeListener;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        Log.d(Constants.LOG_TAG, "run: set new LayoutParams");
        sizeListener.layout.drawingView.getLayoutParams().width = width;
        sizeListener.layout.drawingView.getLayoutParams().height = height;
        sizeListener.layout.drawingView.requestLayout();
    }
}

/*
 * Watches the screenshot image's layout. The first time the image has a positive size, it gives
 * the drawing layer a bitmap of that size and posts a task that makes the layer the same size.
 */
package com.lanviza.activities.feedback;

import android.view.View;

class DrawingSizeListener implements View.OnLayoutChangeListener {
    final DrawingBoardLayout layout;
    /**
     * True until the first sizing runs; later layout changes are ignored.
     */
    boolean sized;

    DrawingSizeListener(DrawingBoardLayout layout) {
        this.layout = layout;
        sized = true;
    }

    @Override
    public void onLayoutChange(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom
    ) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (sized && width > 0 && height > 0) {
            sized = false;
            layout.drawingView.initBitmap(width, height);

            // size the drawing view to match the image once it has been laid out
            layout.drawingView.post(new DrawingResizeTask(this, width, height));
        }
    }

}

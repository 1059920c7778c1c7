package com.lanviza.screenshot;

import android.view.View;

/**
 * Ensures that a SurfaceView is not drawn.
 */
public class SurfaceViewSuppressor implements ViewRestorer {
    private View view;

    public SurfaceViewSuppressor(View view) {
        this.view = view;
    }

    /**
     * Always sets willNotDraw to true, whatever the view's earlier state.
     */
    public void restore() {
        view.setWillNotDraw(true);
    }
}

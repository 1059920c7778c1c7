/*
 * Immutable record that ties a labelled view to its bounding rectangle. ScreenshotCapturer fills
 * the bounds from the view's screen position and measured size.
 */
package com.lanviza.screenshot;

import android.graphics.Rect;
import android.view.View;

public class ViewRegion {
    private final String label;
    private final Rect bounds;
    private final View view;

    public ViewRegion(String label, View view, Rect bounds) {
        this.bounds = bounds;
        this.label = label;
        this.view = view;
    }

    public String getLabel() {
        return label;
    }

    public Rect getBounds() {
        return bounds;
    }

    public View getView() {
        return view;
    }
}

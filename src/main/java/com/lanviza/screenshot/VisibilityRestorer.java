package com.lanviza.screenshot;

import android.view.View;

/**
 * Restores visibility of a view to its previous value.
 */
public class VisibilityRestorer implements ViewRestorer {
    private View view;
    private int visibility;

    /**
     * Visibility is read here, so create this before the visibility is changed.
     */
    public VisibilityRestorer(View view) {
        this.view = view;
        visibility = this.view.getVisibility();
    }

    public void restore() {
        view.setVisibility(visibility);
    }
}

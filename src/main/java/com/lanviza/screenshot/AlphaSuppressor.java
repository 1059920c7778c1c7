package com.lanviza.screenshot;

import android.view.View;

/**
 * Restores the alpha of a view to its previous value.
 */
public class AlphaSuppressor implements ViewRestorer {
    private View view;
    private float alpha;

    /**
     * Alpha is read here, so create this before the alpha is changed.
     */
    public AlphaSuppressor(View view) {
        this.view = view;
        alpha = view.getAlpha();
    }

    public void restore() {
        view.setAlpha(alpha);
    }
}

/*
 * Captures a TextView's text colors when constructed and puts them back in restore(), so colors
 * changed in between are undone.
 */
package com.lanviza.screenshot;

import android.content.res.ColorStateList;
import android.widget.TextView;

public class TextColorSuppressor implements ViewRestorer {
    private TextView textView;
    private ColorStateList colors;

    public TextColorSuppressor(TextView textView) {
        this.textView = textView;
        colors = textView.getTextColors();
    }

    public void restore() {
        textView.setTextColor(colors);
    }
}

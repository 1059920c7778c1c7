/*
 * A round color swatch button whose green ring and listener call both depend on the selected flag.
 * The constructor applies one toggleStroke, so the flag ends up the opposite of the argument.
 * Passing false leaves it true with no ring, and pressing then reports the color. Passing true
 * leaves it false with an 8 px ring, and presses report nothing. Below API 16 no background is
 * built and toggleStroke does nothing.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.Button;

public class SelectableButton extends Button {

    private static final int STROKE_WIDTH = 8;
    private static final int SMALL_SIZE = 4;

    private boolean selected;
    private final ButtonPressListener listener;
    private final int color;

    private GradientDrawable drawable = null;

    public SelectableButton(Context context, int color, boolean selected, ButtonPressListener listener) {
        super(context);

        this.listener = listener;
        this.selected = selected;
        this.color = color;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // A 500 radius rounds the corners fully, giving a circle when the button is square.
        drawable.setCornerRadius(500);
        drawable.setColor(color);
        drawable.setSize(500, 500);
        drawable.setStroke(STROKE_WIDTH, Color.GREEN);
        this.setBackground(drawable);
        toggleStroke();
    }

    private boolean isToggled() {
        return selected;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        if (!pressed) {
            return;
        }

        if (selected) {
            listener.onButtonPressed(this, color);
        }
    }

    public void toggleStroke() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        if (isToggled()) {
            selected = false;
            drawable.setStroke(STROKE_WIDTH, Color.GREEN);
        } else {
            selected = true;
            drawable.setStroke(0, Color.GREEN);
        }
    }
}

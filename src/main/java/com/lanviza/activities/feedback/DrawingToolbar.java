/*
 * Builds one horizontal row that forwards each tap to a DrawingToolListener: Cancel, Eraser and
 * Done call their own methods, and a swatch sends its color through onColorSelected. The toolbar
 * also tracks the current swatch and moves the stroke to each newly pressed one.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanviza.localization.LocalizationProvider;
import com.lanviza.localization.LocalizedStrings;

/**
 * Toolbar above the drawing board: Cancel, a row of color swatches, Eraser and Done. The first
 * swatch is black, the pen's starting color, and starts as the current one.
 */
public class DrawingToolbar extends LinearLayout {
    /**
     * Left-to-right swatch order; the color at index 0 is the one created selected.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.BLUE};
    private static final float SWATCH_DP = 28;

    /**
     * The swatch holding the stroke; it is set to the first swatch while building, so a first
     * press on another swatch clears that one.
     */
    private SelectableButton current;

    public DrawingToolbar(Context context, final DrawingToolListener listener) {
        super(context);
        LocalizedStrings strings = LocalizationProvider.getStrings(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.LTGRAY);

        addView(createButton(context, strings.translate("Cancel"), new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
            }
        }));

        // A press moves the stroke from the previous swatch to the pressed one.
        ButtonPressListener pressListener = new ButtonPressListener() {
            @Override
            public void onButtonPressed(View view, int color) {
                // The color reaches the listener before the strokes change.
                listener.onColorSelected(color);
                SelectableButton pressed = (SelectableButton) view;
                pressed.toggleStroke();
                if (current != null && current != pressed) {
                    current.toggleStroke();
                }
                current = pressed;
            }
        };
        // The 28 dp swatch size in pixels for this screen, used for both width and height; at
        // density 2 it is 56 px.
        int size = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                SWATCH_DP,
                getResources().getDisplayMetrics()
        );
        for (int i = 0; i < COLORS.length; i++) {
            // The third argument marks only the first swatch as selected at creation.
            SelectableButton swatch = new SelectableButton(context, COLORS[i], i == 0, pressListener);
            if (i == 0) {
                current = swatch;
            }
            LayoutParams swatchLayout = new LayoutParams(size, size);
            // Gaps go on the left and right only, each one fifth of the feedback layout's margin.
            swatchLayout.setMargins(FeedbackLayout.MARGIN / 5, 0, FeedbackLayout.MARGIN / 5, 0);
            addView(swatch, swatchLayout);
        }

        addView(createButton(context, strings.translate("Eraser"), new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onEraserSelected();
            }
        }));
        addView(createButton(context, strings.translate("Done"), new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConfirm();
            }
        }));
    }

    private Button createButton(Context context, String label, OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(onClick);
        // The buttons share what the swatches leave of the row.
        button.setMinWidth(0);
        // setMinWidth clears the text view's minimum width and setMinimumWidth the view's own;
        // with both at 0, a button can shrink below its default width.
        button.setMinimumWidth(0);
        button.setTextSize(FeedbackLayout.TEXT_SIZE);
        button.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }
}

/*
 * Stacks a screenshot and a transparent drawing layer below a toolbar, so the user can mark up the
 * image and then flatten both into one bitmap. When the user picks a color in the toolbar, it
 * becomes the drawing layer's pen color. Cancel and confirm go straight to the feedback listener
 * as dismiss and submit. A layout listener on the image gives the drawing layer the image's size
 * once the image is first laid out. The board starts hidden.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DrawingBoardLayout extends LinearLayout {
    public static final String DRAWING_BOARD_TAG = "drawing_board";
    private final ImageView imageView;
    /**
     * Package-private because DrawingSizeListener and DrawingResizeTask reach it through this
     * layout to size it.
     */
    DrawingView drawingView;
    private final DrawingToolbar toolbar;
    private final FrameLayout frameLayout;

    public DrawingBoardLayout(
            Context context,
            Bitmap screenshot,
            final FeedbackActionListener listener
    ) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        // These callbacks read drawingView only when they fire, so it does not matter that the
        // field is assigned further down.
        toolbar = new DrawingToolbar(context, new DrawingToolListener() {
            @Override
            public void onColorSelected(int color) {
                drawingView.setPenColor(color);
            }

            @Override
            public void onEraserSelected() {

            }

            @Override
            public void onCancel() {
                listener.onDismiss();
            }

            @Override
            public void onConfirm() {
                listener.onSubmit();
            }
        });
        addView(toolbar);

        frameLayout = new FrameLayout(context);
        frameLayout.setContentDescription(DRAWING_BOARD_TAG);
        imageView = new ImageView(context);
        imageView.setImageBitmap(screenshot);
        imageView.setAdjustViewBounds(false);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER;
        frameLayout.addView(imageView, layoutParams);
        setBackgroundColor(Color.GRAY);
        // The board starts hidden until FeedbackLayout.showDrawing calls show.
        hide();
        drawingView = new DrawingView(context);
        // It is added after the image, so it is drawn over the image and gets touches first. It
        // has no bitmap until the listener below sizes it.
        frameLayout.addView(drawingView);
        // Sizing waits for the image's first real layout, because its size is still unknown here.
        imageView.addOnLayoutChangeListener(new DrawingSizeListener(this));

        LayoutParams frameLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        frameLayoutParams.gravity = Gravity.CENTER;
        frameLayoutParams.setMargins(
                FeedbackLayout.MARGIN,
                FeedbackLayout.MARGIN,
                FeedbackLayout.MARGIN,
                FeedbackLayout.MARGIN
        );
        addView(frameLayout,frameLayoutParams);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public Bitmap captureBitmap() {
        // Dropping the old cache first makes the capture show the current strokes rather than an
        // earlier build.
        frameLayout.destroyDrawingCache();
        frameLayout.buildDrawingCache();
        return Bitmap.createBitmap(frameLayout.getDrawingCache());
    }

    public void show() {
      setVisibility(View.VISIBLE);  
    }

    public void clearDrawing() {
        this.drawingView.clear();
    }

    public void setImage(Bitmap bitmap) {
        this.imageView.setImageBitmap(bitmap);
    }
}

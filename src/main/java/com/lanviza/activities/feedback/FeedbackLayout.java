/*
 * Holds the feedback form and the drawing board in one frame, with an optional branding line
 * below. Only one of the two is shown at a time. It keeps the current screenshot: saveDrawing
 * replaces it with the board's capture and pushes it to both the board and the form's thumbnail.
 * reset clears the strokes and restores the last kept screenshot. Most other methods forward to
 * the form.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;

public class FeedbackLayout extends LinearLayout {

    /**
     * Raw pixel values for the form's and board's margins and padding. TEXT_SIZE goes to
     * setTextSize, which reads it as sp.
     */
    public static final int PADDING = 25;
    public static final int MARGIN = 25;

    public static final float TEXT_SIZE = 11.f;
    private FeedbackFormLayout formView;
    /**
     * Starts as the given bitmap and is replaced on each saveDrawing.
     */
    private Bitmap screenshot;
    private final DrawingBoardLayout drawingBoard;

    public FeedbackLayout(
            Context context,
            FeedbackOptions feedbackOptions,
            String email,
            Bitmap screenshotBitmap,
            FeedbackActionListener feedbackActionListener,
            int pendingFeedbackCount,
		    Boolean hideBranding
    ) {
        super(context);
        screenshot = screenshotBitmap;
        this.setOrientation(VERTICAL);

        formView = new FeedbackFormLayout(
                context,
                email,
                feedbackOptions,
                screenshot,
                feedbackActionListener,
                pendingFeedbackCount
        );

        drawingBoard = new DrawingBoardLayout(context, screenshot, feedbackActionListener);
        FrameLayout container = new FrameLayout(context);
        container.addView(formView);
        // The board is added last, so it sits over the form. It starts hidden, and showDrawing and
        // showForm keep only one of the two visible.
        container.addView(drawingBoard);
        // Touches are dropped while another window covers this frame.
        container.setFilterTouchesWhenObscured(true);

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // The branding line has no weight, so this weight gives the frame all the leftover height.
        layoutParams.weight = 0.9f;
        this.addView(container, layoutParams);

	// hideBranding is unboxed here, so it must not be null.
	if (!hideBranding) {
	    TextView textView = new TextView(context);
	    textView.setText("Powered by LanviZa");
	    textView.setGravity(Gravity.CENTER_HORIZONTAL);
	    this.addView(textView);
	}
    }

    public EditText getEmailField() {
        return formView.getEmailField();
    }

    public EditText getFeedbackField() {
        return formView.getFeedbackField();
    }

    public void showDrawing() {
        drawingBoard.show();
        formView.hide();
    }

    public void showForm() {
        formView.showForm();
        drawingBoard.hide();
    }

    /**
     * The strokes are cleared because screenshot may already include them from a saveDrawing. For
     * example, after one save, reset shows that saved image, not the bitmap passed in.
     */
    public void reset() {
        drawingBoard.clearDrawing();
        drawingBoard.setImage(screenshot);
        formView.setScreenshot(screenshot);
        showForm();
    }

    public void saveDrawing() {
        // Replaces the kept screenshot with the flattened image and strokes, then shows it in the
        // board and the thumbnail before returning to the form.
        screenshot = drawingBoard.captureBitmap();
        drawingBoard.setImage(screenshot);
        formView.setScreenshot(screenshot);
        showForm();
    }

    public boolean isDrawingVisible() {
        return this.drawingBoard.getVisibility() == View.VISIBLE;
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    public void focusFeedback() {
        formView.focusFeedback();
    }

    public void focusEmail() {
        formView.focusEmail();
    }

    public boolean isScreenshotAttached() {
        // The form's hidden flag is true when the checkbox is unchecked, so attached is its negation.
        return !formView.isScreenshotHidden();
    }

    public void resetHeader() {
        formView.resetHeader();
    }
}

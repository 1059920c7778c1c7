/*
 * Builds the feedback form: a header, then a scrolling column. The column holds an optional
 * unsent-count banner, an email field and a feedback field. When a screenshot is given, it also
 * holds an include checkbox, a thumbnail and an edit label. Taps on the thumbnail or the label go
 * to the listener as screenshot clicks. The checkbox hides or shows both and records the choice in
 * a flag that isScreenshotHidden returns. focusFeedback and focusEmail move focus, then send a
 * synthetic tap to the field after a short delay.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;
import com.lanviza.localization.LocalizedStrings;
import com.lanviza.localization.LocalizationProvider;

public class FeedbackFormLayout extends LinearLayout {

    public final static String FEEDBACK_DESCRIPTION = "feedback text";
    public final static String EMAIL_DESCRIPTION = "your email";
    public final static String THUMBNAIL_DESCRIPTION = "screenshot_thumbnail";
    public final static String CHECKBOX_DESCRIPTION = "Attach screenshot checkbox";

    private HeaderView header;
    private final EditText feedbackField;
    private final EditText emailField;
    private ImageView thumbnail;
    private TextView editScreenshotLabel;
    /**
     * Mirrors the checkbox: false while it is checked, including at start. It stays false when no
     * screenshot was given.
     */
    private boolean screenshotHidden = false;

    public FeedbackFormLayout(
            Context context,
            String email,
            FeedbackOptions feedbackOptions,
            Bitmap screenshotBitmap,
            final FeedbackActionListener listener,
            int pendingFeedbackCount
    ) {
        super(context);
        // Supplies translated hint and label texts through translate; the banner text below is
        // built from literal strings.
        LocalizedStrings localization = LocalizationProvider.getStrings(context);

        this.setOrientation(VERTICAL);

        header = new HeaderView(context, listener);
        this.addView(header);

        LinearLayout innerLayout = new LinearLayout(context);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        // The banner appears only for a positive count; zero or a negative count adds nothing.
        if (pendingFeedbackCount > 0) {
            innerLayout.addView(createUnsentBanner(context, pendingFeedbackCount));
        }

        emailField = new EditText(context);
        emailField.setContentDescription(EMAIL_DESCRIPTION);
        emailField.setHint(localization.translate("Your email:"));
        emailField.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // A null or empty email leaves the field blank so its hint shows.
        if (email != null && !email.isEmpty()) {
            emailField.setText(email);
        }
        // A GONE email field takes no space, but it is still built and getEmailField still returns
        // it.
        if (!feedbackOptions.isEmailVisible()) {
            emailField.setVisibility(View.GONE);
        }

        LayoutParams emailFieldLayout = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        emailFieldLayout.setMargins(
                FeedbackLayout.PADDING,
                FeedbackLayout.PADDING,
                FeedbackLayout.PADDING,
                FeedbackLayout.PADDING
        );
        innerLayout.addView(emailField, emailFieldLayout);

        feedbackField = new EditText(context);
        feedbackField.setContentDescription(FEEDBACK_DESCRIPTION);
        feedbackField.setHint(localization.translate("Please enter feedback"));
        feedbackField.setInputType(
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE
        );
        // Focus goes to the feedback field when the email field needs no typing, either because it
        // is prefilled or because it is hidden. For example, with a null email and a visible
        // field, no focus is requested here.
        if ((email != null && !email.isEmpty()) || !feedbackOptions.isEmailVisible()) {
            feedbackField.requestFocus();
        }

        LayoutParams feedbackFieldLayout = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        feedbackFieldLayout.setMargins(
                FeedbackLayout.PADDING,
                FeedbackLayout.PADDING,
                FeedbackLayout.PADDING,
                FeedbackLayout.PADDING
        );
        innerLayout.addView(feedbackField, feedbackFieldLayout);

        // The screenshot controls exist only when a bitmap was given; otherwise thumbnail and
        // editScreenshotLabel stay null.
        if (screenshotBitmap != null) {
            CheckBox screenshotCheckBox = new CheckBox(context);
            screenshotCheckBox.setText(localization.translate("Include screenshot"));
            screenshotCheckBox.setContentDescription(CHECKBOX_DESCRIPTION);
            // Starts checked, matching screenshotHidden's initial false.
            screenshotCheckBox.setChecked(true);
            screenshotCheckBox.setTextSize(FeedbackLayout.TEXT_SIZE);
            screenshotCheckBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    FeedbackFormLayout.this.onScreenshotToggled((CheckBox) v);
                }
            });
            LayoutParams checkboxLayout = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            // These margins are plain pixel counts, not dp, so their size on screen varies with
            // density.
            final int leftMargin = 37;
            final int bottomMargin = 12;
            checkboxLayout.setMargins(
                    leftMargin,
                    0,
                    FeedbackLayout.PADDING,
                    bottomMargin
            );
            innerLayout.addView(screenshotCheckBox, checkboxLayout);

            thumbnail = new ImageView(context);
            thumbnail.setContentDescription(THUMBNAIL_DESCRIPTION);
            thumbnail.setImageBitmap(screenshotBitmap);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // setBackground needs API 16, so older devices show the thumbnail with no border.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                GradientDrawable border = new GradientDrawable();
                border.setShape(GradientDrawable.RECTANGLE);
                border.setStroke(2, Color.BLACK);
                thumbnail.setBackground(border);
            }
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onScreenshotClicked(view);
                }
            });

            // Width and height both read the same system dimension, so the thumbnail is square.
            // CENTER_CROP fills that square by cropping the screenshot.
            int height = context.getResources()
                    .getDimensionPixelSize(android.R.dimen.thumbnail_height);
            int width = context.getResources()
                    .getDimensionPixelSize(android.R.dimen.thumbnail_height);
            LayoutParams imageViewLayout = new LayoutParams(
                    width,
                    height
            );
            final int leftOffset = 25;
            imageViewLayout.setMargins(leftOffset, 0, FeedbackLayout.PADDING, 0);
            innerLayout.addView(thumbnail, imageViewLayout);

            // The label reports the same screenshot click as the thumbnail, passing the label as
            // the view.
            editScreenshotLabel = new TextView(context);
            editScreenshotLabel.setText(localization.translate("Click to edit screenshot"));
            editScreenshotLabel.setTextColor(Color.rgb(137, 166, 155));
            editScreenshotLabel.setTextSize(FeedbackLayout.TEXT_SIZE);
            editScreenshotLabel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    listener.onScreenshotClicked(v);
                }
            });
            // The label's left margin in pixels.
            final int labelLeftMargin = 50;
            LayoutParams textViewLayout = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            textViewLayout.setMargins(
                    labelLeftMargin,
                    FeedbackLayout.PADDING,
                    FeedbackLayout.PADDING,
                    FeedbackLayout.PADDING
            );
            innerLayout.addView(editScreenshotLabel, textViewLayout);
        }

        // The column scrolls when it is taller than the space left below the header.
        ScrollView scrollableContainer = new ScrollView(context);
        scrollableContainer.addView(innerLayout);

        this.addView(scrollableContainer);
    }

    /**
     * Only onScreenshotToggled calls this, and its checkbox exists only when thumbnail and label
     * were built.
     */
    private void hideScreenshot() {
        thumbnail.setVisibility(View.GONE);
        editScreenshotLabel.setVisibility(View.GONE);
    }

    private void showScreenshot() {
        thumbnail.setVisibility(View.VISIBLE);
        editScreenshotLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the checkbox state after the click: checked means show the controls and clear the
     * hidden flag.
     */
    private void onScreenshotToggled(CheckBox checkBox) {
        if (checkBox.isChecked()) {
            showScreenshot();
            screenshotHidden = false;
        } else {
            hideScreenshot();
            screenshotHidden = true;
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. After 200 ms, a down event and then an up event are sent at the field's top-left
     * corner, as if the user tapped it.
     */
    private void tapField(final EditText field) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                field.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN,
                        0,
                        0,
                        0
                ));
                field.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP,
                        0,
                        0,
                        0
                ));
            }
        }, 200);
    }

    private View createUnsentBanner(Context context, int pendingFeedbackCount) {
        TextView bannerView = new TextView(context);
        bannerView.setBackgroundColor(Color.YELLOW);
        // Only a count of exactly one gets the singular sentence. For example, 3 gives the plural
        // form.
        if (pendingFeedbackCount == 1) {
            bannerView.setText("There is " + pendingFeedbackCount + " unsent feedback");
        } else {
            bannerView.setText("There are " + pendingFeedbackCount + " unsent feedbacks");
        }
        bannerView.setGravity(Gravity.CENTER);
        // 4 dp is scaled by screen density and truncated to whole pixels. For example, a density
        // of 2.75 gives 11 px.
        float size = 4;
        int paddingPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                size,
                getResources().getDisplayMetrics()
        );
        bannerView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        bannerView.setLayoutParams(layoutParams);
        return bannerView;
    }

    public EditText getEmailField() {
        return emailField;
    }

    public EditText getFeedbackField() {
        return feedbackField;
    }

    public void hide() {
        this.setVisibility(GONE);
    }

    /**
     * Makes the form visible and returns focus to the feedback field, without the synthetic tap
     * that focusFeedback adds.
     */
    public void showForm() {
        this.setVisibility(VISIBLE);
        feedbackField.requestFocus();
    }

    /**
     * Needs the thumbnail, so it applies only to a form built with a screenshot.
     */
    public void setScreenshot(Bitmap screenshot) {
        this.thumbnail.setImageBitmap(screenshot);
    }

    void focusFeedback() {
        feedbackField.requestFocus();
        tapField(feedbackField);
    }

    void focusEmail() {
        emailField.requestFocus();
        tapField(emailField);
    }

    /**
     * True only after the user unchecks the box; FeedbackLayout.isScreenshotAttached returns its
     * negation.
     */
    public boolean isScreenshotHidden() {
        return screenshotHidden;
    }

    public void resetHeader() {
        header.reset();
    }
}

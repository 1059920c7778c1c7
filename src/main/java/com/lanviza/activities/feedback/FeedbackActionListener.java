/*
 * Callbacks the feedback screens report to: field focus changes, screenshot taps, submit and
 * dismiss.
 */
package com.lanviza.activities.feedback;

import android.view.View;

public interface FeedbackActionListener {
    void onFieldFocused(View view);
    void onFieldUnfocused(View view);
    void onScreenshotClicked(View view);
    void onSubmit();
    void onDismiss();
}

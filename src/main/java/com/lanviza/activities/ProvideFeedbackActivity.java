package com.lanviza.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;
import com.lanviza.FeedbackOptions;
import com.lanviza.activities.feedback.FeedbackActionListener;
import com.lanviza.activities.feedback.FeedbackLayout;
import com.lanviza.h.feedback.FeedbackSender;
import com.lanviza.network.api.ApiClient;
import com.lanviza.utils.ObjectRegistry;
import com.lanviza.utils.Sanitizer;
import com.lanviza.utils.ScreenshotUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The built-in feedback screen. ResumeHandler registers the session data in ObjectRegistry and
 * passes its id; the feedback is saved in the session's files dir and then sent.
 */
public class ProvideFeedbackActivity extends Activity implements FeedbackActionListener {
    private static final int JPEG_QUALITY = 90;

    /**
     * True while the screen is in the foreground; ResumeHandler does not prompt then.
     */
    public static boolean isVisible = false;

    private int bundleId;
    private Map<String, Object> bundle;
    private FeedbackLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is -1 when the extra is missing. Any id without registered data ends the screen at
        // once.
        bundleId = getIntent().getIntExtra(Sanitizer.EXTRA_BUNDLE_ID, -1);
        bundle = ObjectRegistry.getInstance().get(bundleId);
        if (bundle == null) {
            Log.w(Constants.LOG_TAG, "No feedback data for bundleId " + bundleId);
            finish();
            return;
        }

        FeedbackOptions options = (FeedbackOptions) bundle.get(Sanitizer.KEY_FEEDBACK_OPTIONS);
        // Without stored options the defaults apply: the built-in screen, with the email field
        // shown.
        if (options == null) {
            options = new FeedbackOptions.Builder().build();
        }
        Bitmap screenshot = (Bitmap) bundle.get(Sanitizer.KEY_SCREENSHOT);
        String dir = (String) bundle.get(Sanitizer.KEY_FILES_DIR);
        // Only a stored TRUE hides the branding; null counts as false.
        Boolean hideBranding = (Boolean) bundle.get(Sanitizer.KEY_HIDE_BRANDING);

        // The layout gets the number of feedback items already saved in the session's files dir.
        layout = new FeedbackLayout(this, options, null, screenshot, this,
                FeedbackSender.countFeedback(dir), Boolean.TRUE.equals(hideBranding));
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Kept across a configuration change; dropped once the screen is done.
        if (isFinishing()) {
            ObjectRegistry.getInstance().remove(bundleId);
        }
        super.onDestroy();
    }

    @Override
    public void onFieldFocused(View view) {
    }

    @Override
    public void onFieldUnfocused(View view) {
    }

    @Override
    public void onScreenshotClicked(View view) {
        layout.showDrawing();
    }

    @Override
    public void onSubmit() {
        // While the drawing is open, Send saves the drawing. Only with it closed does Send submit.
        if (layout.isDrawingVisible()) {
            layout.saveDrawing();
        } else {
            submit();
        }
    }

    @Override
    public void onDismiss() {
        // While the drawing is open, Dismiss resets the drawing. Only with it closed does Dismiss
        // close the screen.
        if (layout.isDrawingVisible()) {
            layout.reset();
        } else {
            finish();
        }
    }

    /**
     * The field names are those of SessionManager.sendFeedback; "timestamp" is the seconds since
     * the session started. A stored "sessionToken" makes FeedbackSender send with the token.
     */
    private void submit() {
        // Without feedback text nothing is sent: the feedback field is focused and Send enabled again.
        if (layout.getFeedbackField().getText().length() == 0) {
            layout.focusFeedback();
            layout.resetHeader();
            return;
        }
        Map<String, String> fields = new HashMap<>();
        String sessionToken = (String) bundle.get(Sanitizer.KEY_SESSION_TOKEN);
        if (sessionToken != null) {
            fields.put("sessionToken", sessionToken);
        }
        // The text is sent as typed. The email is trimmed, and left out when blank.
        fields.put("text", layout.getFeedbackField().getText().toString());
        String email = layout.getEmailField().getText().toString().trim();
        if (!email.isEmpty()) {
            fields.put("email", email);
        }
        // String.valueOf gives "null" when no elapsed seconds were stored.
        fields.put("timestamp", String.valueOf(bundle.get(Sanitizer.KEY_ELAPSED_SECONDS)));

        byte[] screenshot = null;
        // The screenshot goes along only when there is one and the user left it attached.
        if (layout.getScreenshot() != null && layout.isScreenshotAttached()) {
            screenshot = ScreenshotUtils.toJpegBytes(layout.getScreenshot(), JPEG_QUALITY);
        }

        String dir = (String) bundle.get(Sanitizer.KEY_FILES_DIR);
        // Saved first; FeedbackSender then sends from that same dir.
        FeedbackSender.saveFeedback(fields, screenshot, dir);
        FeedbackSender.sendFeedback(dir, (ApiClient) bundle.get(Sanitizer.KEY_API_CLIENT));
        // The screen finishes as soon as the send call returns, and onDestroy then drops the
        // registry entry.
        finish();
    }
}

/*
 * Builds a horizontal light-gray bar with a Cancel button, a centred black title and a Send
 * button, each labelled through LocalizedStrings. Clicks go to the FeedbackActionListener given at
 * construction: Cancel calls onDismiss, and Send disables itself and then calls onSubmit. The
 * owner calls reset once a submit attempt is over.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.localization.LocalizationProvider;
import com.lanviza.localization.LocalizedStrings;

/**
 * Header row of the feedback form: a title between Cancel and Send. Send disables itself once
 * pressed so a feedback is not submitted twice; reset enables both buttons again.
 */
public class HeaderView extends LinearLayout {
    private final Button cancelButton;
    private final Button sendButton;

    public HeaderView(Context context, final FeedbackActionListener listener) {
        super(context);
        LocalizedStrings strings = LocalizationProvider.getStrings(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.LTGRAY);

        cancelButton = new Button(context);
        cancelButton.setText(strings.translate("Cancel"));
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDismiss();
            }
        });
        addView(cancelButton);

        TextView title = new TextView(context);
        title.setText(strings.translate("Feedback"));
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 makes the title fill whatever width the two buttons leave, which
        // holds Send against the right edge.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        sendButton = new Button(context);
        sendButton.setText(strings.translate("Send"));
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before the listener runs, so taps while onSubmit works are not
                // delivered. Only reset turns it back on.
                sendButton.setEnabled(false);
                listener.onSubmit();
            }
        });
        addView(sendButton);
    }

    public void reset() {
        cancelButton.setEnabled(true);
        sendButton.setEnabled(true);
    }
}

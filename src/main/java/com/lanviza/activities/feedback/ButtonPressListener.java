/*
 * Callback that receives a pressed button and the color it carries.
 */
package com.lanviza.activities.feedback;

import android.view.View;

public interface ButtonPressListener {
    void onButtonPressed(View view, int color);
}

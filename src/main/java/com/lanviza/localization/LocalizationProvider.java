package com.lanviza.localization;

import android.content.Context;

/**
 * Hands out the strings for a context. An Activity is a Context, so screens pass themselves.
 */
public class LocalizationProvider {

    /**
     * The context is not read, and every call returns a new LocalizedStrings.
     */
    public static LocalizedStrings getStrings(Context context) {
        return new LocalizedStrings();
    }
}

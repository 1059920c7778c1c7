package com.lanviza.localization;

/**
 * Texts shown by the SDK's screens and dialogs. Only English exists, and the English text is its
 * own key.
 */
public class LocalizedStrings {

    /**
     * Returns the text for the given English key: the key itself, or "" for null. Never null.
     */
    public String translate(String key) {
        return key == null ? "" : key;
    }
}

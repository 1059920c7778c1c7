/*
 * Holds every capture and recording setting as plain fields with defaults, public setters, and
 * getters that satisfy OptionsReader. OptionsParser creates one, fills it first from an option
 * array and then from Settings, and returns it typed as OptionsReader, so consumers see only the
 * getters. Setters store whatever they are given and check nothing, so any range limits, such as
 * the screenshot interval bounds, are applied by the parser before a setter is called. Durations
 * are kept in milliseconds.
 */
package com.lanviza.options;

public class Options implements OptionsReader {

    /**
     * Used only when no video-quality option or setting is given; the parser itself only ever
     * produces 72, 48 or 32.
     */
    private int jpegQuality = 80;
    /**
     * Size factor for captured frames: 1.0 keeps full size, and the parser only ever produces 1.0
     * or 0.5.
     */
    private float scale = 1.0f;

    /**
     * Every feature flag starts false, so a feature stays off unless an option or a setting turns
     * it on.
     */
    private boolean logcatEnabled = false;
    private boolean memoryEnabled = false;
    private boolean videoEnabled = false;
    private boolean videoOnlyWifi = false;
    /**
     * The parser's "data-only-wifi" option sets this flag and videoOnlyWifi together, so data-only
     * implies video-only.
     */
    private boolean dataOnlyWifi = false;
    private boolean cpuEnabled = false;
    private boolean phoneSignalEnabled = false;
    private boolean gpsEnabled = false;
    private boolean wifiEnabled = false;
    private boolean microphoneEnabled = false;
    private boolean recordAudioEnabled = false;
    private boolean batteryEnabled = false;
    private boolean networkEnabled = false;
    private boolean shakeForFeedback = false;
    private boolean frontCameraEnabled = false;
    private boolean hideUserInput = false;
    private boolean invalidateViewOnScreenshot = false;
    private boolean invalidateNativeScript = false;
    private boolean invalidateAppBar = false;

    private boolean recordOnBackground = false;
    private boolean anonymousEnabled = false;
    private boolean testerEmailVerifyNeeded = false;

    private boolean anrEnabled = false;
    private boolean userInteractionEnabled = false;
    private boolean viewTreeRecorded = false;
    private boolean textOnScreenRecorded = false;
    private boolean ignoreAutoUpdate = false;
    /**
     * Milliseconds: 1000 * 60 * 15 = 900000, the same 15 minutes the parser falls back to for an
     * unreadable session-length. The parser stores -1 here for "unlimited".
     */
    private long sessionLengthCap = 1000 * 60 * 15;
    /**
     * Milliseconds between screenshots. Values that come through the parser are clamped to
     * 500..10000.
     */
    private long screenshotInterval = 1000;
    /**
     * Replaced only by a "max-shakes-allowed=N" option.
     */
    private int maxShakes = 3;

    private boolean feedbackFooterDisabled = false;

    @Override
    public int getJpegQuality() { return jpegQuality; }

    @Override
    public boolean isLogcatEnabled() {
        return logcatEnabled;
    }

    @Override
    public boolean isMemoryEnabled() {
        return memoryEnabled;
    }

    @Override
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    @Override
    public boolean isVideoOnlyWifi() { return videoOnlyWifi; }

    @Override
    public boolean isDataOnlyWifi() { return dataOnlyWifi; }

    @Override
    public boolean isCpuEnabled() {
        return cpuEnabled;
    }

    @Override
    public boolean isMicrophoneEnabled() {
        return microphoneEnabled;
    }

    @Override
    public boolean isRecordAudioEnabled() { return recordAudioEnabled; }

    @Override
    public boolean isPhoneSignalEnabled() {
        return phoneSignalEnabled;
    }

    @Override
    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    @Override
    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    @Override
    public boolean isBatteryEnabled() {
        return batteryEnabled;
    }

    @Override
    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    @Override
    public boolean isShakeForFeedback() { return shakeForFeedback; }

    @Override
    public boolean isFrontCameraEnabled() {
        return frontCameraEnabled;
    }

    @Override
    public boolean isAnrEnabled() {
        return anrEnabled;
    }

    @Override
    public long getSessionLengthCap() {
        return sessionLengthCap;
    }

    @Override
    public boolean isHideUserInput() { return hideUserInput; }

    //
    // setters
    //
    public void setJpegQuality(final int q) { jpegQuality = q; }

    public void setScale(final float s) { scale = s; }

    @Override
    public float getScale() { return scale; }

    public void setLogcatEnabled(final boolean e) { logcatEnabled = e; }

    public void setMemoryEnabled(final boolean e) {
        memoryEnabled = e;
    }

    public void setVideoEnabled(final boolean e) {
        videoEnabled = e;
    }

    public void setVideoOnlyWifi(final boolean e) { videoOnlyWifi = e; }

    public void setDataOnlyWifi(final boolean e) { dataOnlyWifi = e; }

    public void setCpuEnabled(final boolean e) { cpuEnabled = e; }

    public void setPhoneSignalEnabled(final boolean e) { phoneSignalEnabled = e; }

    public void setGpsEnabled(final boolean e) { gpsEnabled = e; }

    public void setWifiEnabled(final boolean e) { wifiEnabled = e; }

    public void setMicrophoneEnabled(final boolean e) { microphoneEnabled = e; }

    public void setRecordAudioEnabled(final boolean e) { recordAudioEnabled = e; }

    public void setBatteryEnabled(final boolean e) { batteryEnabled = e; }

    public void setNetworkEnabled(final boolean e) { networkEnabled = e; }

    /**
     * Stored unchecked. applySettings reads this value back through the getter to keep the smaller
     * of two caps, with -1 treated as no cap.
     */
    public void setSessionLengthCap(final long ms) { sessionLengthCap = ms; }

    @Override
    public long getScreenshotInterval() { return screenshotInterval; }
    /**
     * No clamping happens here; a direct caller can store any value, including zero or a negative
     * one.
     */
    public void setScreenshotInterval(final long ms) { screenshotInterval = ms; }

    public void setShakeForFeedback(final boolean b) { shakeForFeedback = b; }

    public void setFrontCameraEnabled(final boolean b) { frontCameraEnabled = b; }

    public void setHideUserInput(final boolean b) { hideUserInput = b; }

    @Override
    public boolean isRecordOnBackground() { return this.recordOnBackground; }
    public void setRecordOnBackground(final boolean b) { this.recordOnBackground = b; }

    @Override
    public boolean isAnonymousEnabled() { return anonymousEnabled; }
    public void setAnonymousEnabled(final boolean b) { anonymousEnabled = b; }

    @Override
    public boolean isTesterEmailVerifyNeeded() { return testerEmailVerifyNeeded; }
    public void setTesterEmailVerifyNeeded(final boolean b) { testerEmailVerifyNeeded = b; }

    public void setAnrEnabled(final boolean b) { anrEnabled = b; }

    @Override
    public boolean isUserInteractionEnabled() {
        return userInteractionEnabled;
    }

    public void setUserInteractionEnabled(boolean b) { userInteractionEnabled = b; }

    /**
     * The setter and getter names differ: setInvalidateNativeScript pairs with
     * isNativeScriptInvalidate. The same split applies to setInvalidateAppBar and
     * isAppBarInvalidate below.
     */
    public void setInvalidateNativeScript(boolean b) { this.invalidateNativeScript = b; }
    @Override
    public boolean isNativeScriptInvalidate() { return invalidateNativeScript; }

    public void setInvalidateAppBar(boolean b) { this.invalidateAppBar = b; }
    @Override
    public boolean isAppBarInvalidate() {
        return invalidateAppBar;
    }

    @Override
    public int getMaxShakes() { return maxShakes; }
    /**
     * Stores the parsed integer as given, with no lower or upper bound.
     */
    public void setMaxShakes(int maxShakes) { this.maxShakes = maxShakes; }

    public void setInvalidateViewOnScreenshot(boolean b) { this.invalidateViewOnScreenshot = b; }

    @Override
    public boolean isInvalidateViewOnScreenshot() {
        return invalidateViewOnScreenshot;
    }

    @Override
    public String toString() {
        // String.format pairs each % specifier with the argument in the same position. A new field
        // needs both its specifier and its argument at matching positions, otherwise values shift,
        // or a missing or mismatched argument throws at runtime.
        return String.format("Options{jpegQuality=%d, logcatEnabled=%b, memoryEnabled=%b, " +
                "videoEnabled=%b, videoOnlyWifiEnabled=%b, dataOnlyWifiEnabled=%b, cpuEnabled=%b, " +
                "phoneSignalEnabled=%b, gpsEnabled=%b, wifiEnabled=%b, microphoneEnabled=%b, " +
                "batteryEnabled=%b, networkEnabled=%b, sessionLengthCap=%d," +
                "screenshotInterval=%d, shakeForFeedback=%b, hideUserInput=%b, " +
                "recordOnBackground=%b, anonymousEnabled=%b, testerEmailVerifyNeeded=%b," +
                " anrEnabled=%b, recordAudioEnabled=%b, userInteractionEnabled=%b" +
                "}" +
                "recordViewTree=%b, recordTextOnScreen=%b",
                jpegQuality, logcatEnabled, memoryEnabled,
                videoEnabled, videoOnlyWifi, dataOnlyWifi, cpuEnabled,
                phoneSignalEnabled, gpsEnabled, wifiEnabled, microphoneEnabled,
                batteryEnabled, networkEnabled, sessionLengthCap,
                screenshotInterval, shakeForFeedback, hideUserInput,
                recordOnBackground, anonymousEnabled, testerEmailVerifyNeeded,
                anrEnabled, recordAudioEnabled, userInteractionEnabled,
                viewTreeRecorded, textOnScreenRecorded
                );
    }

    @Override
    public boolean isViewTreeRecorded() { return viewTreeRecorded; }

    /**
     * The parser sets this for any option that starts with "viewtree", not only for an exact
     * match.
     */
    public void setViewTreeRecorded(boolean b) { this.viewTreeRecorded = b; }

    @Override
    public boolean isTextOnScreenRecorded() { return textOnScreenRecorded; }

    @Override
    public boolean isFeedbackFooterDisabled() { return feedbackFooterDisabled; }

    @Override
    public boolean isIgnoreAutoUpdate() { return ignoreAutoUpdate; }
    /**
     * Only applySettings sets this, from the "ignore-auto-update" setting; the option array has no
     * entry for it.
     */
    public void setIgnoreAutoUpdate(boolean ignore) { this.ignoreAutoUpdate = ignore; }

    /**
     * Set by any option starting with "disable-feedback-footer".
     */
    public void setFeedbackFooterDisabled(boolean b) { this.feedbackFooterDisabled = b; }

    /**
     * Set by any option starting with "text-on-screen".
     */
    public void setTextOnScreenRecorded(boolean b) { this.textOnScreenRecorded = b; }
}

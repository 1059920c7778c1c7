/*
 * Getter-only view of the capture options that Options implements and OptionsParser.parse returns.
 * Consumers read recording, sensor, video and session limits through it and cannot change them.
 */
package com.lanviza.options;

public interface OptionsReader {
    boolean isLogcatEnabled();
    boolean isCpuEnabled();
    boolean isGpsEnabled();
    boolean isWifiEnabled();
    boolean isBatteryEnabled();
    boolean isNetworkEnabled();
    boolean isMemoryEnabled();
    boolean isMicrophoneEnabled();
    boolean isRecordAudioEnabled();
    boolean isPhoneSignalEnabled();
    boolean isVideoEnabled();
    boolean isVideoOnlyWifi();
    boolean isDataOnlyWifi();
    boolean isShakeForFeedback();
    boolean isFrontCameraEnabled();
    boolean isHideUserInput();
    boolean isRecordOnBackground();
    boolean isAnonymousEnabled();
    boolean isUserInteractionEnabled();
    boolean isTesterEmailVerifyNeeded();
    int getJpegQuality();
    float getScale();
    /**
     * Milliseconds, or -1 when the session length is unlimited.
     */
    long getSessionLengthCap();
    /**
     * Milliseconds between screenshots.
     */
    long getScreenshotInterval();
    boolean isAnrEnabled();
    boolean isInvalidateViewOnScreenshot();

    boolean isNativeScriptInvalidate();
    boolean isAppBarInvalidate();
    int getMaxShakes();

    boolean isViewTreeRecorded();
    boolean isTextOnScreenRecorded();
    boolean isFeedbackFooterDisabled();
    boolean isIgnoreAutoUpdate();

}

/*
 * Turns an array of option strings into an Options instance, then lets the app's Settings override
 * it. parse walks the array once, matching each entry either exactly or by a "key=" prefix and
 * calling the matching setter; entries it does not recognise are skipped. Keyed values go through
 * private helpers: video quality becomes a JPEG quality and a scale, the screenshot interval
 * becomes clamped milliseconds, and the session length becomes milliseconds or -1. applySettings
 * then runs on the same object, so a setting replaces an option value, except the session length,
 * where the smaller cap is kept.
 */
package com.lanviza.options;

import android.content.Context;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.Settings;

import java.util.concurrent.TimeUnit;

import static com.lanviza.utils.Sanitizer.sanitize;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

public class OptionsParser {

    //
    // constants
    //
    private static final long SECOND_MS = 1000;
    /**
     * 15 minutes, which is 900000 ms, equal to the Options default cap.
     */
    private static final long DEFAULT_SESSION_LENGTH_MS = MILLISECONDS.convert(15, TimeUnit.MINUTES);

    // jpeg quality used for each video quality
    private static final int HIGH_QUALITY = 72;
    private static final int MEDIUM_QUALITY = 48;
    private static final int LOW_QUALITY = 32;
    /**
     * Used in parseScreenshotInterval as the lower and upper bound, in seconds, of the screenshot
     * interval.
     */
    private static final float MIN_SCREENSHOT_INTERVAL_S = 0.5f;
    /**
     * After the multiplication by SECOND_MS these bounds give intervals from 500 ms to 10000 ms.
     */
    private static final float MAX_SCREENSHOT_INTERVAL_S = 10.0f;

    /**
     * Only tested for null in parseVideoScale; it is not otherwise used here.
     */
    private final Context context;
    /**
     * Read only in applySettings, which runs after the option array has been applied.
     */
    private final Settings settings;

    public OptionsParser(final Context context, final Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * A trailing "m" means minutes and a trailing "s" means seconds, for example "10m" gives
     * 600000 and "45s" gives 45000. "unlimited" gives -1, and anything else, such as "90" with no
     * suffix, is logged and gives 900000.
     */
    private long parseSessionLength(String value) {
        if (value.endsWith("m")) {
            final String minutesString = value.substring(0, value.length() - 1);
            Log.v(Constants.LOG_TAG, "Maximum session length is " + sanitize(minutesString) + " minutes");
            return Long.valueOf(minutesString) * 60 * SECOND_MS;
        } else if (value.endsWith("s")) {
            final String secondsString = value.substring(0, value.length() - 1);
            Log.v(Constants.LOG_TAG, "Maximum session length is " + sanitize(secondsString) + " sec");
            return Long.valueOf(secondsString) * SECOND_MS;
        } else if (value.equals("unlimited")) {
            // -1 marks the absence of a cap; applySettings checks for it before comparing caps.
            return -1;
        } else {
            Log.v(Constants.LOG_TAG, "Unparsable " + sanitize("session-length") + " value '" + sanitize(value) + "'");
        }

        return DEFAULT_SESSION_LENGTH_MS;
    }

    // Valid values are 'high|medium|low'
    private int parseVideoQuality(String quality) {
        // Matching is exact and case-sensitive, so "High" or an empty value reaches the final else
        // and gets the high quality of 72.
        if (quality.equals("high")) {
            return HIGH_QUALITY;
        } else if (quality.equals("medium")) {
            return MEDIUM_QUALITY;
        } else if (quality.equals("low")) {
            return LOW_QUALITY;
        } else {
            return HIGH_QUALITY;
        }
    }

    // Valid values are 'high|low'
    private float parseVideoScale(String quality) {
        // With no context, frames always keep full size, whatever quality was asked for.
        if (context == null) {
            return 1.0f;
        }

        // Only "high" keeps full size. "medium", "low" and any other text halve it, so
        // "video-quality=medium" gives JPEG quality 48 at scale 0.5.
        if (quality.equals("high")) {
            return 1.0f;
        } else {
            return 0.5f;
        }
    }

    private long parseScreenshotInterval(String interval) {
        try {
            // The value is clamped to 0.5..10 seconds before conversion: "0.2" gives 500 ms, "2.5"
            // gives 2500 ms and "30" gives 10000 ms. The cast drops fractions of a millisecond, so
            // "1.2345" gives 1234.
            float seconds = Math.max(MIN_SCREENSHOT_INTERVAL_S, Float.valueOf(interval));
            return (long)(Math.min(MAX_SCREENSHOT_INTERVAL_S, seconds) * SECOND_MS);
        } catch (NumberFormatException nfe) {
        }

        // Text that is not a number falls back to 1000 ms, the same as the Options default.
        return 1000;
    }

    /**
     * For each on/off key, isOn is checked before isOff, so if both report true the feature ends
     * up disabled. If neither reports true, the value from the option array stays.
     */
    private void applySettings(final Options options) {

        if (settings.isOn("cpu")) {
            options.setCpuEnabled(true);
        }

        if (settings.isOff("cpu")) {
            options.setCpuEnabled(false);
        }

        if (settings.isOn("logcat")) {
            options.setLogcatEnabled(true);
        }

        if (settings.isOff("logcat")) {
            options.setLogcatEnabled(false);
        }

        if (settings.isOn("gps")) {
            options.setGpsEnabled(true);
        }

        if (settings.isOff("gps")) {
            options.setGpsEnabled(false);
        }

        if (settings.isOn("wifi")) {
            options.setWifiEnabled(true);
        }

        if (settings.isOff("wifi")) {
            options.setWifiEnabled(false);
        }

        if (settings.isOn("battery")) {
            options.setBatteryEnabled(true);
        }

        if (settings.isOff("battery")) {
            options.setBatteryEnabled(false);
        }

        if (settings.isOn("network")) {
            options.setNetworkEnabled(true);
        }

        if (settings.isOff("network")) {
            options.setNetworkEnabled(false);
        }

        if (settings.isOn("memory")) {
            options.setMemoryEnabled(true);
        }

        if (settings.isOff("memory")) {
            options.setMemoryEnabled(false);
        }

        if (settings.isOn("phone-signal")) {
            options.setPhoneSignalEnabled(true);
        }

        if (settings.isOff("phone-signal")) {
            options.setPhoneSignalEnabled(false);
        }

        if (settings.isOn("mic")) {
            options.setMicrophoneEnabled(true);
        }

        if (settings.isOff("mic")) {
            options.setMicrophoneEnabled(false);
        }

        // The null default separates an absent setting, which leaves the option value alone, from
        // an explicit false. The value is inverted, so a disable flag of true turns video off.
        final Boolean videoDisabled = settings.getBoolean("disable-video-recording", null);

        if (videoDisabled != null) {
            options.setVideoEnabled(!videoDisabled.booleanValue());
        }

        final Boolean videoOnlyWifi = settings.getBoolean("video-only-wifi", null);

        if (videoOnlyWifi != null) {
            options.setVideoOnlyWifi(videoOnlyWifi.booleanValue());
        }

        final String videoQuality = settings.getString("video-quality");

        if (videoQuality != null) {
            // The returned string is expected to begin with "video-quality=", and that many
            // characters are cut off to leave the bare value. The screenshot-interval and
            // session-length settings below are handled the same way.
            final String videoQualityValue = videoQuality.substring("video-quality=".length());
            options.setJpegQuality(parseVideoQuality(videoQualityValue));
            options.setScale(parseVideoScale(videoQualityValue));
        }

        final String screenshotInterval = settings.getString("screenshot-interval");

        if (screenshotInterval != null) {
            final String value = screenshotInterval.substring("screenshot-interval=".length());
            options.setScreenshotInterval(parseScreenshotInterval(value));
        }

        final String sessionLength = settings.getString("session-length");

        if (sessionLength != null) {
            final String value = sessionLength.substring("session-length=".length());
            // Settings can only shorten the session, because the smaller cap is kept. For example,
            // "10m" against a 15 minute cap gives 600000. -1 (unlimited) is no cap: "unlimited"
            // keeps the cap, and a finite value shortens an unlimited one.
            final long cap = parseSessionLength(value), current = options.getSessionLengthCap();
            options.setSessionLengthCap(cap == -1 ? current : current == -1 ? cap : Math.min(cap, current));
        }

        // A boxed Boolean with a null default, so the flag changes only when the setting is
        // present.
        final Boolean ignoreAutoupdate = settings.getBoolean("ignore-auto-update", null);
        if (ignoreAutoupdate != null) {
            options.setIgnoreAutoUpdate(ignoreAutoupdate.booleanValue());
        }
    }

    /**
     * Array entries can only turn flags on, never off. When a keyed entry repeats, the last one
     * wins, because each match overwrites the previous value. Exact checks such as "video" use
     * equals, so they never catch prefixed entries such as "video-quality=high".
     */
    public OptionsReader parse( final String options[] ) {
        final Options result = new Options();

        for (String option : options) {
            if (option.equals("logcat")) {
                result.setLogcatEnabled(true);
            } else if (option.equals("cpu")) {
                result.setCpuEnabled(true);
            } else if (option.equals("gps")) {
                result.setGpsEnabled(true);
            } else if (option.equals("wifi")) {
                result.setWifiEnabled(true);
            } else if (option.equals("battery")) {
                result.setBatteryEnabled(true);
            } else if (option.equals("network")) {
                result.setNetworkEnabled(true);
            } else if (option.equals("memory")) {
                result.setMemoryEnabled(true);
            } else if (option.equals("mic")) {
                result.setMicrophoneEnabled(true);
            } else if (option.equals("record-audio")) {
                result.setRecordAudioEnabled(true);
            } else if (option.equals("phone-signal")) {
                result.setPhoneSignalEnabled(true);
            } else if (option.equals("hide-user-input")) {
                result.setHideUserInput(true);
            } else if (option.equals("video")) {
                result.setVideoEnabled(true);
            } else if (option.equals("video=wifi")) {
                result.setVideoEnabled(true);
                result.setVideoOnlyWifi(true);
            } else if (option.equals("video-only-wifi")) {
                result.setVideoOnlyWifi(true);
            } else if (option.equals("data-only-wifi")) {
                result.setVideoOnlyWifi(true);
                result.setDataOnlyWifi(true);
            } else if (option.equals("shake")) {
                result.setShakeForFeedback(true);
            } else if (option.equals("video-front-camera")) {
                result.setFrontCameraEnabled(true);
            } else if (option.equals("record-on-background")) {
                result.setRecordOnBackground(true);
            } else if (option.equals("anonymous")) {
                result.setAnonymousEnabled(true);
            } else if (option.equals("verify-email")) {
                result.setTesterEmailVerifyNeeded(true);
            } else if (option.equals("anr")) {
                result.setAnrEnabled(true);
            } else if (option.equals("user-interactions")) {
                result.setUserInteractionEnabled(true);
            } else if (option.startsWith("video-quality=")) {
                final String value = option.substring("video-quality=".length());
                result.setJpegQuality(parseVideoQuality(value));
                result.setScale(parseVideoScale(value));
            } else if (option.startsWith("screenshot-interval=")) {
                final String value = option.substring("screenshot-interval=".length());
                result.setScreenshotInterval(parseScreenshotInterval(value));
            } else if (option.startsWith("session-length=")) {
                final String value = option.substring("session-length=".length());
                result.setSessionLengthCap(parseSessionLength(value));
            } else if (option.equals("x-invalidate-view-on-screenshot")) {
                result.setInvalidateViewOnScreenshot(true);
            } else if (option.equals("x-invalidate-nativescript")) {
                result.setInvalidateNativeScript(true);
            } else if (option.equals("x-invalidate-appbar")) {
                result.setInvalidateAppBar(true);
            } else if (option.startsWith("max-shakes-allowed=")) {
                // The text after the prefix is parsed as a decimal int and stored without a range
                // check.
                result.setMaxShakes(Integer.valueOf(option.substring("max-shakes-allowed=".length())));
            } else if (option.startsWith("viewtree")) {
                result.setViewTreeRecorded(true);
            } else if (option.startsWith("text-on-screen")) {
                result.setTextOnScreenRecorded(true);
            }else if (option.startsWith("disable-feedback-footer")) {
                result.setFeedbackFooterDisabled(true);
            }
        }

        // settings override the options parsed above
        applySettings(result);

        // The mutable Options is handed out typed as the getter-only OptionsReader.
        return result;
    }
}

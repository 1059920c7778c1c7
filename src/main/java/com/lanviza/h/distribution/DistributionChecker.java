/*
 * Asks the backend whether distribution is enabled for an app and whether an auto-update download
 * is offered, then hands the answer to a listener as a DistributionStatus. checkStatus checks its
 * inputs, builds request parameters from the app token and the SessionInfo, and calls
 * ApiClient.fetchDistributionStatus. Its callback turns the JSON reply, or a failure, into a
 * private DistributionState. A default state (disabled, no update URL) stands for any error.
 */
package com.lanviza.h.distribution;

import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.DistributionStatus;
import com.lanviza.DistributionStatusListener;
import com.lanviza.network.api.ApiClient;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.session2.SessionInfo;
import com.lanviza.utils.Sanitizer;

import org.json.JSONObject;

/**
 * Fetches distribution status and auto-update availability from the LanviZa backend.
 * Notifies the given listener once the request completes.
 */
public class DistributionChecker {

    private final SessionInfo session;
    private final ApiClient apiClient;

    public DistributionChecker(SessionInfo session, ApiClient apiClient) {
        this.session = session;
        this.apiClient = apiClient;
    }

    /**
     * Fetches distribution status from the API. Listener is invoked
     * when the request completes (or fails).
     */
    public void checkStatus(final String appToken, final DistributionStatusListener listener) {
        // Require an app token
        if (TextUtils.isEmpty(appToken)) {
            Log.e(Constants.LOG_TAG, "App token cannot be null or empty.");
            // Invalid input ends the call without touching the listener, so the caller gets no
            // response at all in this case.
            return;
        }

        // Require a non-null listener
        if (listener == null) {
            Log.e(Constants.LOG_TAG, "Listener cannot be null.");
            return;
        }

        // Prepare call
        final HttpParams params = new HttpParams();
        params.put(Sanitizer.APP_TOKEN_KEY, appToken);
        params.put(Sanitizer.SDK_VERSION_KEY, "BUILD_VERSION_TO_REPLACE-SDK_VERSION_TO_REPLACE");
        params.put(Sanitizer.API_VERSION_KEY, String.valueOf(2));
        // App info
        params.put("platform", session.getPlatform());
        params.put("bundleVersion", session.getVersionCode());
        params.put("bundleShortVersion", session.getVersionName());
        params.put("bundleIdentifier", session.getAppPackage());

        // Fetch distribution status
        apiClient.fetchDistributionStatus(params, new HttpCallback() {
            @Override
            public void onSuccess(String responseString) {
                // Parse server response
                DistributionState distributionState = new DistributionState();
                try {
                    // A missing "status" key or an unparsable body throws here and skips both
                    // setters, which leaves enabled false and the URL null. Because the catch
                    // covers Throwable, the listener below is still reached.
                    JSONObject json = new JSONObject(responseString);
                    // Only the exact string "enabled" turns distribution on; any other value
                    // leaves it false.
                    distributionState.setEnabled("enabled".equals(json.getString("status")));
                    // optString yields an empty string when the key is absent, and
                    // isAutoUpdateAvailable treats that as no update.
                    distributionState.setAutoUpdateDownloadUrl(json.optString("autoUpdateDownloadUrl"));
                } catch (Throwable ex) {
                    Log.e(Constants.LOG_TAG, "Throwable", ex);
                }

                // Simply deliver result to listener
                listener.onResponse(distributionState);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Return empty, default result to signal an error
                listener.onResponse(new DistributionState());
            }

        });
    }

    /**
     * Mutable holder behind the public DistributionStatus interface; only this class sets its
     * fields, and an untouched instance reads as disabled with no auto-update.
     */
    private static final class DistributionState implements DistributionStatus {
        private boolean enabled = false;
        private String autoUpdateUrl = null;

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        /* default */ void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean isAutoUpdateAvailable() {
            // Null and empty both count as unavailable, so the failure paths and a reply without a
            // URL give the same answer.
            return !TextUtils.isEmpty(autoUpdateUrl);
        }

        @Override
        public String getAutoUpdateDownloadUrl() {
            return autoUpdateUrl;
        }

        /* default */ void setAutoUpdateDownloadUrl(String url) {
            autoUpdateUrl = url;
        }
    }
}

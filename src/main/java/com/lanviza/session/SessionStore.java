/*
 * Built from the session JSON returned by the server and the app token. It reads the project,
 * build and endpoint with fallback values, then reconciles the options and credentials with
 * SharedPreferences. Cached options count only when their stored build id matches this build, and
 * they are replaced by the server's options or removed from storage when the server sends none.
 * Tester credentials are taken from the JSON when present. Previous session tokens are stored per
 * annotation id and read once, and an end-of-session report can be posted with the app token.
 */
package com.lanviza.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.network.api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the session JSON from the server and the "lanviza.preferences" store, where options and
 * credentials persist across launches.
 */
public class SessionStore {

    public static final String PREFERENCES_NAME = "lanviza.preferences";

    private static final String SESSION_FILE_NAME = "lanviza_session.json";

    private final SharedPreferences preferences;
    private final int projectId;
    private final int buildId;
    private final String serverEndpoint;
    private final String appToken;
    private int testerId = 0;
    private String secret = "";
    private String options;

    public SessionStore(Context context, JSONObject sessionJson, String appToken) throws JSONException {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing "project" or "build" becomes -1, and a missing endpoint becomes an empty
        // string.
        projectId = sessionJson.optInt("project", -1);
        buildId = sessionJson.optInt("build", -1);
        serverEndpoint = sessionJson.optString("serverEndpoint", "");
        this.appToken = appToken;
        // This must run after buildId is assigned, because loadStoredOptions compares against it.
        // When the JSON has no "options" key, this loaded value is still what getOptions returns
        // for this instance, even though clearOptions removes the stored copy.
        options = loadStoredOptions();

        if (sessionJson.has("options")) {
            options = sessionJson.getString("options");
            // saveOptions also records the current buildId, which lets loadStoredOptions accept
            // these options on a later launch of the same build.
            saveOptions(options);
        } else {
            // If no options were returned from server, current options are cleared
            clearOptions();
        }

        // The stored tester id is the default, and 0 if none was ever saved. Credentials in the
        // JSON override it.
        testerId = preferences.getInt("testerId", 0);

        if (sessionJson.has("credentials")) {
            JSONObject credentialsJson = sessionJson.getJSONObject("credentials");
            // A credentials object without testerId or secret throws JSONException, which
            // propagates out of the constructor.
            testerId = credentialsJson.getInt("testerId");
            secret = credentialsJson.getString("secret");
            saveCredentials(testerId, secret);
        }
    }

    private String loadStoredOptions() {
        SharedPreferences preferences = getPreferences();
        int storedBuildId = preferences.getInt("buildId", -1);

        // -1 means nothing was stored, so it is rejected even when buildId is also -1 because the
        // JSON lacked "build". For example, stored 12 with build 12 returns the cached options,
        // while stored 12 with build 13 returns "".
        if (storedBuildId != -1 && storedBuildId == buildId) {
            // cached options are only used for the build they were stored with
            return preferences.getString("options", "");
        }

        return "";
    }

    private SharedPreferences getPreferences() {
        return preferences;
    }

    public void saveCredentials(int testerId, String secret) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("testerId", testerId);
        editor.putString("secret", secret);
        // commit() writes synchronously; its success result is not checked here or in the other
        // save methods.
        editor.commit();
    }

    public void saveOptions(String options) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("options", options);
        editor.putInt("buildId", buildId);
        editor.commit();
    }

    public void clearOptions() {
        // Only the options entry is removed; the stored buildId stays.
        getPreferences().edit().remove("options").commit();
    }

    public String getOptions() {
        return options;
    }

    public boolean hasOption(String optionName) {
        // Entries must match exactly, with no trimming. "a,b" contains "b", but "a, b" does not,
        // because its second entry is " b". An empty options string splits into a single empty
        // entry.
        String[] options = getOptions().split(",");
        if (options != null) {
            for (String optionStr : options) {
                if (optionStr.equals(optionName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getBuildId() {
        return buildId;
    }

    public int getTesterId() {
        return testerId;
    }

    public String getSecret() {
        return secret;
    }

    public String getServerEndpoint() {
        return serverEndpoint;
    }

    public String getAppToken() {
        return appToken;
    }

    /**
     * Sends the token with the device's current time in milliseconds as endTime, using a fresh
     * client built from the app token.
     */
    public void reportSessionEnd(final String sessionToken) {
        // issue an "end session" report to the server
        ApiClient client = new ApiClient(appToken);
        HttpParams params = new HttpParams();
        params.put("sessionToken", sessionToken);
        params.put("endTime", String.valueOf(System.currentTimeMillis()));
        client.post(params, new HttpCallback());
    }

    /**
     * The token is read and then removed, so only the first call returns it and later calls get
     * null. The key is "previousSessionToken" with the annotation id appended, for example
     * "previousSessionToken7" for id "7", matching savePreviousSessionToken.
     */
    public String popPreviousSessionToken(String sessionAnnotationId) {
        String key = "previousSessionToken";
        if (sessionAnnotationId != null) {
            key = key + sessionAnnotationId;
        }
        String previousSessionToken = getPreferences().getString(key, null);

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        editor.commit();
        return previousSessionToken;
    }

    public void savePreviousSessionToken(String sessionToken, String sessionAnnotationId) {

        String key = "previousSessionToken";
        if (sessionAnnotationId != null) {
            key = key + sessionAnnotationId;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, sessionToken);
        editor.commit();
    }

    public int getStoredBuildId() {
        return getPreferences().getInt("buildId", -1);
    }

    /**
     * Writes the same "buildId" key that saveOptions sets and loadStoredOptions checks, so it
     * changes which cached options count as current.
     */
    public void saveBuildId(int buildId) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("buildId", buildId);
        editor.commit();
    }
}

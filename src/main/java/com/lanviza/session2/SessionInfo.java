package com.lanviza.session2;

import com.lanviza.events.EventSink;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.ClientFactory;
import com.lanviza.options.OptionsReader;
import com.lanviza.screenshot.HiddenViews;
import com.lanviza.session.SessionController;
import com.lanviza.session.SessionStore;
import com.lanviza.utils.Encryptor;

import org.json.JSONObject;

/**
 * Read-only view of one session: identifiers and device strings, upload and recording state, start
 * time, the collaborators the session works with, and its JSON metadata and extras. The declared
 * return type of each getter is the contract callers depend on.
 */
public interface SessionInfo {

    public abstract String getAppToken();
    public abstract String getAppPackage();
    public abstract String getSdkVersion();
    public abstract String getModel();
    public abstract String getPlatform();
    public abstract String getUserId();

    public abstract String getDeviceId();

    public abstract String getTimezone();

    public abstract String getLocale();
    public abstract String getBuildId();
    public abstract String getBuildType();

    public abstract boolean isUploadEnabled();
    public abstract long getStartTime();

    public abstract boolean isRecording();

    public abstract ApiClient getUploader();
    public abstract OptionsReader getOptions();
    public abstract ClientFactory getUploadTask();

    public abstract SessionStore getSessionReport();
    public abstract SessionController getDeviceInfo();
    public abstract Encryptor getStorage();
    public abstract HiddenViews getScreenCapture();

    public abstract  EventSink getNetworkState();

    public abstract String getSessionId();
    public abstract JSONObject getMetadata();
    public abstract JSONObject getExtras();

}
